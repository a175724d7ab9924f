/*
 * Checks PngEncoder.encode by decoding its bytes with ImageIO and comparing each pixel's RGB,
 * ignoring alpha, with the source image read through getRGB. Each test first calls Midp.device so
 * that Image and Graphics work without the MIDlet. The images are overlapping filled rectangles
 * with a diagonal line, a single pixel, and a 240x320 picture of mostly random colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PngEncoderTest {

    /** Encodes, decodes with ImageIO, and compares every pixel. */
    static void roundTrip(Image img) throws Exception {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(img)));
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                assertEquals("pixel " + x + "," + y, argb[y * w + x] & 0xFFFFFF, png.getRGB(x, y) & 0xFFFFFF);
    }

    @Test
    public void severalColours() throws Exception {
        Midp.device();
        Image img = Image.createImage(64, 48);
        Graphics g = img.getGraphics();
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x123456, 0xFFFFFF};
        for (int i = 0; i < colours.length; i++) {
            g.setColor(colours[i]);
            g.fillRect(i * 10, i * 7, 20, 15);
        }
        g.drawLine(0, 47, 63, 0);
        roundTrip(img);
    }

    @Test
    public void onePixel() throws Exception {
        Midp.device();
        roundTrip(Image.createRGBImage(new int[] {0xFF8040C0}, 1, 1, false));
    }

    @Test
    public void largerThanOneOutputBuffer() throws Exception {
        Midp.device();
        int[] argb = new int[240 * 320];
        Random r = new Random(1);
        for (int i = 0; i < argb.length; i++)
            argb[i] = 0xFF000000 | (i % 7 == 0 ? argb[Math.max(0, i - 3)] : r.nextInt());
        Image img = Image.createRGBImage(argb, 240, 320, false);
        // The encoded output must exceed 40960 bytes, ten times 4096.
        assertTrue(PngEncoder.encode(img).length > 4096 * 10);
        roundTrip(img);
    }
}
