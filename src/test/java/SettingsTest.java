/*
 * Writes an image through the Settings constructor at a given quality, decodes it with ImageIO,
 * and checks its size and the colour at the centre of each quadrant. roundTrip fills the quadrants
 * with the four COLORS. assertQuadrants compares each 8-bit channel of the samples within a
 * tolerance. Quality 150 is held to the same tolerance as 100, and quality 0 to 40.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SettingsTest {
	static final int[] COLORS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };

	/** Four solid quadrants, written at the quality and decoded with ImageIO. */
	static BufferedImage roundTrip(int w, int h, int quality) throws Exception {
		Midp.device();
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		for (int q = 0; q < 4; q++) {
			g.setColor(COLORS[q]);
			// q % 2 picks the column and q / 2 the row. A width of w - w / 2 covers odd sizes. For
			// example, with w = 13 the left fill spans 0..6 and the right spans 6..12, so the
			// later fill takes the shared column.
			g.fillRect(q % 2 * (w / 2), q / 2 * (h / 2), w - w / 2, h - h / 2);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Settings(img, quality, out);
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(w, decoded.getWidth());
		assertEquals(h, decoded.getHeight());
		return decoded;
	}

	static void assertQuadrants(BufferedImage img, int tolerance) {
		int w = img.getWidth(), h = img.getHeight();
		for (int q = 0; q < 4; q++) {
			// Samples the quarter point of each quadrant. For 13x9, quadrant 1 is read at (9, 2).
			int rgb = img.getRGB(q % 2 * (w / 2) + w / 4, q / 2 * (h / 2) + h / 4);
			for (int shift = 0; shift < 24; shift += 8) {
				int diff = (rgb >> shift & 255) - (COLORS[q] >> shift & 255);
				assertTrue("quadrant " + q + ": " + Integer.toHexString(rgb), Math.abs(diff) <= tolerance);
			}
		}
	}

	@Test
	public void quadrantsKeepTheirColours() throws Exception {
		assertQuadrants(roundTrip(32, 24, 100), 6);
	}

	@Test
	public void sizeNotMultipleOfEight() throws Exception {
		assertQuadrants(roundTrip(13, 9, 100), 6);
	}

	@Test
	public void qualityOutOfRange() throws Exception {
		assertQuadrants(roundTrip(32, 24, 150), 6);
		assertQuadrants(roundTrip(32, 24, 0), 40);
	}
}
