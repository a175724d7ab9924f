/*
 * Everything happens in the constructor. JpegEncoder supplies the sample planes, sizes and
 * per-component ids, and QuantTables supplies the quantization and scale tables. The constructor
 * builds the zigzag order and the Huffman codes, then buffers the headers and the entropy-coded
 * scan in out through word, bits and code. Nothing reaches the given stream until the single write
 * at the end.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JFIF JPEG writer: the constructor encodes the image at the given
 * quality (see QuantTables) and writes the whole file to the stream.
 */
final class Settings {
	/** DHT data of the standard Huffman tables (JPEG Annex K.3): DC 0, AC 0, DC 1, AC 1. */
	private static final byte[] HUFFMAN = hex("00" + "00010501010101010100000000000000" + "000102030405060708090A0B"
			+ "10" + "0002010303020403050504040000017D"
			+ "01020300041105122131410613516107227114328191A1082342B1C11552D1F0"
			+ "2433627282090A161718191A25262728292A3435363738393A434445464748494A"
			+ "535455565758595A636465666768696A737475767778797A838485868788898A"
			+ "92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7"
			+ "C8C9CAD2D3D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1F2F3F4F5F6F7F8F9FA"
			+ "01" + "00030101010101010101010000000000" + "000102030405060708090A0B"
			+ "11" + "00020102040403040705040400010277"
			+ "000102031104052131061241510761711322328108144291A1B1C109233352F0"
			+ "156272D10A162434E125F11718191A262728292A35363738393A434445464748"
			+ "494A535455565758595A636465666768696A737475767778797A82838485868788"
			+ "898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5"
			+ "C6C7C8C9CAD2D3D4D5D6D7D8D9DAE2E3E4E5E6E7E8E9EAF2F3F4F5F6F7F8F9FA");

	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/** Huffman code per table (DC 0, DC 1, AC 0, AC 1) and symbol: length << 16 | code. */
	private int[][] huffman = new int[4][256];
	/**
	 * Only the low bitCount bits of bitBuffer are still unwritten, and bitCount stays below 8
	 * between calls.
	 */
	private int bitBuffer;
	private int bitCount;

