/*
 * Checks that JpegWriter produces GIF89a files that ImageIO decodes back to the source pixels.
 * roundTrip writes one frame, checks the signature, trailer and size, and compares every channel
 * within a tolerance. The tests cover exact small palettes, a gradient, a single colour and the
 * frame delay, each calling Midp.device before creating images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GifWriterTest {
   /** Writes img as the program does, decodes it and checks every pixel within tolerance; returns the decoded colours. */
   private static Set<Integer> roundTrip( Image img, int tolerance) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // start takes the frame rate; as frameRateSetsTheFrameDelay shows, 4 gives a 25 hundredths
      // delay, so 100 gives 1.
      JpegWriter.start( 100);
      assertEquals( 1, JpegWriter.addFrame( img));
      assertEquals( 1, JpegWriter.finish( out));
      byte[] gif = out.toByteArray();
      assertEquals( "GIF89a", new String( gif, 0, 6, "US-ASCII"));
      // The trailer byte 0x3B must end the file.
      assertEquals( ';', gif[ gif.length - 1]);
      BufferedImage back = ImageIO.read( new ByteArrayInputStream( gif));
      int w = img.getWidth(), h = img.getHeight();
      assertEquals( w, back.getWidth());
      assertEquals( h, back.getHeight());
      int[] px = new int[ w * h];
      img.getRGB( px, 0, w, 0, 0, w, h);
      Set<Integer> colours = new HashSet<Integer>();
      for (int i = 0; i < px.length; i++) {
         int a = px[ i], b = back.getRGB( i % w, i / w);
         colours.add( b & 0xFFFFFF);
         for (int s = 0; s < 24; s += 8) {
            // Blue, green and red must each be within tolerance; alpha, in bits 24 and up, is not
            // compared.
            assertTrue( "pixel " + i, Math.abs( (a >> s & 255) - (b >> s & 255)) <= tolerance);
         }
      }
      return colours;
   }

   @Test
   public void colourBlocksExact() throws Exception {
      Midp.device();
      Image img = Image.createImage( 37, 23);
      Graphics g = img.getGraphics();
      int[] rgb = { 0xFF0000, 0x00FF00, 0x0000FF, 0x123456, 0xFFFFFF };
      Set<Integer> expected = new HashSet<Integer>();
      for (int i = 0; i < rgb.length; i++) {
         g.setColor( rgb[ i]);
         // Each rectangle starts 8 right and 3 down from the last and is drawn over it, so all
         // five colours stay visible and the first covers the whole image, leaving no background.
         g.fillRect( i * 8, i * 3, 37, 23);
         expected.add( rgb[ i]);
      }
      assertEquals( expected, roundTrip( img, 0));
   }

   @Test
   public void gradientWithinTolerance() throws Exception {
      Midp.device();
      int w = 240, h = 160;
      int[] argb = new int[ w * h];
      for (int i = 0; i < argb.length; i++) {
         int x = i % w, y = i / w;
         // Channels rise along x, y and the diagonal; pixel (120, 80) is 127 in each.
         argb[ i] = 0xFF000000 | x * 255 / w << 16 | y * 255 / h << 8 | (x + y) * 255 / (w + h);
      }
      // Tolerance 24 allows for colours lost to the palette.
      roundTrip( Image.createRGBImage( argb, w, h, false), 24);
   }

   @Test
   public void frameRateSetsTheFrameDelay() throws Exception {
      Midp.device();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      JpegWriter.start( 4);
      JpegWriter.addFrame( Image.createImage( 2, 2));
      JpegWriter.finish( out);
      byte[] gif = out.toByteArray();
      // 13 bytes of header and screen descriptor come first, then a palette of 2 << N three-byte
      // colours, N being the low 3 bits of byte 10; N = 1 gives 12 bytes and the extension at 25.
      int gce = 13 + 3 * (2 << (gif[ 10] & 7)); // after the header and the global palette
      // 0x21 opens the graphic control extension, whose delay sits little-endian at offsets 4 and
      // 5.
      assertEquals( 0x21, gif[ gce]);
      assertEquals( 25, gif[ gce + 4] & 255 | (gif[ gce + 5] & 255) << 8); // 1/4 s in 1/100 s
   }

   @Test
   public void oneColour() throws Exception {
      Midp.device();
      int[] argb = new int[ 5 * 3];
      for (int i = 0; i < argb.length; i++) {
         argb[ i] = 0xFF336699;
      }
      assertEquals( 1, roundTrip( Image.createRGBImage( argb, 5, 3, false), 0).size());
   }
}
