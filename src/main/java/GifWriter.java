/*
 * Encodes MIDP Image frames into a GIF89a byte stream. start takes the stream and marks the next
 * frame as the first. Each addFrame reads the pixels, cuts a palette of at most 256 colours by
 * splitting colour boxes, writes the frame headers, then LZW codes each pixel as its nearest
 * palette index. The first frame's palette becomes the global colour table, and later frames carry
 * a local one. finish writes the trailer and drops the stream; the palette arrays and the bit
 * buffer are reused across frames.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/** Writes Image frames as a GIF89a stream: up to 256 colours per frame, LZW coded. */
final class GifWriter {
   private OutputStream out;
   private boolean first;
   /** Frame delay in 1/100 s. */
   private int delay;
   /** Palette and the colour boxes it is cut from. */
   private final int[] pal = new int[ 256], lo = new int[ 256], hi = new int[ 256], score = new int[ 256], shift = new int[ 256], pivot = new int[ 256];
   private int colours;
   /** LZW bit buffer and the current data sub-block. */
   private int acc, bits, count;
   private final byte[] block = new byte[ 255];

   public void start( OutputStream os) {
      out = os;
      first = true;
   }

   /** Delay between frames in milliseconds. */
   public void setDelay( int ms) {
      // Centiseconds by integer division: 250 ms gives 25, and anything under 10 ms gives 0.
      delay = ms / 10;
   }

   public boolean addFrame( Image img) {
      if (img == null) {
         return false;
      }
      try {
         int w = img.getWidth(), h = img.getHeight(), d = 1;
         int[] px = new int[ w * h];
         img.getRGB( px, 0, w, 0, 0, w, h);
         quantize( px);
         px = null;
         // Smallest table bit count for the colours, at least 1: 2 colours give 1, 3 or 4 give 2,
         // and 256 give 8.
         while (1 << d < colours) {
            d++;
         }
         if (first) {
            out.write( "GIF89a".getBytes());
            writeShort( w);
            writeShort( h);
            // Global table flag, colour resolution 7 and table size d-1, so the table has 2^d
            // entries; then background index 0 and aspect 0.
            out.write( 0xF0 | d - 1);
            out.write( 0);
            out.write( 0);
            writePalette( d);
         }
         out.write( 0x21);
         out.write( 0xF9);
         out.write( 4);
         out.write( 0);
         writeShort( delay);
         out.write( 0);
         out.write( 0);
         out.write( 0x2C);
         writeShort( 0);
         writeShort( 0);
         writeShort( w);
         writeShort( h);
         if (first) {
            out.write( 0);
         } else {
            out.write( 0x80 | d - 1);
            writePalette( d);
         }
         first = false;
         // GIF needs a minimum code size of at least 2, so a 2-colour frame still codes with clear
         // 4 and end 5.
         d = Math.max( 2, d);
         out.write( d);
         encode( img, w, h, d);
         return true;
      } catch ( IOException e) {
         return false;
      }
   }

   public void finish() {
      try {
         out.write( 0x3B);
         out.flush();
      } catch ( IOException e) {
      }
      out = null;
   }

   private void writeShort( int v) throws IOException {
      out.write( v & 255);
      out.write( v >> 8 & 255);
   }

   private void writePalette( int d) throws IOException {
      for (int i = 0; i < 1 << d; i++) {
         // Padded with black to 2^d entries; write keeps only the low 8 bits, so each shift gives
         // one channel.
         int c = i < colours ? pal[ i] : 0;
         out.write( c >> 16);
         out.write( c >> 8);
         out.write( c);
      }
   }

   /** Cuts the colours of px into at most 256 boxes, splitting the box with the largest spread at its mean;
    * px is reordered. With 256 colours or fewer every box ends as one exact colour. */
   private void quantize( int[] px) {
      // Box 0 spans all pixels; lo[0] is never assigned, so it stays 0.
      hi[ 0] = px.length;
      measure( px, 0);
      for (colours = 1; colours < 256; colours++) {
         int b = 0;
         for (int i = 1; i < colours; i++) {
            if (score[ i] > score[ b]) {
               b = i;
            }
         }
         // A zero best score means every box holds a single colour.
         if (score[ b] == 0) {
            break;
         }
         int s = shift[ b], i = lo[ b], j = hi[ b];
         // Partitions the box on its widest channel, values below pivot to [lo, i) and the rest to
         // [i, hi). The pivot is the rounded-up mean of a channel whose max exceeds its min, so
         // both parts get pixels: values 10 and 13 give pivot 12.
         while (i < j) {
            if ((px[ i] >> s & 255) < pivot[ b]) {
               i++;
            } else {
               int t = px[ --j];
               px[ j] = px[ i];
               px[ i] = t;
            }
         }
         lo[ colours] = i;
         hi[ colours] = hi[ b];
         hi[ b] = i;
         measure( px, b);
         measure( px, colours);
      }
   }

