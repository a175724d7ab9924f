/*
 * Turns an LCDUI Image into a complete PNG byte array. encode copies the pixels into raw scanlines
 * and runs them through ZStream to build one IDAT payload. It then writes the signature and the
 * IHDR, IDAT and IEND chunks through chunk, which appends each chunk's CRC-32 computed by crc.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/** Writes an Image as an 8-bit RGB PNG, scanlines unfiltered, deflated by ZStream. */
final class PngEncoder {

    static byte[] encode(Image image) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        // Each row is one filter byte (0, none) plus three bytes per pixel, so a 2x1 image needs 1
        // * (1 + 3 * 2) = 7 bytes.
        byte[] raw = new byte[h * (1 + 3 * w)];
        int[] row = new int[w];
        int n = 0;
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            raw[n++] = 0;
            for (int x = 0; x < w; x++) {
                // The byte casts keep red, green and blue in turn and drop the alpha byte of each
                // ARGB value.
                raw[n++] = (byte)(row[x] >> 16);
                raw[n++] = (byte)(row[x] >> 8);
                raw[n++] = (byte)row[x];
            }
        }
        ZStream z = new ZStream();
        z.deflater = new InputBuffer();
        z.input = raw;
        z.outputBuffer = new byte[4096];
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        int r;
        do {
            // Each pass gets the whole 4096-byte buffer afresh, and only the outPos bytes it
            // filled are copied; the loop goes on while step returns 0.
            z.outPos = 0;
            z.availOut = z.outputBuffer.length;
            r = z.step(4);
            idat.write(z.outputBuffer, 0, z.outPos);
        } while (r == 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8 and colour type 2 (truecolour), then the compression, filter and interlace
        // methods, all 0.
        d.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes();
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        // The CRC covers the type and the data, starts from -1 and is inverted at the end.
        out.writeInt(~crc(crc(-1, t), data));
    }

    // CRC-32, polynomial 0xEDB88320
    private static int crc(int c, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            c ^= data[i] & 255;
            for (int k = 0; k < 8; k++) {
                // -(c & 1) is all ones only when the low bit was 1, so the polynomial is XORed in
                // just for those shifts.
                c = c >>> 1 ^ 0xEDB88320 & -(c & 1);
            }
        }
        return c;
    }
}
