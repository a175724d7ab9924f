/*
 * Holds one triangle of three Point3D vertices, with a unit normal, a lighting intensity, an
 * optional Material and optional per-triangle UVs, and draws it either through a Graphics context
 * or into int pixel arrays using the inherited TriangleRenderer routines. A frame normally runs
 * computeNormal or setNormal, then process to transform the vertices, rotateNormal to turn the
 * normal into view space, isVisible to reject it, computeLighting to fill intensity, and finally
 * paint, paintRegion or rasterize. View 0 uses the vertices' projected screen coordinates and
 * clips against the near plane at -Point3D.focalLength. Views 1 to 3 project world coordinates
 * straight onto the XZ, ZY and XY planes, using the editor offsets and zoom distance read from
 * Main.main.editor and the screen size from Settings2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Triangle extends TriangleRenderer {

	/**
	 * The three corners; drawing, clipping and culling read their world, view and screen
	 * coordinates, so process and projection must have run before any draw call.
	 */
	public Point3D vertexA, vertexB, vertexC;
	/**
	 * Normal in model orientation; rotateNormal reads it, and flipNormal and reset change it.
	 */
	public float	 normalX, normalY, normalZ;
	/**
	 * Normal after rotateNormal; computeLighting reads it, and reset copies it back into
	 * normalX/Y/Z.
	 */
	private float	 rotatedX, rotatedY;
	/**
	 * View-space Z of the normal; a positive value means the face points away from the camera,
	 * which isVisible rejects in view 0.
	 */
	public float	 rotatedZ;
	/**
	 * Lighting term filled by computeLighting. Lit faces hold a negative value, so the drawing
	 * code scales colours by -intensity. It starts at 0, so paint before any computeLighting call
	 * draws black.
	 */
	private float	 intensity;
	/**
	 * Only consulted by rasterize in shadeMode 1, where true selects the per-vertex shaded or
	 * lit-texture draws and false the flat or intensity-scaled ones.
	 */
	public boolean	 doubleSided = true;
	/**
	 * Null means the plain triangle colour is used; otherwise its pixels, colorless, color,
	 * shininess, alpha and mirrored flags steer shading and culling.
	 */
	public Material	 material	 = null;
	/**
	 * Six floats {u0, v0, u1, v1, u2, v2} for vertexA, vertexB and vertexC, or null; a non-null
	 * value picks the *Scaled texture draws and is written back into the vertices during clipping.
	 */
	public float[]	 uvs;

	/**
	 * The normal fields stay zero until computeNormal or setNormal is called.
	 */
	public Triangle(Point3D a, Point3D b, Point3D c, int color) {
		vertexA = a;
		vertexB = b;
		vertexC = c;
		// color is the inherited field that every draw path falls back to when there is no
		// material or the material is colorless.
		this.color = color;
	}

	/**
	 * Computes the unit surface normal of the triangle from its world-space
	 * vertex positions as the cross product of (A - B) and (A - C). A
	 * degenerate triangle keeps the unnormalized (zero) vector.
	 */
	public final void computeNormal() {
		// Both edge vectors start at vertexA, so the normal's direction depends on the winding A,
		// B, C; swapping two vertices flips it.
		float ux = vertexA.worldX - vertexB.worldX;
		float uy = vertexA.worldY - vertexB.worldY;
		float uz = vertexA.worldZ - vertexB.worldZ;
		float vx = vertexA.worldX - vertexC.worldX;
		float vy = vertexA.worldY - vertexC.worldY;
		float vz = vertexA.worldZ - vertexC.worldZ;

		float nx = uy * vz - uz * vy;
		float ny = uz * vx - ux * vz;
		float nz = ux * vy - uy * vx;

		// For a degenerate triangle (collinear or coincident vertices) the cross product is zero;
		// dividing by 1 instead of 0 avoids NaN and leaves the zero normal in place.
		double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (length == 0) length = 1;
		nx /= length;
		ny /= length;
		nz /= length;

		// Writing the rotated copy too lets isVisible and computeLighting work even when
		// rotateNormal is never called.
		this.normalX = nx;
		this.rotatedX = nx;
		this.normalY = ny;
		this.rotatedY = ny;
		this.normalZ = nz;
		this.rotatedZ = nz;
	}

	/** Overrides the computed normal with a given value. */
	public final void setNormal(float nx, float ny, float nz) {
		// The rotated copy is updated as well, so culling and lighting use the new value at once.
		this.normalX = nx;
		this.rotatedX = nx;
		this.normalY = ny;
		this.rotatedY = ny;
		this.normalZ = nz;
		this.rotatedZ = nz;
	}

	/**
	 * Stores per-triangle UV coordinates for texture mapping. Layout:
	 * {u0, v0, u1, v1, u2, v2} matching vertexA, vertexB, vertexC.
	 */
	public final void setUvs(float[] uvs) {
		// The array reference itself is kept, so later changes by the caller show through;
		// rasterize reads indices 0 to 5 when clipping, so it needs at least six entries.
		this.uvs = uvs;
	}

	/**
	 * Captures UV coordinates from the vertex angleX/angleY fields.
	 */
	public final void captureUvs() {
		// Uses the same layout that setUvs expects, so the current vertex angleX/angleY values
		// become this triangle's own copy.
		this.uvs = new float[] { this.vertexA.angleX, this.vertexA.angleY, this.vertexB.angleX, this.vertexB.angleY, this.vertexC.angleX, this.vertexC.angleY };
	}

	/** Negates the stored normal in place. */
	public final void flipNormal() {
		// The rotated copy is left as it is, so culling and lighting only see the flip after the
		// next rotateNormal or setNormal.
		this.normalX = -normalX;
		this.normalY = -normalY;
		this.normalZ = -normalZ;
	}

	/**
	 * Returns the triangle's depth used for sorting: the mean of the three
	 * vertices' view-space Z values.
	 */
	public final int getPriority() {
		// Integer division truncates: viewZ 10, 10 and 11 give 31 / 3 = 10. computeLighting also
		// uses this value as the centre's Z.
		return (this.vertexA.viewZ + this.vertexB.viewZ + this.vertexC.viewZ) / 3;
	}

	/** Draws the triangle flat-shaded with its color scaled by the computed intensity. */
	public final void paint(Graphics graph, int view) {
		// Splits the packed 0xRRGGBB colour into channels that are scaled separately.
		int red = color >> 16 & 0xff;
		int green = color >> 8 & 0xff;
		int blue = color & 0xff;
		// The level is capped at 1 but not floored. For example, colour 0x804020 with intensity
		// -0.5 gives level 0.5 and channels 64, 32 and 16, so 0x402010 is drawn. Intensity -1.6 is
		// capped to level 1, which keeps the original colour.
		float level = Math.min(-intensity, 1.0F);
		int shaded = (int) (red * level) << 16 | (int) (green * level) << 8 | (int) (blue * level);
		paintRegion(graph, shaded, view);
	}

	/**
	 * Draws the triangle filled with a single color, picking the perspective
	 * screen-space path or one of the orthographic paths based on
	 * {@code view}: 0 = perspective, 1/2/3 = the XZ, ZY and XY planes.
	 */
	public final void paintRegion(Graphics graph, int color, int view) {
		// Perspective drawing keeps scale 1; only the orthographic views use the zoom.
		double scale = 1.0D;
		graph.setColor(color);
		if (view != 0) {
			double distance = Main.main.editor.distance;
			// The zoom grows ten times faster for positive distances. Distance 5000 gives 0.6,
			// distance 0 gives 0.1, and distance -5000 gives 0.05.
			if (distance > 0.0D) {
				scale = distance / 10000.0D + 0.1D;
			} else if (distance == 0.0D) {
				scale = 0.1D;
			} else {
				scale = distance / 100000.0D + 0.1D;
			}
		}
		// View 0 relies on screenX/screenY having been filled by vertex projection. A view value
		// outside 0 to 3 sets the colour but draws nothing.
		if (view == 0) {
			graph.fillTriangle(vertexA.screenX, vertexA.screenY, vertexB.screenX, vertexB.screenY, vertexC.screenX, vertexC.screenY);
		} else if (view == 1) {
			int offsetX = Main.main.editor.offsetX;
			int offsetZ = Main.main.editor.offsetZ;
			graph.fillTriangle((int) (Settings2.width / 2 + offsetX * scale + vertexA.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetZ * scale - vertexA.worldZ * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexB.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetZ * scale - vertexB.worldZ * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexC.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetZ * scale - vertexC.worldZ * scale));
		} else if (view == 2) {
			int offsetY = Main.main.editor.offsetY;
			int offsetZ = Main.main.editor.offsetZ;
			graph.fillTriangle((int) (Settings2.width / 2 + offsetZ * scale + vertexA.worldZ * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexA.worldY * scale), (int) (Settings2.width / 2 + offsetZ * scale + vertexB.worldZ * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexB.worldY * scale), (int) (Settings2.width / 2 + offsetZ * scale + vertexC.worldZ * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexC.worldY * scale));
		} else if (view == 3) {
			int offsetY = Main.main.editor.offsetY;
			int offsetX = Main.main.editor.offsetX;
			graph.fillTriangle((int) (Settings2.width / 2 + offsetX * scale + vertexA.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexA.worldY * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexB.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexB.worldY * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexC.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexC.worldY * scale));
		}
	}

	/**
	 * Applies {@code mat}'s transform to all 3 vertices.
	 */
	public final void process(Matrix mat) {
		// Each vertex is transformed independently; the normal is not touched, so rotateNormal has
		// to be called separately.
		vertexA.transform(mat);
		vertexB.transform(mat);
		vertexC.transform(mat);
	}

	/**
	 * Backface culling / screen-space rejection test; returns false for a
	 * rejected triangle. Mode 0 (perspective) rejects any triangle that is
	 * entirely behind, too far or outside the screen, or whose rotated normal
	 * points away from the camera (unless the material is mirrored). For the
	 * orthographic modes the screen-space test is done in the matching plane
	 * instead.
	 */
	public final boolean isVisible(int view) {
		if (view == 0) {
			// Each test rejects only when all three vertices fail it, so triangles that straddle a
			// boundary stay visible and are clipped later by rasterize. This first test covers
			// vertices all behind the near plane.
			if (vertexA.viewZ < -Point3D.focalLength && vertexB.viewZ < -Point3D.focalLength && vertexC.viewZ < -Point3D.focalLength) return false;
			// All three vertices are beyond Settings2.viewDistance.
			if (vertexA.viewZ > Settings2.viewDistance && vertexB.viewZ > Settings2.viewDistance && vertexC.viewZ > Settings2.viewDistance) return false;
			// All three vertices are left of column 0 or all are right of Settings2.width.
			if (vertexA.screenX < 0 && vertexB.screenX < 0 && vertexC.screenX < 0 || vertexA.screenX > Settings2.width && vertexB.screenX > Settings2.width && vertexC.screenX > Settings2.width) return false;
			// All three vertices are above row 0 or all are below Settings2.screenHeight.
			if (vertexA.screenY < 0 && vertexB.screenY < 0 && vertexC.screenY < 0 || vertexA.screenY > Settings2.screenHeight && vertexB.screenY > Settings2.screenHeight && vertexC.screenY > Settings2.screenHeight) return false;
			// Mirrored materials skip the facing test, so both sides are drawn, though the
			// off-screen tests above still apply.
			if (material != null && material.mirrored) return true;
			// A positive rotated Z faces away from the camera, which is back-face culling.
			if (rotatedZ > 0) return false;
		} else {
			// The orthographic views have no facing test; only the screen extents are checked,
			// using the same zoom formula as paintRegion.
			double scale;
			double distance = Main.main.editor.distance;
			if (distance > 0.0D) {
				scale = distance / 10000.0D + 0.1D;
			} else if (distance == 0.0D) {
				scale = 0.1D;
			} else {
				scale = distance / 100000.0D + 0.1D;
			}
			int offsetX = Main.main.editor.offsetX;
			int offsetZ = Main.main.editor.offsetZ;
			int offsetY = Main.main.editor.offsetY;
			int screenWidth = Settings2.width;
			int screenHeight = Settings2.screenHeight;
			// The tests are symmetric about the centre, so the vertical sign flip used when
			// drawing does not matter. Horizontal X bounds apply to views 1 and 3.
			if ((vertexA.worldX * scale + offsetX * scale < -screenWidth / 2 && vertexB.worldX * scale + offsetX * scale < -screenWidth / 2 && vertexC.worldX * scale + offsetX * scale < -screenWidth / 2 || vertexA.worldX * scale + offsetX * scale > screenWidth / 2 && vertexB.worldX * scale + offsetX * scale > screenWidth / 2 && vertexC.worldX * scale + offsetX * scale > screenWidth / 2) && (view == 1 || view == 3)) return false;
			// In view 1, world Z is the vertical axis, so it is compared with half the screen
			// height.
			if ((vertexA.worldZ * scale + offsetZ * scale < -screenHeight / 2 && vertexB.worldZ * scale + offsetZ * scale < -screenHeight / 2 && vertexC.worldZ * scale + offsetZ * scale < -screenHeight / 2 || vertexA.worldZ * scale + offsetZ * scale > screenHeight / 2 && vertexB.worldZ * scale + offsetZ * scale > screenHeight / 2 && vertexC.worldZ * scale + offsetZ * scale > screenHeight / 2) && view == 1) return false;
			// In view 2, world Z is the horizontal axis, so it is compared with half the screen
			// width.
			if ((vertexA.worldZ * scale + offsetZ * scale < -screenWidth / 2 && vertexB.worldZ * scale + offsetZ * scale < -screenWidth / 2 && vertexC.worldZ * scale + offsetZ * scale < -screenWidth / 2 || vertexA.worldZ * scale + offsetZ * scale > screenWidth / 2 && vertexB.worldZ * scale + offsetZ * scale > screenWidth / 2 && vertexC.worldZ * scale + offsetZ * scale > screenWidth / 2) && view == 2) return false;
			// World Y is vertical in views 2 and 3. Any view value above 3 passes every test and
			// returns true.
			if ((vertexA.worldY * scale + offsetY * scale < -screenHeight / 2 && vertexB.worldY * scale + offsetY * scale < -screenHeight / 2 && vertexC.worldY * scale + offsetY * scale < -screenHeight / 2 || vertexA.worldY * scale + offsetY * scale > screenHeight / 2 && vertexB.worldY * scale + offsetY * scale > screenHeight / 2 && vertexC.worldY * scale + offsetY * scale > screenHeight / 2) && (view == 3 || view == 2)) return false;
		}
		return true;
	}

	/**
	 * Rotates the {@code normalX/Y/Z} components by the matrix and stores the
	 * result in {@code rotatedX/Y/Z}; {@code normalX/Y/Z} stay unchanged.
	 */
	public final void rotateNormal(Matrix mat) {
		// Each component is one row of the matrix's upper 3x3 dotted with the normal; no
		// translation terms are used, as befits a direction.
		this.rotatedX = normalX * mat.m00 + normalY * mat.m01 + normalZ * mat.m02;
		this.rotatedY = normalX * mat.m10 + normalY * mat.m11 + normalZ * mat.m12;
		this.rotatedZ = normalX * mat.m20 + normalY * mat.m21 + normalZ * mat.m22;
	}

	/**
	 * Copies the rotated normal from {@code rotatedX/Y/Z} back into
	 * {@code normalX/Y/Z}.
	 */
	public final void reset() {
		// After this, a further rotateNormal rotates the already rotated normal, so successive
		// matrices compound.
		this.normalX = rotatedX;
		this.normalY = rotatedY;
		this.normalZ = rotatedZ;
	}

	/**
	 * Computes the triangle's lighting intensity as the sum of
	 * dot(direction from light to triangle centre, rotated normal) * power
	 * over every {@link Light}. A positive dot product counts as zero, except
	 * for {@code material.mirrored} faces, where its sign is flipped. When the
	 * vector is null or empty, the rotated normal's Z component is used the
	 * same way.
	 */
	public final void computeLighting(Vector lights) {
		// With no lights the else branch treats the camera as the light, using rotatedZ directly.
		if (lights != null && !lights.isEmpty()) {
			// Integer averages of the view coordinates give the centre; Z comes from getPriority.
			int centerX = (this.vertexA.viewX + this.vertexB.viewX + this.vertexC.viewX) / 3;
			int centerY = (this.vertexA.viewY + this.vertexB.viewY + this.vertexC.viewY) / 3;
			this.intensity = 0.0F;
			for (int i = 0; i < lights.size(); ++i) {
				if (lights.elementAt(i) != null) {
					Light light = (Light) lights.elementAt(i);
					// The vector points from the light to the centre. A face turned toward the
					// light therefore has a negative dot product with its normal, which is why lit
					// faces end up with negative intensity.
					float dx = centerX - light.viewX;
					float dy = centerY - light.viewY;
					float dz = this.getPriority() - light.viewZ;
					double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
					// The vector is normalised by dividing each component by r, so dp is the
					// cosine between the light direction and the rotated normal, from -1 to 1.
					float dp = (float) (dx / r) * this.rotatedX + (float) (dy / r) * this.rotatedY + (float) (dz / r) * this.rotatedZ;
					// A positive dp means the face is turned away from this light. It normally
					// contributes nothing, but a mirrored face is lit from behind with the sign
					// flipped.
					if (dp > 0.0F) {
						if (this.material != null && this.material.mirrored) {
							dp = -dp;
						} else {
							dp = 0.0F;
						}
					}
					// Each light's cosine is weighted by its scale, and the results are summed.
					// For example, cosines -0.8 and -0.5 with scales 1 and 0.5 give intensity
					// -1.05, which the draw code clamps per channel.
					dp *= light.scale;
					this.intensity += dp;
				}
			}
		} else {
			// With no lights, a face pointing straight at the camera (rotatedZ = -1) gets full
			// intensity -1.
			this.intensity = this.rotatedZ;
			if (this.intensity > 0.0F) {
				if (this.material != null && this.material.mirrored) {
					this.intensity = -this.intensity;
				} else {
					this.intensity = 0.0F;
				}
			}
		}
	}

	/**
	 * Rasterizes the triangle into the pixel buffers. {@code currmode} 0 is
	 * the perspective view, where vertices behind the near plane
	 * (-Point3D.focalLength) are clipped before drawing; 1 to 3 are the
	 * orthographic views. {@code shadeMode} selects lit flat fill (0),
	 * smooth, textured or alpha fill (1), unlit fill (2) or edges (3).
	 */
	public final void rasterize(int[] view, int[] buffer, int shadeMode, int currmode) {
		// Orthographic views draw world coordinates directly, with no clipping. A currmode outside
		// 0 to 3 draws nothing.
		if (currmode != 0) {
			double dist;
			double scale;
			switch (currmode) {
				case 1: {
					int offsetX = Main.main.editor.offsetX;
					int offsetZ = Main.main.editor.offsetZ;
					dist = Main.main.editor.distance;
					if (dist > 0.0D) {
						scale = dist / 10000.0D + 0.1D;
					} else if (dist == 0.0D) {
						scale = 0.1D;
					} else {
						scale = dist / 100000.0D + 0.1D;
					}
					// These are the same mapping formulas as paintRegion view 1, passed as integer
					// corners to drawSubTriangle.
					drawSubTriangle(view, (int) (Settings2.width / 2 + offsetX * scale + vertexA.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetZ * scale - vertexA.worldZ * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexB.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetZ * scale - vertexB.worldZ * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexC.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetZ * scale - vertexC.worldZ * scale), shadeMode);
					break;
				}

				case 2: {
					int offsetY = Main.main.editor.offsetY;
					int offsetZ = Main.main.editor.offsetZ;
					dist = Main.main.editor.distance;
					if (dist > 0.0D) {
						scale = dist / 10000.0D + 0.1D;
					} else if (dist == 0.0D) {
						scale = 0.1D;
					} else {
						scale = dist / 100000.0D + 0.1D;
					}
					// The view 2 mapping: Z is horizontal and Y is vertical.
					drawSubTriangle(view, (int) (Settings2.width / 2 + offsetZ * scale + vertexA.worldZ * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexA.worldY * scale), (int) (Settings2.width / 2 + offsetZ * scale + vertexB.worldZ * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexB.worldY * scale), (int) (Settings2.width / 2 + offsetZ * scale + vertexC.worldZ * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexC.worldY * scale), shadeMode);
					break;
				}

				case 3: {
					int offsetY = Main.main.editor.offsetY;
					int offsetX = Main.main.editor.offsetX;
					dist = Main.main.editor.distance;
					if (dist > 0.0D) {
						scale = dist / 10000.0D + 0.1D;
					} else if (dist == 0.0D) {
						scale = 0.1D;
					} else {
						scale = dist / 100000.0D + 0.1D;
					}
					// The view 3 mapping: X is horizontal and Y is vertical.
					drawSubTriangle(view, (int) (Settings2.width / 2 + offsetX * scale + vertexA.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexA.worldY * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexB.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexB.worldY * scale), (int) (Settings2.width / 2 + offsetX * scale + vertexC.worldX * scale), (int) (Settings2.screenHeight / 2 - offsetY * scale - vertexC.worldY * scale), shadeMode);
					break;
				}
			}
		} else {
			// clipCount records how the near plane cuts the triangle. With 0 the original vertices
			// are drawn, with 1 a quad is split into two triangles, and with 2 one smaller
			// triangle remains.
			int clipCount = 0;
			Point3D outsideVertex = null;
			Point3D insideVertexA = null;
			Point3D insideVertexB = null;
			Point3D clippedVertexA = null;
			Point3D clippedVertexB = null;
			// Matches when exactly one vertex is behind the plane and the other two are in front.
			// Both comparisons are strict, so a vertex with viewZ exactly -focalLength counts as
			// neither.
			if (vertexA.viewZ < -Point3D.focalLength && vertexB.viewZ > -Point3D.focalLength && vertexC.viewZ > -Point3D.focalLength || vertexB.viewZ < -Point3D.focalLength && vertexA.viewZ > -Point3D.focalLength && vertexC.viewZ > -Point3D.focalLength || vertexC.viewZ < -Point3D.focalLength && vertexA.viewZ > -Point3D.focalLength && vertexB.viewZ > -Point3D.focalLength) {
				clipCount = 1;
				// The two front vertices are named so the two-triangle fan below covers the quad.
				if (vertexA.viewZ < -Point3D.focalLength) {
					outsideVertex = vertexA;
					insideVertexA = vertexB;
					insideVertexB = vertexC;
					// Loads this triangle's own UVs into the front vertices' angleX/angleY so that
					// the interpolated points get matching texture coordinates.
					if (uvs != null) {
						insideVertexA.angleX = uvs[2];
						insideVertexA.angleY = uvs[3];
						insideVertexB.angleX = uvs[4];
						insideVertexB.angleY = uvs[5];
					}
				} else if (vertexB.viewZ < -Point3D.focalLength) {
					outsideVertex = vertexB;
					insideVertexA = vertexA;
					insideVertexB = vertexC;
					if (uvs != null) {
						insideVertexA.angleX = uvs[0];
						insideVertexA.angleY = uvs[1];
						insideVertexB.angleX = uvs[4];
						insideVertexB.angleY = uvs[5];
					}
				} else {
					outsideVertex = vertexC;
					insideVertexA = vertexA;
					insideVertexB = vertexB;
					if (uvs != null) {
						insideVertexA.angleX = uvs[0];
						insideVertexA.angleY = uvs[1];
						insideVertexB.angleX = uvs[2];
						insideVertexB.angleY = uvs[3];
					}
				}
				// Fresh points are created, so the shared vertex objects are not moved. Each new
				// point lies on the edge from one front vertex to the behind vertex.
				clippedVertexA = new Point3D();
				clippedVertexB = new Point3D();
				// The clip plane is placed one unit in front of -focalLength, so the new points
				// pass the near test themselves.
				clippedVertexA.viewZ = -Point3D.focalLength + 1;
				clippedVertexB.viewZ = -Point3D.focalLength + 1;
				// Each attribute is interpolated as inside + (outside - inside) * t, with t =
				// (clipZ - inside.viewZ) / (outside.viewZ - inside.viewZ). For example, with
				// focalLength 100, an inside point at Z 50 and X 10, and an outside point at Z
				// -150 and X 210, t = -149 / -200 and X = 10 + 200 * -149 / -200 = 159.
				clippedVertexA.viewX = insideVertexA.viewX + (outsideVertex.viewX - insideVertexA.viewX) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.viewY = insideVertexA.viewY + (outsideVertex.viewY - insideVertexA.viewY) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.shade = insideVertexA.shade + (outsideVertex.shade - insideVertexA.shade) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.angleX = insideVertexA.angleX + (outsideVertex.angleX - insideVertexA.angleX) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.angleY = insideVertexA.angleY + (outsideVertex.angleY - insideVertexA.angleY) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexB.viewX = insideVertexB.viewX + (outsideVertex.viewX - insideVertexB.viewX) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.viewY = insideVertexB.viewY + (outsideVertex.viewY - insideVertexB.viewY) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.shade = insideVertexB.shade + (outsideVertex.shade - insideVertexB.shade) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.angleX = insideVertexB.angleX + (outsideVertex.angleX - insideVertexB.angleX) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.angleY = insideVertexB.angleY + (outsideVertex.angleY - insideVertexB.angleY) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				// Projection fills the screen coordinates that the draw routines need.
				clippedVertexA.project();
				clippedVertexB.project();
			}
			// Matches when at least two vertices are behind the plane. Here outsideVertex holds
			// the one vertex still in front and insideVertexA/B hold the two behind it, so the
			// same interpolation finds where its two edges cross the plane.
			if (vertexA.viewZ < -Point3D.focalLength && vertexB.viewZ < -Point3D.focalLength || vertexA.viewZ < -Point3D.focalLength && vertexC.viewZ < -Point3D.focalLength || vertexB.viewZ < -Point3D.focalLength && vertexC.viewZ < -Point3D.focalLength) {
				if (vertexA.viewZ > -Point3D.focalLength) {
					outsideVertex = vertexA;
					insideVertexA = vertexB;
					insideVertexB = vertexC;
					if (uvs != null) {
						insideVertexA.angleX = uvs[2];
						insideVertexA.angleY = uvs[3];
						insideVertexB.angleX = uvs[4];
						insideVertexB.angleY = uvs[5];
					}
				} else if (vertexB.viewZ > -Point3D.focalLength) {
					outsideVertex = vertexB;
					insideVertexA = vertexA;
					insideVertexB = vertexC;
					if (uvs != null) {
						insideVertexA.angleX = uvs[0];
						insideVertexA.angleY = uvs[1];
						insideVertexB.angleX = uvs[4];
						insideVertexB.angleY = uvs[5];
					}
				} else {
					outsideVertex = vertexC;
					insideVertexA = vertexA;
					insideVertexB = vertexB;
					if (uvs != null) {
						insideVertexA.angleX = uvs[0];
						insideVertexA.angleY = uvs[1];
						insideVertexB.angleX = uvs[2];
						insideVertexB.angleY = uvs[3];
					}
				}
				// This time clippedVertexA and clippedVertexB lie on the edges from the front
				// vertex to each behind vertex.
				clippedVertexA = new Point3D();
				clippedVertexB = new Point3D();
				clippedVertexA.viewZ = -Point3D.focalLength + 1;
				clippedVertexB.viewZ = -Point3D.focalLength + 1;
				clippedVertexA.viewX = insideVertexA.viewX + (outsideVertex.viewX - insideVertexA.viewX) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.viewY = insideVertexA.viewY + (outsideVertex.viewY - insideVertexA.viewY) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.shade = insideVertexA.shade + (outsideVertex.shade - insideVertexA.shade) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.angleX = insideVertexA.angleX + (outsideVertex.angleX - insideVertexA.angleX) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexA.angleY = insideVertexA.angleY + (outsideVertex.angleY - insideVertexA.angleY) * (-Point3D.focalLength + 1 - insideVertexA.viewZ) / (outsideVertex.viewZ - insideVertexA.viewZ);
				clippedVertexB.viewX = insideVertexB.viewX + (outsideVertex.viewX - insideVertexB.viewX) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.viewY = insideVertexB.viewY + (outsideVertex.viewY - insideVertexB.viewY) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.shade = insideVertexB.shade + (outsideVertex.shade - insideVertexB.shade) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.angleX = insideVertexB.angleX + (outsideVertex.angleX - insideVertexB.angleX) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexB.angleY = insideVertexB.angleY + (outsideVertex.angleY - insideVertexB.angleY) * (-Point3D.focalLength + 1 - insideVertexB.viewZ) / (outsideVertex.viewZ - insideVertexB.viewZ);
				clippedVertexA.project();
				clippedVertexB.project();
				// Only the triangle from the front vertex to the two crossing points is drawn.
				clipCount = 2;
			}
			// The channels r, g and b are reused below, and r also serves as a temporary holder
			// for a material colour.
			int r, g, b;
			int shade;
			if (shadeMode == 0) {
				// Flat lighting: each channel is multiplied by -intensity and clamped to 0 to 255.
				// For example, channel 200 at intensity -0.75 gives 150, and at -1.5 it gives 300,
				// which clamps to 255.
				if (material == null) {
					r = color >> 16 & 0xff;
					g = color >> 8 & 0xff;
					b = color & 0xff;
					shade = (int) (r * -intensity);
					if (shade > 0xff) {
						shade = 0xff;
					}
					if (shade < 0) {
						shade = 0;
					}
					r = shade;
					shade = (int) (g * -intensity);
					if (shade > 0xff) {
						shade = 0xff;
					}
					if (shade < 0) {
						shade = 0;
					}
					g = shade;
					shade = (int) (b * -intensity);
					if (shade > 0xff) {
						shade = 0xff;
					}
					if (shade < 0) {
						shade = 0;
					}
					b = shade;
					if (clipCount == 0) {
						drawDepthTriangle(view, buffer, vertexA, vertexB, vertexC, r << 16 | g << 8 | b);
					} else if (clipCount == 1) {
						// The quad from clipCount 1 is drawn as the fan (insideB, insideA, clipA)
						// and (insideB, clipA, clipB).
						drawDepthTriangle(view, buffer, insideVertexB, insideVertexA, clippedVertexA, r << 16 | g << 8 | b);
						drawDepthTriangle(view, buffer, insideVertexB, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b);
					} else {
						drawDepthTriangle(view, buffer, outsideVertex, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b);
					}
				} else if (material.pixels != null && !material.colorless) {
					if (uvs != null) {
						if (clipCount == 0) {
							drawMappedTriangleScaled(material, view, buffer, uvs, vertexA, vertexB, vertexC, -intensity);
						} else if (clipCount == 1) {
							drawMappedTriangleScaled(material, view, buffer, uvs, insideVertexB, insideVertexA, clippedVertexA, -intensity);
							drawMappedTriangleScaled(material, view, buffer, uvs, insideVertexB, clippedVertexA, clippedVertexB, -intensity);
						} else {
							drawMappedTriangleScaled(material, view, buffer, uvs, outsideVertex, clippedVertexA, clippedVertexB, -intensity);
						}
					} else if (clipCount == 0) {
						drawMappedTriangle(material, view, buffer, vertexA, vertexB, vertexC, -intensity);
					} else if (clipCount == 1) {
						drawMappedTriangle(material, view, buffer, insideVertexB, insideVertexA, clippedVertexA, -intensity);
						drawMappedTriangle(material, view, buffer, insideVertexB, clippedVertexA, clippedVertexB, -intensity);
					} else {
						drawMappedTriangle(material, view, buffer, outsideVertex, clippedVertexA, clippedVertexB, -intensity);
					}
				} else {
					// An untextured material, or a colorless one with a texture: it is flat-lit
					// like the no-material case, using the triangle colour when colorless and the
					// material colour otherwise.
					r = (material.colorless ? color : material.color) >> 16 & 0xff;
					g = (material.colorless ? color : material.color) >> 8 & 0xff;
					b = (material.colorless ? color : material.color) & 0xff;
					shade = (int) (r * -intensity);
					if (shade > 0xff) {
						shade = 0xff;
					}
					if (shade < 0) {
						shade = 0;
					}
					r = shade;
					shade = (int) (g * -intensity);
					if (shade > 0xff) {
						shade = 0xff;
					}
					if (shade < 0) {
						shade = 0;
					}
					g = shade;
					shade = (int) (b * -intensity);
					if (shade > 0xff) {
						shade = 0xff;
					}
					if (shade < 0) {
						shade = 0;
					}
					b = shade;
					if (clipCount == 0) {
						drawDepthTriangle(view, buffer, vertexA, vertexB, vertexC, r << 16 | g << 8 | b);
					} else if (clipCount == 1) {
						drawDepthTriangle(view, buffer, insideVertexB, insideVertexA, clippedVertexA, r << 16 | g << 8 | b);
						drawDepthTriangle(view, buffer, insideVertexB, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b);
					} else {
						drawDepthTriangle(view, buffer, outsideVertex, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b);
					}
				}
			} else if (shadeMode == 1) {
				if (material == null) {
					// With no material, doubleSided selects the shaded draw with the raw colour;
					// otherwise the flat-lit path of mode 0 is repeated.
					if (doubleSided) {
						if (clipCount == 0) {
							drawShadedTriangle(view, buffer, vertexA, vertexB, vertexC, color);
						} else if (clipCount == 1) {
							drawShadedTriangle(view, buffer, insideVertexB, insideVertexA, clippedVertexA, color);
							drawShadedTriangle(view, buffer, insideVertexB, clippedVertexA, clippedVertexB, color);
						} else {
							drawShadedTriangle(view, buffer, outsideVertex, clippedVertexA, clippedVertexB, color);
						}
					} else {
						r = color >> 16 & 0xff;
						g = color >> 8 & 0xff;
						b = color & 0xff;
						shade = (int) (r * -intensity);
						if (shade > 0xff) {
							shade = 0xff;
						}
						if (shade < 0) {
							shade = 0;
						}
						r = shade;
						shade = (int) (g * -intensity);
						if (shade > 0xff) {
							shade = 0xff;
						}
						if (shade < 0) {
							shade = 0;
						}
						g = shade;
						shade = (int) (b * -intensity);
						if (shade > 0xff) {
							shade = 0xff;
						}
						if (shade < 0) {
							shade = 0;
						}
						b = shade;
						if (clipCount == 0) {
							drawDepthTriangle(view, buffer, vertexA, vertexB, vertexC, r << 16 | g << 8 | b);
						} else if (clipCount == 1) {
							drawDepthTriangle(view, buffer, insideVertexB, insideVertexA, clippedVertexA, r << 16 | g << 8 | b);
							drawDepthTriangle(view, buffer, insideVertexB, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b);
						} else {
							drawDepthTriangle(view, buffer, outsideVertex, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b);
						}
					}
				} else if (material.pixels != null && !material.colorless) {
					// Textured material: doubleSided uses the lit texture draws, which take no
					// intensity; otherwise the intensity-scaled texture draws of mode 0 are used.
					if (doubleSided) {
						if (uvs != null) {
							if (clipCount == 0) {
								drawLitMappedTriangleScaled(material, view, buffer, uvs, vertexA, vertexB, vertexC);
							} else if (clipCount == 1) {
								drawLitMappedTriangleScaled(material, view, buffer, uvs, insideVertexB, insideVertexA, clippedVertexA);
								drawLitMappedTriangleScaled(material, view, buffer, uvs, insideVertexB, clippedVertexA, clippedVertexB);
							} else {
								drawLitMappedTriangleScaled(material, view, buffer, uvs, outsideVertex, clippedVertexA, clippedVertexB);
							}
						} else if (clipCount == 0) {
							drawLitMappedTriangle(material, view, buffer, vertexA, vertexB, vertexC);
						} else if (clipCount == 1) {
							drawLitMappedTriangle(material, view, buffer, insideVertexB, insideVertexA, clippedVertexA);
							drawLitMappedTriangle(material, view, buffer, insideVertexB, clippedVertexA, clippedVertexB);
						} else {
							drawLitMappedTriangle(material, view, buffer, outsideVertex, clippedVertexA, clippedVertexB);
						}
					} else if (uvs != null) {
						if (clipCount == 0) {
							drawMappedTriangleScaled(material, view, buffer, uvs, vertexA, vertexB, vertexC, -intensity);
						} else if (clipCount == 1) {
							drawMappedTriangleScaled(material, view, buffer, uvs, insideVertexB, insideVertexA, clippedVertexA, -intensity);
							drawMappedTriangleScaled(material, view, buffer, uvs, insideVertexB, clippedVertexA, clippedVertexB, -intensity);
						} else {
							drawMappedTriangleScaled(material, view, buffer, uvs, outsideVertex, clippedVertexA, clippedVertexB, -intensity);
						}
					} else if (clipCount == 0) {
						drawMappedTriangle(material, view, buffer, vertexA, vertexB, vertexC, -intensity);
					} else if (clipCount == 1) {
						drawMappedTriangle(material, view, buffer, insideVertexB, insideVertexA, clippedVertexA, -intensity);
						drawMappedTriangle(material, view, buffer, insideVertexB, clippedVertexA, clippedVertexB, -intensity);
					} else {
						drawMappedTriangle(material, view, buffer, outsideVertex, clippedVertexA, clippedVertexB, -intensity);
					}
				} else if (doubleSided) {
					// r temporarily holds the material's own colour so it can be put back after
					// drawing.
					r = 0;
					// a colorless material is drawn with the triangle's own color for this call
					if (material.colorless) {
						r = material.color;
						material.color = color;
					}
					if (clipCount == 0) {
						drawShadedMaterialTriangle(view, buffer, vertexA, vertexB, vertexC, material);
					} else if (clipCount == 1) {
						drawShadedMaterialTriangle(view, buffer, insideVertexB, insideVertexA, clippedVertexA, material);
						drawShadedMaterialTriangle(view, buffer, insideVertexB, clippedVertexA, clippedVertexB, material);
					} else {
						drawShadedMaterialTriangle(view, buffer, outsideVertex, clippedVertexA, clippedVertexB, material);
					}
					if (material.colorless) {
						material.color = r;
					}
				} else {
					// Single-sided untextured material: flat colour with transparency.
					r = (material.colorless ? color : material.color) >> 16 & 0xff;
					g = (material.colorless ? color : material.color) >> 8 & 0xff;
					b = (material.colorless ? color : material.color) & 0xff;
					// Brightness is -intensity plus shininess, capped at the original channel but
					// not floored. For example, channel 200 at intensity -0.5 with shininess 0.3
					// gives 160, and at -0.9 it gives 240, which is capped to 200.
					shade = (int) (r * -intensity + r * material.shininess);
					if (shade > r) {
						shade = r;
					}
					r = shade;
					shade = (int) (g * -intensity + g * material.shininess);
					if (shade > g) {
						shade = g;
					}
					g = shade;
					shade = (int) (b * -intensity + b * material.shininess);
					if (shade > b) {
						shade = b;
					}
					b = shade;
					if (clipCount == 0) {
						// material.alpha is passed along so the fill can blend.
						drawDepthAlphaTriangle(view, buffer, vertexA, vertexB, vertexC, r << 16 | g << 8 | b, material.alpha);
					} else if (clipCount == 1) {
						drawDepthAlphaTriangle(view, buffer, insideVertexB, insideVertexA, clippedVertexA, r << 16 | g << 8 | b, material.alpha);
						drawDepthAlphaTriangle(view, buffer, insideVertexB, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b, material.alpha);
					} else {
						drawDepthAlphaTriangle(view, buffer, outsideVertex, clippedVertexA, clippedVertexB, r << 16 | g << 8 | b, material.alpha);
					}
				}
			} else if (shadeMode == 2) {
				// Unlit fill in the plain triangle colour.
				if (clipCount == 0) {
					drawDepthTriangle(view, buffer, vertexA, vertexB, vertexC, color);
				} else if (clipCount == 1) {
					drawDepthTriangle(view, buffer, insideVertexB, insideVertexA, clippedVertexA, color);
					drawDepthTriangle(view, buffer, insideVertexB, clippedVertexB, clippedVertexA, color);
				} else {
					drawDepthTriangle(view, buffer, outsideVertex, clippedVertexB, clippedVertexA, color);
				}
			} else if (shadeMode == 3) if (clipCount == 0) {
				drawLine(view, vertexA, vertexB, color);
				drawLine(view, vertexA, vertexC, color);
				drawLine(view, vertexB, vertexC, color);
			} else if (clipCount == 1) {
				// The segment between the two clipped points lies on the near plane and is not
				// drawn; only edges of the original triangle appear.
				drawLine(view, insideVertexB, insideVertexA, color);
				drawLine(view, insideVertexB, clippedVertexB, color);
				drawLine(view, insideVertexA, clippedVertexA, color);
			} else {
				// Two edges run from the front vertex to the plane, and the cut along the plane is
				// again left out.
				drawLine(view, outsideVertex, clippedVertexB, color);
				drawLine(view, outsideVertex, clippedVertexA, color);
			}
		}
	}

	/**
	 * Draws an already-projected orthographic triangle into the view array. The buffer array that
	 * rasterize receives is not passed here.
	 */
	private void drawSubTriangle(int[] view, int axL, int ayL, int bxL, int byL, int cxL, int cyL, int shadeMode) {
		// Modes 0 and 1 both become flat-lit here, with each channel scaled by -intensity and
		// clamped to 0 to 255, since this path has no per-vertex or texture variant.
		if (shadeMode == 0 || shadeMode == 1) {
			int red = color >> 16 & 0xff;
			int green = color >> 8 & 0xff;
			int blue = color & 0xff;
			int shade = (int) (red * -intensity);
			if (shade > 255) shade = 255;
			if (shade < 0) shade = 0;
			red = shade;
			shade = (int) (green * -intensity);
			if (shade > 255) shade = 255;
			if (shade < 0) shade = 0;
			green = shade;
			shade = (int) (blue * -intensity);
			if (shade > 255) shade = 255;
			if (shade < 0) shade = 0;
			blue = shade;
			this.fillFlatTriangle(view, axL, ayL, bxL, byL, cxL, cyL, red << 16 | green << 8 | blue);
		} else if (shadeMode == 2) {
			// Mode 2 fills with the unlit triangle colour.
			this.fillFlatTriangle(view, axL, ayL, bxL, byL, cxL, cyL, color);
		} else if (shadeMode == 3) {
			// Mode 3 draws the three edges as integer lines; any other mode draws nothing.
			this.drawLineInt(view, axL, ayL, bxL, byL, color);
			this.drawLineInt(view, axL, ayL, cxL, cyL, color);
			this.drawLineInt(view, bxL, byL, cxL, cyL, color);
		}
	}

}
