/*
 * Encodes frames into an in-memory GIF through a shared static GifWriter, then writes the whole
 * result to a stream. Calls must run start, addFrame for each image, then finish; calling start
 * again replaces any encoding in progress.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

final class JpegWriter {
   private static ByteArrayOutputStream buffer = null;
   private static GifWriter writer = null;

   public static void start( int fps) {
      buffer = new ByteArrayOutputStream();
      writer = new GifWriter();
      writer.start( buffer);
      // The delay is 1000 / fps with integer division, e.g. 25 fps gives 40.
      writer.setDelay( 1000 / fps);
   }

   public static int addFrame( Image img) {
      if (!writer.addFrame( img)) {
         return -1;
      }
      return 1;
   }

   public static int finish( OutputStream os) {
      writer.finish();
      writer = null;
      
      
      try {
         os.write( buffer.toByteArray());
         os.flush();
         os.close();
         try {
            buffer.close();
         } catch ( Exception e) {
         }
         buffer = null;
         System.gc();
         return 1;
      } catch ( Exception e) {
         try {
            os.close();
            buffer.close();
         } catch ( Exception ee) {
         }
         buffer = null;
         System.gc();
      }
      return -1;
   }
}
