/*
 * Rasterizes triangles and lines into a packed-RGB int array whose rows are Settings2.width
 * entries apart, with most triangle routines also testing and updating a parallel depth buffer.
 * Every triangle routine first sorts its three vertices by screen Y. It then walks rows from top
 * to bottom, keeping a long edge from the top vertex to the bottom vertex and a short edge that
 * switches direction at the middle vertex, and fills the span between the two edges on each row.
 * The flat, depth, shaded and material fills step x, depth and shade in 16.16 fixed point. The
 * textured fills step in floats, interpolating depth as a reciprocal and optionally applying
 * subpixel offsets. Translucent writes in both families go through blendChannel. The remaining
 * instance hooks have empty bodies or return constants.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TriangleRenderer {
  /**
   * Empty body, like every void hook down to applyBuffer; isVisible returns false and getPriority
   * returns 0 whatever their input.
   */
  public void paint(Graphics g, int id) {}
  public void paintRegion(Graphics g, int color, int view) {}
  public void process(Matrix matrix) {}
  public void rotateNormal(Matrix matrix) {}
  public void computeLighting(Vector lights) {}
  public void reset() {}
  public void applyBuffer(int[] pixels) {}
  public boolean isVisible(int view) { return false; }

  public int color = 0;
  public int getPriority() { return 0; }
  /**
   * When true, the textured routines move each edge's starting x, u, v and z forward by the gap
   * between a vertex's y and the first row ceil(y) they draw; for example, y1 = 2.3 advances them
   * by 0.7 of a row's step.
   */
  private static boolean subpixelCorrection = true;
  /**
   * When true, the textured routines advance u and v at each span start by ceil(xa) - xa, so the
   * first texel is sampled at the first pixel column actually written rather than at the
   * fractional edge position.
   */
  private static boolean texelSubpixelCorrection = true;
        
  //DRAW TRIANGLES
  public static void fillFlatTriangle(int[] pixels, int x1, int y1, int x2, int y2, int x3, int y3, int rgb) {

    // The three compare-and-swap steps leave y1 <= y2 <= y3, and each x moves with its y; for y =
    // 5, 1, 3 the first swap gives 1, 5, 3, the second changes nothing and the third gives 1, 3,
    // 5.
    if (y2 < y1) {
      int temp = x1;
      int temp2 = y1;
      x1 = x2;
      y1 = y2;
      x2 = temp;
      y2 = temp2;
    }

    if (y3 < y1) {
      int temp = x3;
      int temp2 = y3;
      x3 = x1;
      y3 = y1;
      x1 = temp;
      y1 = temp2;
    }

    if (y2 > y3) {
      int temp = x2;
      int temp2 = y2;
      x2 = x3;
      y2 = y3;
      x3 = temp;
      y3 = temp2;
    }

    // A triangle whose top and bottom vertices share a row covers no rows, so nothing is drawn.
    if (y1 == y3) {
      return;
    } 

    int dxL = 0;
    int dxR = 0;

    if (y3 != y1) {
      // Slope of the long edge from vertex 1 to vertex 3 in 16.16 pixels per row; subtraction
      // binds tighter than the shift, so the difference is shifted. For x1 = 0, x3 = 10 over 5
      // rows this is (10 << 16) / 5 = 131072, or 2.0 pixels per row.
      dxL = (x3 - x1 << 16) / (y3 - y1);
    }

    if (y2 != y1) {
      // The short edge starts on the 1-to-2 slope; for a flat-topped triangle dxR stays 0, and the
      // first loop row, which equals y2, replaces it with the 2-to-3 slope.
      dxR = (x2 - x1 << 16) / (y2 - y1);
    }

    // xSplit is where the long edge crosses the middle vertex's row. If it lands on x2, the middle
    // vertex lies on the long edge in whole pixels and the triangle has no area, so nothing is
    // drawn. For example, x1 = 0, y1 = 0, x3 = 10, y3 = 5 and x2 = 4, y2 = 2 gives 0 + (2 * 131072
    // >> 16) = 4.
    int xSplit = x1 + ((y2 - y1) * dxL >> 16);

    if (xSplit == x2) {
      return;
    } 

    // Both edges start at the top vertex in 16.16 so that fractional slopes accumulate without
    // per-row rounding.
    int xL = x1 << 16;
    int xR = x1 << 16;

    int y = y1;
    int yMax = y3;

    // Rows at or below screenHeight are never visited; rows above 0 are still stepped so the edges
    // reach the visible area at the right x, but the check below keeps them from being drawn.
    if (yMax > Settings2.screenHeight) {
      yMax = Settings2.screenHeight;
    } 

    while (y < yMax) {
      if (y == y2) {
        // At the middle row the short edge is snapped to the exact vertex position, which discards
        // the rounding accumulated on the 1-to-2 edge, and is given the 2-to-3 slope.
        xR = x2 << 16;

        if (y3 == y2) {
          return;
        } 

        dxR = (x3 - x2 << 16) / (y3 - y2);
      }

      if (y >= 0) {
        int xMin = 0;
        int xMax = 0;

        // Depending on which side the middle vertex lies, the long edge can be to the right of the
        // short edge, so the span ends are ordered on every row.
        if (xL > xR) {
          xMin = xR >> 16;
          xMax = xL >> 16;
        } else {
          xMin = xL >> 16;
          xMax = xR >> 16;
        }

        // The span is clipped to [0, width) and is half-open: column xMax itself is not filled.
        if (xMin < 0) {
          xMin = 0;
        } 

        if (xMax > Settings2.width) {
          xMax = Settings2.width;
        }

        // Pixel (x, y) lives at y * width + x, so the array is row-major with stride
        // Settings2.width.
        int rowStart = Settings2.width * y;

        int endX = xMax + rowStart;

        for (int x = xMin + rowStart; x < endX; x++) {
          pixels[x] = rgb;
        }
      }

      // Both edges advance one row, including on rows skipped because y is negative.
      xL += dxL;
      xR += dxR;
      y++;
    }
  }

 
  /**
   * Flat-colored fill with a depth test. Depth is kept as (viewZ + focalLength) << 16, and a pixel
   * is written only where that value is not greater than the stored one. The caller must therefore
   * fill depthBuffer with large values where nothing has been drawn, and the buffer must cover the
   * same pixels as the pixel array.
   */
  public static void drawDepthTriangle(int[] pixels, int[] depthBuffer, Point3D p1, Point3D p2, Point3D p3, int rgb) {

    if (p2.screenY < p1.screenY) {
      Point3D temp = p1;
      p1 = p2;
      p2 = temp;
    }

    if (p3.screenY < p1.screenY) {
      Point3D temp = p3;
      p3 = p1;
      p1 = temp;
    }

    if (p2.screenY > p3.screenY) {
      Point3D temp = p2;
      p2 = p3;
      p3 = temp;
    }

    if (p1.screenY == p3.screenY) {
      return;
    } 

    int dxL = 0;
    int dxR = 0;
    int dzL = 0;
    int dzR = 0;

    // z1 follows the long edge and z2 the short edge; both start at the top vertex's offset depth
    // in 16.16.
    int z1 = (p1.viewZ + Point3D.focalLength) << 16;
    int z2 = (p1.viewZ + Point3D.focalLength) << 16;

    if (p3.screenY != p1.screenY) {
      int d = p3.screenY - p1.screenY;

      dxL = ((p3.screenX - p1.screenX) << 16) / d;
      // The per-row depth slope uses raw viewZ differences, which equal the differences of viewZ +
      // focalLength because the offset cancels.
      dzL = ((p3.viewZ - p1.viewZ) << 16) / d;
    }

    if (p2.screenY != p1.screenY) {
      int d = p2.screenY - p1.screenY;
      
      dxR = ((p2.screenX - p1.screenX) << 16) / d;
      dzR = ((p2.viewZ - p1.viewZ) << 16) / d;
    }

    // Same zero-area rejection as in fillFlatTriangle, using the long edge's crossing of the
    // middle row.
    int xSplit = p1.screenX + (((p2.screenY - p1.screenY) * dxL) >> 16);

    if (xSplit == p2.screenX) {
      return;
    }

    int xL = p1.screenX << 16;
    int xR = p1.screenX << 16;

    int y = p1.screenY;
    int yMax = p3.screenY;

    if (yMax > Settings2.screenHeight) {
      yMax = Settings2.screenHeight;
    }

    while (y < yMax) {
      if (y == p2.screenY) {
        xR = p2.screenX << 16;
        // The short edge's depth is reloaded exactly from the middle vertex together with its x.
        z2 = (p2.viewZ + Point3D.focalLength) << 16;

        if (p3.screenY == p2.screenY) {
          return;
        }

        int d = p3.screenY - p2.screenY;

        dxR = ((p3.screenX - p2.screenX) << 16) / d;
        dzR = ((p3.viewZ - p2.viewZ) << 16) / d;
      }

      if (y >= 0) {
        int xStart = 0;
        int xEnd = 0;
        int zStart = 0;
        int zEnd = 0;

        // When the span ends are swapped, the depth ends swap with them, so zStart always belongs
        // to the leftmost column.
        if (xL > xR) {
          xStart = xR >> 16;
          xEnd = xL >> 16;
          zStart = z2;
          zEnd = z1;
        } else {
          xStart = xL >> 16;
          xEnd = xR >> 16;
          zStart = z1;
          zEnd = z2;
        }

        int dz = 0;

        if (xEnd != xStart) {
          // Per-pixel depth step across the span; it stays 0 for a span of one column, which also
          // avoids dividing by zero. For example, zStart = 10 << 16, zEnd = 20 << 16 and a span of
          // 5 columns gives dz = 2 << 16.
          dz = (zEnd - zStart) / (xEnd - xStart);
        }

        if (xStart < 0) {
          xStart = 0;
        } 

        if (xEnd > Settings2.width) {
          xEnd = Settings2.width;
        }

        int rowStart = Settings2.width * y;

        int x = xStart + rowStart;
        int xLimit = xEnd + rowStart;

        while (x < xLimit) {
          // A pixel passes when its depth is not greater than the stored one, so a later triangle
          // wins ties, and when it is above (1 - focalLength) << 16.
          if (zStart <= depthBuffer[x] && zStart > (-Point3D.focalLength + 1) << 16) {
            pixels[x] = rgb;
            // Storing the new depth on every write makes triangles drawn later test against this
            // one.
            depthBuffer[x] = zStart;
          }

          x++;
          zStart += dz;
        }
      }

      xL += dxL;
      xR += dxR;
      // Edge depths advance one row in step with the edge x positions.
      z1 += dzL;
      z2 += dzR;

      y++;
    }
  }

  /**
   * Same walk and depth test as drawDepthTriangle, but colors can be mixed with the existing pixel
   * by alpha in 0..255; it reads no instance state.
   */
  public final void drawDepthAlphaTriangle(int[] pixels, int[] depthBuffer, Point3D p1, Point3D p2, Point3D p3, int rgb, int alpha) {

    if (p2.screenY < p1.screenY) {
      Point3D temp = p1;
      p1 = p2;
      p2 = temp;
    }

    if (p3.screenY < p1.screenY) {
      Point3D temp = p3;
      p3 = p1;
      p1 = temp;
    }

    if (p2.screenY > p3.screenY) {
      Point3D temp = p2;
      p2 = p3;
      p3 = temp;
    }

    if (p1.screenY == p3.screenY) {
      return;
    } 

    int dxL = 0;
    int dxR = 0;
    int dzL = 0;
    int dzR = 0;

    int z1 = (p1.viewZ + Point3D.focalLength) << 16;
    int z2 = (p1.viewZ + Point3D.focalLength) << 16;

    if (p3.screenY != p1.screenY) {
      int d = p3.screenY - p1.screenY;

      dxL = ((p3.screenX - p1.screenX) << 16) / d;
      dzL = ((p3.viewZ - p1.viewZ) << 16) / d;
    }

    if (p2.screenY != p1.screenY) {
      int d = p2.screenY - p1.screenY;

      dxR = ((p2.screenX - p1.screenX) << 16) / d;
      dzR = ((p2.viewZ - p1.viewZ) << 16) / d;
    }

    int xSplit = p1.screenX + (((p2.screenY - p1.screenY) * dxL) >> 16);

    if (xSplit == p2.screenX) {
      return;
    }

    int xL = p1.screenX << 16;
    int xR = p1.screenX << 16;

    int y = p1.screenY;
    int yMax = p3.screenY;

    if (yMax > Settings2.screenHeight) {
      yMax = Settings2.screenHeight;
    }

    while (y < yMax) {

      if (y == p2.screenY) {
        xR = p2.screenX << 16;
        z2 = (p2.viewZ + Point3D.focalLength) << 16;

        if (p3.screenY == p2.screenY) {
          return;
        }
         
        int d = p3.screenY - p2.screenY;

        dxR = ((p3.screenX - p2.screenX) << 16) / d;
        dzR = ((p3.viewZ - p2.viewZ) << 16) / d;
      }

      if (y >= 0) {
        int xStart = 0;
        int xEnd = 0;
        int zStart = 0;
        int zEnd = 0;

        if (xL > xR) {
          xStart = xR >> 16;
          xEnd = xL >> 16;
          zStart = z2;
          zEnd = z1;
        } else {
          xStart = xL >> 16;
          xEnd = xR >> 16;
          zStart = z1;
          zEnd = z2;
        }

        int dz = 0;

        if (xEnd != xStart) {
          dz = (zEnd - zStart) / (xEnd - xStart);
        }

        if (xStart < 0) {
          xStart = 0;
        } 

        if (xEnd > Settings2.width) {
          xEnd = Settings2.width;
        }

        int rowStart = Settings2.width * y;

        int x = xStart + rowStart;
        int xLimit = xEnd + rowStart;

        while (x < xLimit) {
          if (zStart <= depthBuffer[x] && zStart > (-Point3D.focalLength + 1) << 16) {
            // At alpha 255 the color replaces the pixel. Otherwise each channel is blended; for
            // example, alpha 128 with source red 200 over destination 100 gives (100 * 127 + 200 *
            // 128) / 255 = 150.
            if (alpha == 255) {
              pixels[x] = rgb;
            } else {
              int r = (rgb >> 16) & 255;
              int g = (rgb >> 8) & 255;
              int b = rgb & 255;
              int r1 = (pixels[x] >> 16) & 255;
              int g1 = (pixels[x] >> 8) & 255;
              int b1 = pixels[x] & 255;

              pixels[x] = blendChannel(r, r1, alpha) << 16 | blendChannel(g, g1, alpha) << 8 | blendChannel(b, b1, alpha);
            }
            // Depth is written even for a translucent pixel, so anything drawn behind it
            // afterwards fails the test and does not show through.
            depthBuffer[x] = zStart;
          }

          x++;
          zStart += dz;
        }
      }

      xL += dxL;
      xR += dxR;
      z1 += dzL;
      z2 += dzR;

      y++;
    }
  }

  /**
   * Depth-tested fill whose color is scaled by a per-vertex shade interpolated down the edges and
   * across each span. The per-pixel code reads shade as 16.16 fixed point in which 100 << 16 means
   * the full color.
   */
  public static void drawShadedTriangle(int[] pixels, int[] depthBuffer, Point3D p1, Point3D p2, Point3D p3, int rgb) {

    if (p2.screenY < p1.screenY) {
      Point3D temp = p1;
      p1 = p2;
      p2 = temp;
    }

    if (p3.screenY < p1.screenY) {
      Point3D temp = p3;
      p3 = p1;
      p1 = temp;
    }

    if (p2.screenY > p3.screenY) {
      Point3D temp = p2;
      p2 = p3;
      p3 = temp;
    }

    if (p1.screenY == p3.screenY) {
      return;
    }

    int dxL = 0;
    int dxR = 0;
    int dzL = 0;
    int dzR = 0;

    int z1 = (p1.viewZ + Point3D.focalLength) << 16;
    int z2 = (p1.viewZ + Point3D.focalLength) << 16;

    // The color is split into 8-bit channels once; the top byte of rgb is dropped.
    int r = rgb >> 16 & 255;
    int g = rgb >> 8 & 255;
    int b = rgb & 255;

    // dq steps the shade down the long edge, and shL steps it down the short edge alongside xR and
    // z2; sh1 and sh2 are the current shade on those two edges.
    int dq = 0; // dShade
    int shL = 0;
    int sh1 = p1.shade;
    int sh2 = p1.shade;

    if (p3.screenY != p1.screenY) {
      int d = p3.screenY - p1.screenY;

      dxL = ((p3.screenX - p1.screenX) << 16) / d;
      dzL = ((p3.viewZ - p1.viewZ) << 16) / d;
      // Integer division per row keeps the fractional part, because shade carries 16 fraction
      // bits.
      dq = (p3.shade - p1.shade) / d;
    }

    if (p2.screenY != p1.screenY) {
      int d = p2.screenY - p1.screenY;
      
      dxR = ((p2.screenX - p1.screenX) << 16) / d;
      dzR = ((p2.viewZ - p1.viewZ) << 16) / d;
      shL = (p2.shade - p1.shade) / d;
    }

    int xSplit = p1.screenX + (((p2.screenY - p1.screenY) * dxL) >> 16);
   
    if (xSplit == p2.screenX) {
      return;
    }

    int xL = p1.screenX << 16;
    int xR = p1.screenX << 16;
    int y = p1.screenY;
    int yMax = p3.screenY;
    if (yMax > Settings2.screenHeight) {
      yMax = Settings2.screenHeight;
    }

    while (y < yMax) {

      if (y == p2.screenY) {

        xR = p2.screenX << 16;
        z2 = (p2.viewZ + Point3D.focalLength) << 16;
        // At the middle row the short edge's shade is reset to the exact value at vertex 2.
        sh2 = p2.shade;

        if (p3.screenY == p2.screenY) {
          return;
        }
         
        int d = p3.screenY - p2.screenY;

        dxR = ((p3.screenX - p2.screenX) << 16) / d;
        dzR = ((p3.viewZ - p2.viewZ) << 16) / d;
        // d is reused to hold the shade difference along the 2-to-3 edge, which is then divided by
        // that edge's row count.
        d = p3.shade - p2.shade;
        shL = d / (p3.screenY - p2.screenY);
      }

      if (y >= 0) {
        int xStart = 0;
        int xEnd = 0;
        int zStart = 0;
        int zEnd = 0;
        int shSt = 0;
        int shEd = 0;
        
        // Shade ends swap together with x and depth, so shSt belongs to the left end.
        if (xL > xR) {
          xStart = xR >> 16;
          xEnd = xL >> 16;
          zStart = z2;
          zEnd = z1;
          shSt = sh2;
          shEd = sh1;
        } else {
          xStart = xL >> 16;
          xEnd = xR >> 16;
          zStart = z1;
          zEnd = z2;
          shSt = sh1;
          shEd = sh2;
        }

        int dz = 0;
        int dqq = 0;
        
        if (xEnd != xStart) {
          dz = (zEnd - zStart) / (xEnd - xStart);
          // Per-pixel shade step across the span, computed from the unclipped ends.
          dqq = (shEd - shSt) / (xEnd - xStart);
        }

        if (xStart < 0) {
          xStart = 0;
        }
        if (xEnd > Settings2.width) {
          xEnd = Settings2.width;
        }

        int rowStart = Settings2.width * y;
        int x = xStart + rowStart;
        int xLimit = xEnd + rowStart;

        while (x < xLimit) {
            
          // Besides the usual depth test, a pixel must lie nearer than Settings2.viewDistance in
          // the same 16.16 scale.
          if (zStart <= depthBuffer[x] && zStart > (-Point3D.focalLength + 1) << 16 && zStart < Settings2.viewDistance << 16) {

            // The integer part of the shade is read as a percentage; for example, shSt = 150 << 16
            // gives 1.5, which turns a red of 200 into 300 and is then clamped to 255. Shades
            // above 100 brighten up to saturation, and negative shades clamp to black.
            float sha = (float)(shSt >> 16) / 100f;

            int rd = (int)((float)r * sha);
            if (rd < 0) {
              rd = 0;
            }
            if (rd > 255) {
              rd = 255;
            }

            int gd = (int)((float)g * sha);

            if (gd < 0) {
              gd = 0;
            }
            if (gd > 255) {
              gd = 255;
            }

            int bd = (int)((float)b * sha);

            if (bd < 0) {
              bd = 0;
            }
            if (bd > 255) {
              bd = 255;
            }

            pixels[x] = rd << 16 | gd << 8 | bd;
            depthBuffer[x] = zStart;
          }
          // The shade advances for every column, including rejected ones, so it stays aligned with
          // x and depth.
          shSt += dqq;

          x++;
          zStart += dz;
        }
      }

      xL += dxL;
      xR += dxR;
      z1 += dzL;
      z2 += dzR;
      // Edge shades advance by their per-row steps together with x and depth.
      sh1 += dq;
      sh2 += shL;

      y++;
    }
  }

  /**
   * Same shaded, depth-tested walk as drawShadedTriangle. The color, an extra brightness term and
   * the opacity come from the material, and alpha below 255 blends with the existing pixel.
   */
  public final void drawShadedMaterialTriangle(int[] pixels, int[] depthBuffer, Point3D p1, Point3D p2, Point3D p3, Material mat) {

    if (p2.screenY < p1.screenY) {
      Point3D temp = p1;
      p1 = p2;
      p2 = temp;
    }

    if (p3.screenY < p1.screenY) {
      Point3D temp = p3;
      p3 = p1;
      p1 = temp;
    }

    if (p2.screenY > p3.screenY) {
      Point3D temp = p2;
      p2 = p3;
      p3 = temp;
    }

    if (p1.screenY == p3.screenY) {
      return;
    }

    int dxL = 0;
    int dxR = 0;
    int dzL = 0;
    int dzR = 0;

    int z1 = (p1.viewZ + Point3D.focalLength) << 16;
    int z2 = (p1.viewZ + Point3D.focalLength) << 16;

    // The material's color is split once into the base channels that both scale and cap the
    // result.
    int r = mat.color >> 16 & 255;
    int g = mat.color >> 8 & 255;
    int b = mat.color & 255;

    int dq = 0; // dShade
    int shL = 0;
    int sh1 = p1.shade;
    int sh2 = p1.shade;

    if (p3.screenY != p1.screenY) {
      int d = p3.screenY - p1.screenY;

      dxL = ((p3.screenX - p1.screenX) << 16) / d;
      dzL = ((p3.viewZ - p1.viewZ) << 16) / d;
      dq = (p3.shade - p1.shade) / d;
    }

    if (p2.screenY != p1.screenY) {
      int d = p2.screenY - p1.screenY;

      dxR = ((p2.screenX - p1.screenX) << 16) / d;
      dzR = ((p2.viewZ - p1.viewZ) << 16) / d;
      shL = (p2.shade - p1.shade) / d;
    }

    int xSplit = p1.screenX + (((p2.screenY - p1.screenY) * dxL) >> 16);

    if (xSplit == p2.screenX) {
      return;
    }

    int xL = p1.screenX << 16;
    int xR = p1.screenX << 16;
    int y = p1.screenY;
    int yMax = p3.screenY;
    if (yMax > Settings2.screenHeight) {
      yMax = Settings2.screenHeight;
    }

    while (y < yMax) {

      if (y == p2.screenY) {

        xR = p2.screenX << 16;
        z2 = (p2.viewZ + Point3D.focalLength) << 16;
        sh2 = p2.shade;

        if (p3.screenY == p2.screenY) {
          return;
        }

        int d = p3.screenY - p2.screenY;

        dxR = ((p3.screenX - p2.screenX) << 16) / d;
        dzR = ((p3.viewZ - p2.viewZ) << 16) / d;
        // On the 2-to-3 edge the shade step is the shade difference divided by that edge's row
        // count.
        shL = (p3.shade - p2.shade) / d;
      }

      if (y >= 0) {
        int xStart = 0;
        int xEnd = 0;
        int zStart = 0;
        int zEnd = 0;
        int shSt = 0;
        int shEd = 0;

        if (xL > xR) {
          xStart = xR >> 16;
          xEnd = xL >> 16;
          zStart = z2;
          zEnd = z1;
          shSt = sh2;
          shEd = sh1;
        } else {
          xStart = xL >> 16;
          xEnd = xR >> 16;
          zStart = z1;
          zEnd = z2;
          shSt = sh1;
          shEd = sh2;
        }

        int dz = 0;
        int dqq = 0;

        if (xEnd != xStart) {
          dz = (zEnd - zStart) / (xEnd - xStart);
          dqq = (shEd - shSt) / (xEnd - xStart);
        }

        if (xStart < 0) {
          xStart = 0;
        }
        if (xEnd > Settings2.width) {
          xEnd = Settings2.width;
        }

        int rowStart = Settings2.width * y;
        int x = xStart + rowStart;
        int xLimit = xEnd + rowStart;

        while (x < xLimit) {

          if (zStart <= depthBuffer[x] && zStart > (-Point3D.focalLength + 1) << 16 && zStart < Settings2.viewDistance << 16) {

            float sha = (float)(shSt >> 16) / 100f;

            // shaded channel plus the material's own brightness, never above the base color
            int rd = (int)((float)r * sha + (float)r * mat.shininess);
            // For r = 200, sha = 0.3 and shininess 0.2 the channel becomes 60 + 40 = 100; a
            // product above 200 is capped at 200.
            if (rd < 0) {
              rd = 0;
            }
            if (rd > r) {
              rd = r;
            }

            int gd = (int)((float)g * sha + (float)g * mat.shininess);

            if (gd < 0) {
              gd = 0;
            }
            if (gd > g) {
              gd = g;
            }

            int bd = (int)((float)b * sha + (float)b * mat.shininess);

            if (bd < 0) {
              bd = 0;
            }
            if (bd > b) {
              bd = b;
            }

            // An opaque material writes the color directly. Any other alpha mixes each channel
            // with the current pixel, and depth is then stored for either case.
            if (mat.alpha == 255) {
              pixels[x] = rd << 16 | gd << 8 | bd;
            } else {
              int r1 = (pixels[x] >> 16) & 255;
              int g1 = (pixels[x] >> 8) & 255;
              int b1 = pixels[x] & 255;

              pixels[x] = blendChannel(rd, r1, mat.alpha) << 16 | blendChannel(gd, g1, mat.alpha) << 8 | blendChannel(bd, b1, mat.alpha);
            }
            depthBuffer[x] = zStart;
          }
          shSt += dqq;

          x++;
          zStart += dz;
        }
      }

      xL += dxL;
      xR += dxR;
      z1 += dzL;
      z2 += dzR;
      sh1 += dq;
      sh2 += shL;

      y++;
    }
  }

  /**
   * Draws a line with a Bresenham-style error walk in 16.16. Each step adds |dx| and |dy| to two
   * error sums and moves one pixel along an axis when its sum reaches the longer length l. The
   * loop runs once per pixel of the longer axis, and the end point is not plotted. For (0,0) to
   * (4,2) the plotted pixels are (0,0), (1,0), (2,1) and (3,1).
   */
  public static void drawLine(int[] pixels, Point3D p1, Point3D p2, int rgb) {

    int xSign = 0;
    int ySign = 0;
    int xe = 0;
    int ye = 0;    
    // Endpoint differences are shifted into 16.16, so they must stay within about ±32767 pixels or
    // the shift overflows.
    int dx = (p2.screenX - p1.screenX) << 16;
    int dy = (p2.screenY - p1.screenY) << 16;   
    // xSign and ySign are a one-pixel step in 16.16; 0xffff0000 is -65536 as an int, meaning one
    // pixel left or up.
    if (dx > 0) {
      xSign = 0x10000;
    }   
    if (dx == 0) {
      xSign = 0;
    } 
    if (dx < 0) {
      xSign = 0xffff0000;
    } 
    if (dy > 0) {
      ySign = 65536;
    }    
    if (dy == 0) {
      ySign = 0;
    }    
    if (dy < 0) {
      ySign = 0xffff0000;
    }
    
    int dx1 = Math.abs(dx);
    int dy1 = Math.abs(dy);
    int l = Math.max(dx1, dy1);
    
    int fx = p1.screenX << 16;
    int fy = p1.screenY << 16;
    int i = 0;
    while (i < l) {
      
      // Positions with a negative coordinate are not plotted, but the walk continues, so a line
      // entering from the left or top still draws its visible part.
      if (fy >> 16 < 0 || fx >> 16 < 0) {
        xe = xe + dx1;
        ye = ye + dy1;
        if (xe >= l) {
          xe -= l;
          fx += xSign;
        }           
        if (ye >= l) {
          ye -= l;
          fy += ySign;
        }
      } else {
        
        // The right and bottom edges are clipped per pixel before indexing the row-major array.
        if (fy >> 16 <= Settings2.screenHeight - 1 && fx >> 16 <= Settings2.width - 1) {
          pixels[(fy >> 16) * Settings2.width + (fx >> 16)] = rgb;
        }
        xe = xe + dx1;
        ye = ye + dy1;
        
        if (xe >= l) {
          xe -= l;
          fx += xSign;
        }           
        if (ye >= l) {
          ye -= l;
          fy += ySign;
        }
      }      
      // i counts in 16.16 units to match l, so the loop runs max(|dx|, |dy|) times in whole
      // pixels.
      i += 1 << 16;
    }
  }

  /**
   * Same line walk as drawLine, taking integer endpoints directly instead of reading them from two
   * points.
   */
  public static void drawLineInt(int[] pixels, int x1, int y1, int x2, int y2, int rgb) {

    int xSign = 0;
    int ySign = 0;
    int xe = 0;
    int ye = 0;    
    int dx = (x2 - x1) << 16;
    int dy = (y2 - y1) << 16;   
    if (dx > 0) {
      xSign = 0x10000;
    }   
    if (dx == 0) {
      xSign = 0;
    } 
    if (dx < 0) {
      xSign = 0xffff0000;
    } 
    if (dy > 0) {
      ySign = 65536;
    }    
    if (dy == 0) {
      ySign = 0;
    }    
    if (dy < 0) {
      ySign = 0xffff0000;
    }
    
    int dx1 = Math.abs(dx);
    int dy1 = Math.abs(dy);
    int l = Math.max(dx1, dy1);
    
    int fx = x1 << 16;
    int fy = y1 << 16;
    int i = 0;
    while (i < l) {
      
      if (fy >> 16 < 0 || fx >> 16 < 0) {
        xe = xe + dx1;
        ye = ye + dy1;
        if (xe >= l) {
          xe -= l;
          fx += xSign;
        }           
        if (ye >= l) {
          ye -= l;
          fy += ySign;
        }
      } else {
        
        if (fy >> 16 <= Settings2.screenHeight - 1 && fx >> 16 <= Settings2.width - 1) {
          pixels[(fy >> 16) * Settings2.width + (fx >> 16)] = rgb;
        }
        xe = xe + dx1;
        ye = ye + dy1;
        
        if (xe >= l) {
          xe -= l;
          fx += xSign;
        }           
        if (ye >= l) {
          ye -= l;
          fy += ySign;
        }
      }      
      // One whole pixel per iteration, matching l's 16.16 units.
      i += 1 << 16;
    }
  } 

  //DRAW TEXTURED TRIANGLES

  public final void drawMappedTriangle(Material mat, int[] pixels, int[] depthBuffer, Point3D p1, Point3D p2, Point3D p3, float shade) {
    // Packs each vertex's angleX and angleY, in vertex order, as the u and v texture coordinates
    // for the scaled variant, which multiplies them by the texture size.
    float[] tt = new float[6];
    tt[0] = p1.angleX;
    tt[1] = p1.angleY;
    tt[2] = p2.angleX;
    tt[3] = p2.angleY;
    tt[4] = p3.angleX;
    tt[5] = p3.angleY;
    drawMappedTriangleScaled(mat, pixels, depthBuffer, tt, p1, p2, p3, shade);
  }
  /**
   * Textured, depth-tested fill with a single shade for the whole triangle. Depth is interpolated
   * as 1/(viewZ + focalLength) and inverted per pixel, while u and v are stepped linearly in
   * screen space.
   */
  public final void drawMappedTriangleScaled(Material mat, int[] pixels, int[] depthBuffer, float[] textCoors, Point3D p1, Point3D p2, Point3D p3, float shade) {
    int[] texture = mat.pixels;
    
    int tw = mat.width;
    int th = mat.height;
    // Coordinates are scaled by size minus one, so 1.0 maps to the last texel; for tw = 64, u =
    // 0.5 gives 31 after truncation.
    int u1 = (int)(textCoors[0] * (tw - 1));
    int v1 = (int)(textCoors[1] * (th - 1));
    int u2 = (int)(textCoors[2] * (tw - 1));
    int v2 = (int)(textCoors[3] * (th - 1));
    int u3 = (int)(textCoors[4] * (tw - 1));
    int v3 = (int)(textCoors[5] * (th - 1));

    // The texture coordinates are swapped together with their vertices so each stays attached to
    // its corner.
    if (p1.screenY > p2.screenY) {
      Point3D p = p1;
      p1 = p2;
      p2 = p;
      int i = u1;
      u1 = u2;
      u2 = i;
      i = v1;
      v1 = v2;
      v2 = i;
    }

    if (p1.screenY > p3.screenY) {
      Point3D p = p1;
      p1 = p3;
      p3 = p;
      int i = u1;
      u1 = u3;
      u3 = i;
      i = v1;
      v1 = v3;
      v3 = i;
    }

    if (p2.screenY > p3.screenY) {
      Point3D p = p2;
      p2 = p3;
      p3 = p;
      int i = u2;
      u2 = u3;
      u3 = i;
      i = v2;
      v2 = v3;
      v3 = i;
    }

    float x1 = p1.screenX;
    float x2 = p2.screenX;
    float x3 = p3.screenX;
    float y1 = p1.screenY;
    float y2 = p2.screenY;
    float y3 = p3.screenY;

    // Screen Y values are whole numbers here, since other routines shift them, so this rejects
    // only triangles of zero height.
    if (
      Math.floor(y3) <= Math.ceil(y1)
    ) {
      return;
    }

    // The reciprocal of the offset depth varies linearly across the screen under perspective
    // projection, so it is safe to interpolate; 1/za recovers the depth at each pixel.
    float z1 = 1.0F / (p1.viewZ + Point3D.focalLength);
    float z2 = 1.0F / (p2.viewZ + Point3D.focalLength);
    float z3 = 1.0F / (p3.viewZ + Point3D.focalLength);

    // Values on the long edge at the middle vertex's row are compared with the middle vertex to
    // give per-pixel gradients that hold for the whole triangle. For example, y 0/5/10, x1 = 0, x3
    // = 20, x2 = 4 and u from 0 to 60 with u2 = 0 give tx = 10, tu = 30 and a u step of 30 / 6 = 5
    // texels per pixel.
    float ty = y2;
    float dy2 = (ty - y1) / (y3 - y1);
    float tx = x1 + (x3 - x1) * dy2;
    float tu = (float)u1 + (float)(u3 - u1) * dy2;
    float tv = (float)v1 + (float)(v3 - v1) * dy2;
    float tz = z1 + (z3 - z1) * dy2;
    float dx = x2;
    float du = (float)u2;
    float dv = (float)v2;
    float dz = z2;
    float duXdX = (tu - du) / (tx - dx);
    float dvXdX = (tv - dv) / (tx - dx);
    float dzXdX = (tz - dz) / (tx - dx);

    // The s values follow the long edge from vertex 1 to vertex 3; the e values follow the short
    // edge, first 1 to 2 and then 2 to 3.
    float xs = x1;
    float xe = x1;
    float us = (float)u1;
    float ue = (float)u1;
    float vs = (float)v1;
    float ve = (float)v1;
    float zs = z1;
    float ze = z1;

    float dxsdy = (x3 - x1) / (y3 - y1);
    float dusdy = (float)(u3 - u1) / (y3 - y1);
    float dvsdy = (float)(v3 - v1) / (y3 - y1);
    float dzsdy = (z3 - z1) / (y3 - y1);

    if (subpixelCorrection) {
      float sp = (float)(Math.ceil(y1) - y1);
      xs += dxsdy * sp;
      us += dusdy * sp;
      vs += dvsdy * sp;
      zs += dzsdy * sp;
    }

    float dxndy;
    float dundy;
    float dvndy;
    float dzndy;
    float yn;

    // If the upper part spans at least one row, the short edge starts at vertex 1 on the 1-to-2
    // slope. Otherwise it starts at vertex 2 on the 2-to-3 slope.
    if (Math.ceil(y2) > Math.ceil(y1)) {
      yn = (float)(Math.ceil(y1) - y1);
      dxndy = (x2 - x1) / (y2 - y1);
      dundy = (float)(u2 - u1) / (y2 - y1);
      dvndy = (float)(v2 - v1) / (y2 - y1);
      dzndy = (z2 - z1) / (y2 - y1);
    } else {
      yn = (float)(Math.ceil(y2) - y2);
      xe = x2;
      ue = (float)u2;
      ve = (float)v2;
      ze = z2;
      dxndy = (x3 - x2) / (y3 - y2);
      dundy = (float)(u3 - u2) / (y3 - y2);
      dvndy = (float)(v3 - v2) / (y3 - y2);
      dzndy = (z3 - z2) / (y3 - y2);
    }

    if (subpixelCorrection) {
      xe += dxndy * yn;
      ue += dundy * yn;
      ve += dvndy * yn;
      ze += dzndy * yn;
    }

    for (
      int y = (int)Math.ceil(y1); 
      (float)y < Math.ceil(y3); 
      y++
    ) {
      // When the walk reaches the middle row, the short edge restarts exactly at vertex 2 on the
      // lower slope; for a flat top this fires on the first row and sets the same values again.
      if (
        (float)y == Math.ceil(y2)
      ) {
        xe = x2;
        ue = (float)u2;
        ve = (float)v2;
        ze = z2;
        dxndy = (x3 - x2) / (y3 - y2);
        dundy = (float)(u3 - u2) / (y3 - y2);
        dvndy = (float)(v3 - v2) / (y3 - y2);
        dzndy = (z3 - z2) / (y3 - y2);

        if (subpixelCorrection) {
          yn = (float)(Math.ceil(y2) - y2);
          xe += dxndy * yn;
          ue += dundy * yn;
          ve += dvndy * yn;
          ze += dzndy * yn;
        }
      }

      float xa;
      float ua;
      float va;
      float za;
      int width;

      // The left end supplies the starting u, v and z, and the span covers columns ceil(left) up
      // to ceil(right) - 1; for xs = 3.2 and xe = 7.6 it fills columns 4 through 7.
      if (xs > xe) {
        xa = xe;
        ua = ue;
        va = ve;
        za = ze;
        width = (int)(Math.ceil(xs) - Math.ceil(xe));
      } else {
        xa = xs;
        ua = us;
        va = vs;
        za = zs;
        width = (int)(Math.ceil(xe) - Math.ceil(xs));
      } 

      int xb = (int)Math.ceil(xa);

      if (width > 0) {

        float startX;

        if (texelSubpixelCorrection) {
          startX = (float)(Math.ceil(xa) - xa);
          ua += duXdX * startX;
          va += dvXdX * startX;
        }

        while (width-- > 0) {
            // Each pixel is bounds-checked instead of clipping the span first, so off-screen
            // columns still advance the interpolants.
            if (y < Settings2.screenHeight 
                && xb < Settings2.width 
                && xb >= 0 
                && y >= 0
            ) {

              // Any exception raised by the texel lookup or a write is caught and that pixel is
              // skipped. This includes an index outside the texture, which Java's % can give for a
              // negative operand. The row is v times |vScale| plus 100 times the offset, taken
              // modulo th, and the column is built the same way from u and tw. A negative offset
              // is first replaced by its fractional part, so vOffset = -0.25 adds 0.75 * 100 = 75.
              try {
                  // texel lookup with the material's tiling scale and offset
                  int ca = texture[
                    ((int)(
                      va * (
                        mat.vScale >= 0.0F 
                        ? mat.vScale 
                        : -mat.vScale
                      ) +
                      (
                        (
                          mat.vOffset >= 0.0F 
                          ? mat.vOffset
                          : -Math.floor(mat.vOffset) + mat.vOffset
                        ) * 100.0
                      ) 
                    ) % th) 
                    * tw + 
                    (int)(
                      ua * 
                      (
                        mat.uScale >= 0.0F 
                        ? mat.uScale
                        : -mat.uScale
                      )
                      +
                      (
                        (
                          mat.uOffset > 0.0F 
                          ? mat.uOffset
                          : -Math.floor(mat.uOffset) + mat.uOffset
                        ) * 100.0
                      )
                    ) % tw];
                
                // Unlike the integer routines, a tie with the stored depth is rejected here, and
                // the depth must also be below viewDistance.
                if (
                  (int)(1.0F / za) << 16 < depthBuffer[y * Settings2.width + xb]
                  && 1.0F / za < Settings2.viewDistance
                 ) {
                  // The texel is drawn when its value is below 16777215 (which includes every
                  // negative int, that is, every value whose top bit is set) or when its top byte
                  // is 255. Otherwise the pixel and its depth stay untouched.
                  if (
                    ca < 16777215
                    || (ca >>> 24 == 255)
                  ) {
                    int cr = ca >> 16 & 255;
                    int cg = ca >> 8 & 255;
                    int cb = ca & 255;
                    
                    // Shade plus shininess scales each texel channel, and the result is clamped to
                    // the range 0 to that channel, so lighting never brightens past the texel; cr
                    // = 200 with shade 0.6 and shininess 0.1 gives 140.
                    int intensityR = (int)(shade * cr + mat.shininess * cr);
                    if (intensityR > cr) {
                      intensityR = cr;
                    }
                    
                    if (intensityR < 0) {
                      intensityR = 0;
                    }
                    
                    int intensityG = (int)(shade * cg + mat.shininess * cg);
                    if (intensityG > cg) {
                      intensityG = cg;
                    }
                    if (intensityG < 0) {
                      intensityG = 0;
                    }
                    
                    int intensityB = (int)(shade * cb + mat.shininess * cb);
                    
                    if (intensityB > cb) {
                      intensityB = cb;
                    }
                    
                    if (intensityB < 0) {
                      intensityB = 0;
                    }

                    if (mat.alpha == 255) {
                      pixels[y * Settings2.width + xb] = 
                        intensityR << 16 | intensityG << 8 | intensityB;
                    } else {
                      int r2 = (pixels[y * Settings2.width + xb] >> 16) & 255;
                      int g2 = (pixels[y * Settings2.width + xb] >> 8) & 255;
                      int b2 = pixels[y * Settings2.width + xb] & 255;
                      pixels[y * Settings2.width + xb] = 
                        blendChannel(intensityR, r2, mat.alpha) << 16
                        | blendChannel(intensityG, g2, mat.alpha) << 8
                        | blendChannel(intensityB, b2, mat.alpha);
                    }
                    // Depth is stored in the same 16.16 integer form that the test above reads
                    // back.
                    depthBuffer[y * Settings2.width + xb] = (int)(1.0F / za) << 16;
                  }
                }
              } catch (Exception e) {}
            }

          // Texture coordinates, depth and column advance for every column, whether or not the
          // pixel was drawn.
          ua += duXdX;
          va += dvXdX;
          za += dzXdX;
          xb++;
        }
      }

      // Both edges advance one row; the short edge's values switch slope at the middle row through
      // the block above.
      xs += dxsdy;
      xe += dxndy;
      us += dusdy;
      ue += dundy;
      vs += dvsdy;
      ve += dvndy;
      zs += dzsdy;
      ze += dzndy;
    }
  }

  /**
   * Packs angleX and angleY from each vertex as texture coordinates, as drawMappedTriangle does,
   * and hands them to the lit variant.
   */
  public final void drawLitMappedTriangle(Material mat, int[] pixels, int[] depthBuffer, Point3D p1, Point3D p2, Point3D p3) {
    float[] tt = new float[6];
    tt[0] = p1.angleX;
    tt[1] = p1.angleY;
    tt[2] = p2.angleX;
    tt[3] = p2.angleY;
    tt[4] = p3.angleX;
    tt[5] = p3.angleY;
    drawLitMappedTriangleScaled(mat, pixels, depthBuffer, tt, p1, p2, p3);
  }
  
  /**
   * Same textured walk as drawMappedTriangleScaled, but the shade is taken from each vertex and
   * interpolated down the edges and across each span instead of being one value for the triangle.
   */
  public final void drawLitMappedTriangleScaled(Material mat, int[] pixels, int[] depthBuffer, float[] textCoors, Point3D p1, Point3D p2, Point3D p3) {
    int[] texture = mat.pixels;
    
    int tw = mat.width;
    int th = mat.height;
    int u1 = (int)(textCoors[0] * (tw - 1));
    int v1 = (int)(textCoors[1] * (th - 1));
    int u2 = (int)(textCoors[2] * (tw - 1));
    int v2 = (int)(textCoors[3] * (th - 1));
    int u3 = (int)(textCoors[4] * (tw - 1));
    int v3 = (int)(textCoors[5] * (th - 1));

    if (p1.screenY > p2.screenY) {
      Point3D p = p1;
      p1 = p2;
      p2 = p;
      int i = u1;
      u1 = u2;
      u2 = i;
      i = v1;
      v1 = v2;
      v2 = i;
    }

    if (p1.screenY > p3.screenY) {
      Point3D p = p1;
      p1 = p3;
      p3 = p;
      int i = u1;
      u1 = u3;
      u3 = i;
      i = v1;
      v1 = v3;
      v3 = i;
    }

    if (p2.screenY > p3.screenY) {
      Point3D p = p2;
      p2 = p3;
      p3 = p;
      int i = u2;
      u2 = u3;
      u3 = i;
      i = v2;
      v2 = v3;
      v3 = i;
    }

    float x1 = p1.screenX;
    float x2 = p2.screenX;
    float x3 = p3.screenX;
    float y1 = p1.screenY;
    float y2 = p2.screenY;
    float y3 = p3.screenY;

    if (Math.floor(y3) <= Math.ceil(y1)) {
      return;
    }

    float sh0;
    float sh1;
    float sh2;
    
    // A vertex's shade is read as a percentage of its integer part. A mirrored material uses its
    // magnitude, so -30 << 16 gives 0.3, while other materials clamp zero and negative shades to
    // 0.
    if (mat.mirrored) {     
      sh0 = Math.abs((p1.shade >> 16) / 100f);
      sh1 = Math.abs((p2.shade >> 16) / 100f);
      sh2 = Math.abs((p3.shade >> 16) / 100f);
    } else {     
      sh0 = p1.shade <= 0 ? 0.0f : p1.shade >> 16;
      sh0 /= 100f;     
      sh1 = p2.shade <= 0 ? 0.0f : p2.shade >> 16;
      sh1 /= 100f;     
      sh2 = p3.shade <= 0 ? 0.0f : p3.shade >> 16;
      sh2 /= 100f;
    }
    
    float z1 = 1.0F / (p1.viewZ + Point3D.focalLength);
    float z2 = 1.0F / (p2.viewZ + Point3D.focalLength);
    float z3 = 1.0F / (p3.viewZ + Point3D.focalLength);

    float ty = y2;
    float dy2 = (ty - y1) / (y3 - y1);
    float tx = x1 + (x3 - x1) * dy2;
    float tu = (float)u1 + (float)(u3 - u1) * dy2;
    float tv = (float)v1 + (float)(v3 - v1) * dy2;
    float tz = z1 + (z3 - z1) * dy2;
    // ts is the shade on the long edge at the middle row, and dsXdX is the per-pixel shade
    // gradient derived from it.
    float ts = sh0 + (sh2 - sh0) * dy2;
    float dx = x2;
    float du = (float)u2;
    float dv = (float)v2;
    float dz = z2;
    float ds = sh1;
    
    float duXdX = (tu - du) / (tx - dx);
    float dvXdX = (tv - dv) / (tx - dx);
    float dsXdX = (ts - ds) / (tx - dx);
    float dzXdX = (tz - dz) / (tx - dx);

    float xs = x1;
    float xe = x1;
    float us = (float)u1;
    float ue = (float)u1;
    float vs = (float)v1;
    float ve = (float)v1;
    float zs = z1;
    float ze = z1;
    float shs = sh0;
    float she = sh0;

    float dxsdy = (x3 - x1) / (y3 - y1);
    float dusdy = (float)(u3 - u1) / (y3 - y1);
    float dvsdy = (float)(v3 - v1) / (y3 - y1);
    float dzsdy = (z3 - z1) / (y3 - y1);
    float dshsdy = (sh2 - sh0) / (y3 - y1);

    // The subpixel offset moves x, u, v and z but leaves the edge shades shs and she unadjusted.
    if (subpixelCorrection) {
      float sp = (float)(Math.ceil(y1) - y1);
      xs += dxsdy * sp;
      us += dusdy * sp;
      vs += dvsdy * sp;
      zs += dzsdy * sp;
    }

    float dxndy;
    float dundy;
    float dvndy;
    float dzndy;
    float dshndy;
    float yn;

    if (Math.ceil(y2) > Math.ceil(y1)) {
      yn = (float)(Math.ceil(y1) - y1);
      dxndy = (x2 - x1) / (y2 - y1);
      dundy = (float)(u2 - u1) / (y2 - y1);
      dvndy = (float)(v2 - v1) / (y2 - y1);
      dzndy = (z2 - z1) / (y2 - y1);
      dshndy = (sh1 - sh0) / (y2 - y1);
    } else {
      yn = (float)(Math.ceil(y2) - y2);
      xe = x2;
      ue = (float)u2;
      ve = (float)v2;
      ze = z2;
      // In the flat-top case the short edge's shade starts at vertex 2 together with its other
      // values.
      she = sh1;
      dxndy = (x3 - x2) / (y3 - y2);
      dundy = (float)(u3 - u2) / (y3 - y2);
      dvndy = (float)(v3 - v2) / (y3 - y2);
      dzndy = (z3 - z2) / (y3 - y2);
      dshndy = (sh2 - sh1) / (y3 - y2);
    }

    if (subpixelCorrection) {
      xe += dxndy * yn;
      ue += dundy * yn;
      ve += dvndy * yn;
      ze += dzndy * yn;
    }
   
    for (
      int y = (int)Math.ceil(y1); 
      (float)y < Math.ceil(y3); 
      y++
    ) {
      if (
        (float)y == Math.ceil(y2)
      ) {
        xe = x2;
        ue = (float)u2;
        ve = (float)v2;
        ze = z2;
        // The short edge's shade is reset to vertex 2's exact value at the middle row.
        she = sh1;
        dxndy = (x3 - x2) / (y3 - y2);
        dundy = (float)(u3 - u2) / (y3 - y2);
        dvndy = (float)(v3 - v2) / (y3 - y2);
        dzndy = (z3 - z2) / (y3 - y2);
        dshndy = (sh2 - sh1) / (y3 - y2);

        if (subpixelCorrection) {
          yn = (float)(Math.ceil(y2) - y2);
          xe += dxndy * yn;
          ue += dundy * yn;
          ve += dvndy * yn;
          ze += dzndy * yn;
        }
      }

      float xa;
      float ua;
      float va;
      float za;
      float sha;
      int width;

      if (xs > xe) {
        xa = xe;
        ua = ue;
        va = ve;
        za = ze;
        // The span's starting shade comes from the same left end as x, u, v and z.
        sha = she;
        width = (int)(Math.ceil(xs) - Math.ceil(xe));
      } else {
        xa = xs;
        ua = us;
        va = vs;
        za = zs;
        sha = shs;
        width = (int)(Math.ceil(xe) - Math.ceil(xs));
      } 

      int xb = (int)Math.ceil(xa);

      if (width > 0) {
        float sp;

        if (texelSubpixelCorrection) {
          sp = (float)(Math.ceil(xa) - xa);
          ua += duXdX * sp;
          va += dvXdX * sp;
        }

        while (width-- > 0) {    
            if (y < Settings2.screenHeight 
                && xb < Settings2.width 
                && xb >= 0 
                && y >= 0
            ) {
              try {
                  // texel lookup with the material's tiling scale and offset
                  int ca = texture[
                    ((int)(
                      va * (
                        mat.vScale >= 0.0F 
                        ? mat.vScale 
                        : -mat.vScale
                      ) +
                      (
                        (
                          mat.vOffset >= 0.0F 
                          ? mat.vOffset
                          : -Math.floor(mat.vOffset) + mat.vOffset
                        ) * 100.0
                      ) 
                    ) % th) 
                    * tw + 
                    (int)(
                      ua * 
                      (
                        mat.uScale >= 0.0F 
                        ? mat.uScale
                        : -mat.uScale
                      )
                      +
                      (
                        (
                          mat.uOffset > 0.0F 
                          ? mat.uOffset
                          : -Math.floor(mat.uOffset) + mat.uOffset
                        ) * 100.0
                      )
                    ) % tw];
                  
                  if (
                    (int)(1.0F / za) << 16 < depthBuffer[y * Settings2.width + xb]
                    && 1.0F / za < Settings2.viewDistance
                  ) {
                    if (
                      ca < 16777215
                      || (ca >>> 24 == 255)
                    ) {
                      
                      int cr = ca >> 16 & 255;
                      int cg = ca >> 8 & 255;
                      int cb = ca & 255;
                      
                      // The interpolated vertex shade replaces the fixed shade parameter of the
                      // unlit variant; the clamping to the texel channel is unchanged.
                      int intensityR = (int)(sha * cr + mat.shininess * cr);
                      if (intensityR > cr) {
                        intensityR = cr;
                      }
                      
                      if (intensityR < 0) {
                        intensityR = 0;
                      }
                      
                      int intensityG = (int)(sha * cg + mat.shininess * cg);
                      if (intensityG > cg) {
                        intensityG = cg;
                      }
                      if (intensityG < 0) {
                        intensityG = 0;
                      }
                      
                      int intensityB = (int)(sha * cb + mat.shininess * cb);
                      
                      if (intensityB > cb) {
                        intensityB = cb;
                      }
                      
                      if (intensityB < 0) {
                        intensityB = 0;
                      }

                      if (mat.alpha == 255) {
                        pixels[y * Settings2.width + xb] = 
                          intensityR << 16 | intensityG << 8 | intensityB;
                      } else {
                        int r2 = (pixels[y * Settings2.width + xb] >> 16) & 255;
                        int g2 = (pixels[y * Settings2.width + xb] >> 8) & 255;
                        int b2 = pixels[y * Settings2.width + xb] & 255;
                        pixels[y * Settings2.width + xb] = 
                          blendChannel(intensityR, r2, mat.alpha) << 16
                          | blendChannel(intensityG, g2, mat.alpha) << 8
                          | blendChannel(intensityB, b2, mat.alpha);
                      }
                      
                      depthBuffer[y * Settings2.width + xb] = (int)(1.0F / za) << 16;
                    }
                  }
              } catch (Exception e) {}
            }
          
          ua += duXdX;
          va += dvXdX;
          // The shade steps by its horizontal gradient with the texture coordinates, including on
          // skipped pixels.
          sha += dsXdX;
          za += dzXdX;
          xb++;
        }
      }

      xs += dxsdy;
      xe += dxndy;
      us += dusdy;
      ue += dundy;
      vs += dvsdy;
      ve += dvndy;
      zs += dzsdy;
      ze += dzndy;
      // Edge shades advance per row along with the other edge values.
      shs += dshsdy;
      she += dshndy;
    }
  }
  
  //BLENDING FUNC
  private static int blendChannel(int src, int dst, int alpha) {
    // Linear mix in which alpha 0 keeps dst and alpha 255 gives src, with integer division
    // truncating; for inputs in 0..255 the result stays in 0..255. For src 200, dst 100 and alpha
    // 128 it gives 38300 / 255 = 150.
    return (dst * (255-alpha) + src * alpha) / 255;
  }
}