	public Settings(Image image, int quality, OutputStream output) throws IOException {
		JpegEncoder encoder = new JpegEncoder(this, image);
		QuantTables quant = new QuantTables(this, quality);
		int n = 0;
		int[] zigzag = new int[64];
		// Walks the 15 anti-diagonals of the 8x8 block, rows rising on odd diagonals and falling
		// on even ones, and drops cells outside the block; diagonal 2 gives indexes 16, 9 and 2.
		for (int s = 0; s < 15; s++) {
			for (int t = 0; t <= s; t++) {
				int row = (s & 1) != 0 ? t : s - t;
				if (row < 8 && s - row < 8) zigzag[n++] = row * 8 + s - row;
			}
		}
		for (int p = 0; p < HUFFMAN.length;) {
			// Each table in HUFFMAN is one class/id byte, then 16 code counts per length, then its
			// symbols, so v starts 17 bytes in and ends at the next table.
			int table = (HUFFMAN[p] >> 4) * 2 + (HUFFMAN[p] & 15), v = p + 17, code = 0;
			for (int len = 1; len <= 16; len++, code <<= 1) {
				for (int c = HUFFMAN[p + len]; c > 0; c--, code++) {
					huffman[table][HUFFMAN[v++] & 255] = len << 16 | code;
				}
			}
			p = v;
		}

		int count = encoder.componentCount;
		out.write(hex("FFD8FFE000104A46494600010100000100010000FFDB0084"));
		for (int i = 0; i < 2; i++) {
			int[] table = (int[]) quant.tables[i];
			out.write(i);
			// Each table goes out as its id byte and 64 entries in zigzag order, 2 * 65 = 130
			// bytes.
			for (n = 0; n < 64; n++) out.write(table[zigzag[n]]);
		}
		word(0xFFC0);
		// The segment length counts 2 for itself, 6 for precision, height, width and count, and 3
		// per component, so three components give 17.
		word(8 + 3 * count);
		out.write(8);
		word(encoder.height);
		word(encoder.width);
		out.write(count);
		for (int c = 0; c < count; c++) {
			out.write(encoder.componentIds[c]);
			out.write(encoder.horizontalSampling[c] << 4 | encoder.verticalSampling[c]);
			out.write(encoder.quantTableIds[c]);
		}
		word(0xFFC4);
		word(2 + HUFFMAN.length);
		out.write(HUFFMAN);
		word(0xFFDA);
		// The scan header length counts 2 for itself, 1 for the count, 2 per component and 3 for
		// the spectral and approximation bytes.
		word(6 + 2 * count);
		out.write(count);
		for (int c = 0; c < count; c++) {
			out.write(encoder.componentIds[c]);
			out.write(encoder.dcTableIds[c] << 4 | encoder.acTableIds[c]);
		}
		out.write(encoder.spectralStart);
		out.write(encoder.spectralEnd);
		out.write(encoder.successiveHigh << 4 | encoder.successiveLow);

		// interleaved MCUs of one 8x8 block per component; edge pixels fill the padding
		float[] block = new float[64];
		int[] lastDc = new int[count];
		for (int by = 0; by < encoder.blockHeights[0]; by++) {
			for (int bx = 0; bx < encoder.blockWidths[0]; bx++) {
				for (int c = 0; c < count; c++) {
					float[][] plane = (float[][]) encoder.planes[c];
					for (int i = 0; i < 64; i++) {
						// Subtracting 128 centres the samples around zero before the transform.
						block[i] = plane[Math.min(by * 8 + (i >> 3), encoder.height - 1)]
								[Math.min(bx * 8 + (i & 7), encoder.width - 1)] - 128;
					}
					// A row pass with stride 1 runs first, then a column pass with stride 8, both
					// in place.
					for (int i = 0; i < 8; i++) fdct(block, i * 8, 1);
					for (int i = 0; i < 8; i++) fdct(block, i, 8);
					double[] divisors = (double[]) quant.scaleTables[encoder.quantTableIds[c]];
					int ac = 2 + encoder.acTableIds[c], run = 0;
					for (n = 0; n < 64; n++) {
						// Coefficients are multiplied by the scale table, not divided, and rounded
						// half away from zero, so -2.5 becomes -3.
						double v = block[zigzag[n]] * divisors[zigzag[n]];
						int q = (int) (v < 0 ? v - 0.5 : v + 0.5);
						if (n == 0) {
							// DC is coded as the difference from the same component's previous
							// block, and lastDc starts at 0.
							code(encoder.dcTableIds[c], q - lastDc[c], 0);
							lastDc[c] = q;
						} else if (q == 0) {
							run++;
						} else {
							// Each 16 zeros of a run longer than 15 emit the 0xF0 symbol: 20 zeros
							// before a value give one 0xF0 and then run 4.
							for (; run > 15; run -= 16) bits(huffman[ac][0xF0]);
							code(ac, q, run);
							run = 0;
						}
					}
					// Trailing zeros end the block with symbol 0; a block whose last coefficient
					// is nonzero gets none.
					if (run > 0) bits(huffman[ac][0]);
				}
			}
		}
		// Seven 1 bits complete any partial byte; ones beyond the byte boundary stay in bitBuffer
		// and are never written.
		bits(7 << 16 | 0x7F);
		word(0xFFD9);
		output.write(out.toByteArray());
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private void word(int v) {
		out.write(v >> 8);
		out.write(v);
	}

	/** Writes length << 16 | code to the scan, stuffing a zero after each 0xFF byte. */
	private void bits(int lengthCode) {
		int len = lengthCode >>> 16;
		// Older bits shift out of the int without harm, since at most 7 are pending and Huffman
		// lengths are at most 16.
		bitBuffer = bitBuffer << len | lengthCode & 0xFFFF;
		for (bitCount += len; bitCount >= 8;) {
			int b = bitBuffer >> (bitCount -= 8) & 255;
			out.write(b);
			if (b == 255) out.write(0);
		}
	}

	/** Huffman code of (run, size of value) from the table, then the value's bits. */
	private void code(int table, int value, int run) {
		int size = 0;
		// size is the bit count of |value|: 5 gives 3, and 0 gives 0, after which only the Huffman
		// symbol is written.
		for (int a = value < 0 ? -value : value; a > 0; a >>= 1) size++;
		bits(huffman[table][run << 4 | size]);
		// Negative values are sent as value - 1 masked to size bits: -3 has size 2 and becomes -4
		// & 3 = 00, while 3 stays 11.
		if (size > 0) bits(size << 16 | (value < 0 ? value - 1 : value) & ((1 << size) - 1));
	}

	/** One 8-point AAN forward DCT pass, unscaled (QuantTables' divisors hold the scale). */
	private static void fdct(float[] d, int o, int s) {
		float t0 = d[o] + d[o + 7 * s], t7 = d[o] - d[o + 7 * s];
		float t1 = d[o + s] + d[o + 6 * s], t6 = d[o + s] - d[o + 6 * s];
		float t2 = d[o + 2 * s] + d[o + 5 * s], t5 = d[o + 2 * s] - d[o + 5 * s];
		float t3 = d[o + 3 * s] + d[o + 4 * s], t4 = d[o + 3 * s] - d[o + 4 * s];
		float e0 = t0 + t3, e3 = t0 - t3, e1 = t1 + t2, z1 = (t1 - t2 + e3) * 0.707106781f;
		d[o] = e0 + e1;
		d[o + 4 * s] = e0 - e1;
		d[o + 2 * s] = e3 + z1;
		d[o + 6 * s] = e3 - z1;
		e0 = t4 + t5;
		e1 = t5 + t6;
		e3 = t6 + t7;
		float z5 = (e0 - e3) * 0.382683433f, z2 = 0.541196100f * e0 + z5, z4 = 1.306562965f * e3 + z5;
		float z3 = e1 * 0.707106781f, z11 = t7 + z3, z13 = t7 - z3;
		d[o + 5 * s] = z13 + z2;
		d[o + 3 * s] = z13 - z2;
		d[o + s] = z11 + z4;
		d[o + 7 * s] = z11 - z4;
	}
}