   /** Sets the mean colour, widest channel, its mean and the split score of box b. */
   private void measure( int[] px, int b) {
      int n = hi[ b] - lo[ b], colour = 0, widest = 0;
      // Shifts 16, 8 and 0 are red, green and blue; the strict > keeps the earlier channel on
      // ties.
      for (int s = 16; s >= 0; s -= 8) {
         int min = 255, max = 0, sum = 0;
         for (int i = lo[ b]; i < hi[ b]; i++) {
            int v = px[ i] >> s & 255;
            min = Math.min( min, v);
            max = Math.max( max, v);
            sum += v;
         }
         colour = colour << 8 | (sum + n / 2) / n;
         if (max - min > widest) {
            widest = max - min;
            shift[ b] = s;
            pivot[ b] = (sum + n - 1) / n;
         }
      }
      pal[ b] = colour;
      // Spread times pixel count, so wide and crowded boxes are split first.
      score[ b] = widest * n;
   }

   private int nearest( int rgb) {
      int best = 0, dist = Integer.MAX_VALUE;
      for (int i = 0; i < colours; i++) {
         int r = (pal[ i] >> 16 & 255) - (rgb >> 16 & 255), g = (pal[ i] >> 8 & 255) - (rgb >> 8 & 255), b = (pal[ i] & 255) - (rgb & 255);
         if (r * r + g * g + b * b < dist) {
            dist = r * r + g * g + b * b;
            best = i;
         }
      }
      return best;
   }

   /** LZW codes the image's palette indices row by row in sub-blocks, a clear code when the table is full. */
   private void encode( Image img, int w, int h, int min) throws IOException {
      int clear = 1 << min, next = clear + 2, size = min + 1, prefix = -1;
      // keys and codes form an 8192-slot open-addressed table from (prefix, index) to code; seen
      // and index cache the palette index of recent colours, so nearest runs once per cached
      // colour.
      int[] row = new int[ w], keys = new int[ 8192], codes = new int[ 8192], seen = new int[ 4096], index = new int[ 4096];
      emit( clear, size);
      for (int y = 0; y < h; y++) {
         img.getRGB( row, 0, w, 0, y, w, 1);
         for (int x = 0; x < w; x++) {
            // Forcing alpha to FF keeps a real colour from matching an unused seen slot, which
            // holds 0.
            int rgb = row[ x] | 0xFF000000, i = (rgb ^ rgb >>> 12) & 4095;
            if (seen[ i] != rgb) {
               seen[ i] = rgb;
               index[ i] = nearest( rgb);
            }
            int c = index[ i];
            if (prefix < 0) {
               prefix = c;
               continue;
            }
            // key 0 marks an empty slot
            int key = (prefix << 8 | c) + 1;
            // Linear probing; with fewer than 4096 entries in 8192 slots, a probe always ends.
            for (i = (c << 4 ^ prefix) & 8191; keys[ i] != 0 && keys[ i] != key; i = i + 1 & 8191) {
            }
            if (keys[ i] == key) {
               prefix = codes[ i];
               continue;
            }
            emit( prefix, size);
            if (next < 4096) {
               // At size 3, adding code 8 raises the width to 4.
               if (next == 1 << size) {
                  size++;
               }
               keys[ i] = key;
               codes[ i] = next++;
            } else {
               // With all 4096 codes used, a clear code resets the table and the width.
               emit( clear, size);
               keys = new int[ 8192];
               next = clear + 2;
               size = min + 1;
            }
            prefix = c;
         }
      }
      // Ends with the last prefix, the end code clear + 1, the partial byte and sub-block, and a
      // zero-length terminator; the bit state is reset for the next frame.
      emit( prefix, size);
      if (next < 4096 && next == 1 << size) {
         size++;
      }
      emit( clear + 1, size);
      if (bits > 0) {
         put( acc);
      }
      if (count > 0) {
         out.write( count);
         out.write( block, 0, count);
      }
      out.write( 0);
      acc = bits = count = 0;
   }

   private void emit( int code, int size) throws IOException {
      acc |= code << bits;
      for (bits += size; bits >= 8; bits -= 8) {
         put( acc);
         acc >>>= 8;
      }
   }

   private void put( int b) throws IOException {
      block[ count++] = (byte) b;
      if (count == 255) {
         out.write( 255);
         out.write( block);
         count = 0;
      }
   }
}
