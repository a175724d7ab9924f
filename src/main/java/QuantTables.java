/**
* This class encapsulates the quantization tables.
* The quantization tables are used to suppress visual
* artifacts of the DCT quantization.
*/
final class QuantTables {

	/** Default block size (8x8). */
	public int blockSize = 8;
	/** Quantization table for luminance and chrominance. */
	public Object[] tables = new Object[2];
	/** Scale Quantization table for luminance and chrominance. */
	public Object[] scaleTables = new Object[2];
	/** Quantization table for luminance. */
	private int luminanceQuant[] = new int[blockSize*blockSize];
	/** Scale Quantization table for luminance. */
	private double luminanceDivisors[] = new double[blockSize*blockSize];
	/** Quantization table for chrominance. */
	private int chromaQuant[] = new int[blockSize*blockSize];
	/** Scale Quantization table for chrominance. */
	private double chromaDivisors[] = new double[blockSize*blockSize];


	

	/** Create a quantization table for the given quality setting.
	*/
	public QuantTables(Settings settings, int quality) {
		// Builds both tables once, at construction; setQuality is the only place they are filled.
		setQuality(quality);
	}

	private void setQuality(int quality) {
		// Per-row and per-column factors that setQuality multiplies into every divisor; index 0 is
		// 1.0, so the first row and column are scaled only by the quantizer and the factor 8.
		double aanscalefactor[] = { 1.0, 1.387039845, 1.306562965, 1.175875602,
		 1.0, 0.785694958, 0.541196100, 0.275899379 };
		// Quality is clamped to 1..100 first, so 0 or a negative value behaves like 1 and 150
		// behaves like 100.
		int q = quality;
		if (q <= 0) q = 1;
		if (q > 100) q = 100;

		// Maps quality to a percentage applied to the base tables: 25 gives 200 (twice as coarse),
		// 50 gives 100 (base table unchanged), 100 gives 0.
		if (q < 50) q = 5000 / q;
		else q = 200 - (q << 1);

		// scale divisors of luminance
		luminanceQuant[0] = 16;
		luminanceQuant[1] = 11;
		luminanceQuant[2] = 10;
		luminanceQuant[3] = 16;
		luminanceQuant[4] = 24;
		luminanceQuant[5] = 40;
		luminanceQuant[6] = 51;
		luminanceQuant[7] = 61;
		luminanceQuant[8] = 12;
		luminanceQuant[9] = 12;
		luminanceQuant[10] = 14;
		luminanceQuant[11] = 19;
		luminanceQuant[12] = 26;
		luminanceQuant[13] = 58;
		luminanceQuant[14] = 60;
		luminanceQuant[15] = 55;
		luminanceQuant[16] = 14;
		luminanceQuant[17] = 13;
		luminanceQuant[18] = 16;
		luminanceQuant[19] = 24;
		luminanceQuant[20] = 40;
		luminanceQuant[21] = 57;
		luminanceQuant[22] = 69;
		luminanceQuant[23] = 56;
		luminanceQuant[24] = 14;
		luminanceQuant[25] = 17;
		luminanceQuant[26] = 22;
		luminanceQuant[27] = 29;
		luminanceQuant[28] = 51;
		luminanceQuant[29] = 87;
		luminanceQuant[30] = 80;
		luminanceQuant[31] = 62;
		luminanceQuant[32] = 18;
		luminanceQuant[33] = 22;
		luminanceQuant[34] = 37;
		luminanceQuant[35] = 56;
		luminanceQuant[36] = 68;
		luminanceQuant[37] = 109;
		luminanceQuant[38] = 103;
		luminanceQuant[39] = 77;
		luminanceQuant[40] = 24;
		luminanceQuant[41] = 35;
		luminanceQuant[42] = 55;
		luminanceQuant[43] = 64;
		luminanceQuant[44] = 81;
		luminanceQuant[45] = 104;
		luminanceQuant[46] = 113;
		luminanceQuant[47] = 92;
		luminanceQuant[48] = 49;
		luminanceQuant[49] = 64;
		luminanceQuant[50] = 78;
		luminanceQuant[51] = 87;
		luminanceQuant[52] = 103;
		luminanceQuant[53] = 121;
		luminanceQuant[54] = 120;
		luminanceQuant[55] = 101;
		luminanceQuant[56] = 72;
		luminanceQuant[57] = 92;
		luminanceQuant[58] = 95;
		luminanceQuant[59] = 98;
		luminanceQuant[60] = 112;
		luminanceQuant[61] = 100;
		luminanceQuant[62] = 103;
		luminanceQuant[63] = 99;
		
		// Scales each entry by q percent, rounding to nearest via +50, then clamps to 1..255 so no
		// divisor is zero and every entry fits a byte; e.g. 16 at quality 25 gives (3200+50)/100 =
		// 32, at quality 100 gives 0 and is raised to 1.
		for (int i = 0; i < (8*8); i++) {
			int temp = ((luminanceQuant[i]*q) + 50) / 100;
			if (temp <= 0) temp = 1;
			if (temp > 255) temp = 255;
			luminanceQuant[i] = temp;
		}
		// k runs row-major, so entry k = 8*i + j pairs row factor i with column factor j; at
		// quality 50 entry 0 becomes 1/(16*1*1*8) = 1/128.
		int k = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				luminanceDivisors[k] = (1.0 / (luminanceQuant[k]*aanscalefactor[i]*aanscalefactor[j]*8.0));
				k++;
			}
		}


		// scale divisors of chrominance
		chromaQuant[0] = 17;
		chromaQuant[1] = 18;
		chromaQuant[2] = 24;
		chromaQuant[3] = 47;
		chromaQuant[4] = 99;
		chromaQuant[5] = 99;
		chromaQuant[6] = 99;
		chromaQuant[7] = 99;
		chromaQuant[8] = 18;
		chromaQuant[9] = 21;
		chromaQuant[10] = 26;
		chromaQuant[11] = 66;
		chromaQuant[12] = 99;
		chromaQuant[13] = 99;
		chromaQuant[14] = 99;
		chromaQuant[15] = 99;
		chromaQuant[16] = 24;
		chromaQuant[17] = 26;
		chromaQuant[18] = 56;
		chromaQuant[19] = 99;
		chromaQuant[20] = 99;
		chromaQuant[21] = 99;
		chromaQuant[22] = 99;
		chromaQuant[23] = 99;
		chromaQuant[24] = 47;
		chromaQuant[25] = 66;
		chromaQuant[26] = 99;
		chromaQuant[27] = 99;
		chromaQuant[28] = 99;
		chromaQuant[29] = 99;
		chromaQuant[30] = 99;
		chromaQuant[31] = 99;
		chromaQuant[32] = 99;
		chromaQuant[33] = 99;
		chromaQuant[34] = 99;
		chromaQuant[35] = 99;
		chromaQuant[36] = 99;
		chromaQuant[37] = 99;
		chromaQuant[38] = 99;
		chromaQuant[39] = 99;
		chromaQuant[40] = 99;
		chromaQuant[41] = 99;
		chromaQuant[42] = 99;
		chromaQuant[43] = 99;
		chromaQuant[44] = 99;
		chromaQuant[45] = 99;
		chromaQuant[46] = 99;
		chromaQuant[47] = 99;
		chromaQuant[48] = 99;
		chromaQuant[49] = 99;
		chromaQuant[50] = 99;
		chromaQuant[51] = 99;
		chromaQuant[52] = 99;
		chromaQuant[53] = 99;
		chromaQuant[54] = 99;
		chromaQuant[55] = 99;
		chromaQuant[56] = 99;
		chromaQuant[57] = 99;
		chromaQuant[58] = 99;
		chromaQuant[59] = 99;
		chromaQuant[60] = 99;
		chromaQuant[61] = 99;
		chromaQuant[62] = 99;
		chromaQuant[63] = 99;
		
		// Same rounding and clamping as for luminance, so the upper clamp also yields 255.
		for (int i = 0; i < (8*8); i++) {
			int temp = ((chromaQuant[i]*q) + 50) / 100;
			if (temp <= 0) temp = 1;
			if (temp >= 255) temp = 255;
			chromaQuant[i] = temp;
		}
		k = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				chromaDivisors[k] = (1.0 / (chromaQuant[k]*aanscalefactor[i]*aanscalefactor[j]*8.0));
				k++;
			}
		}

		// Slot 0 holds luminance and slot 1 chrominance; the slots hold the field arrays
		// themselves, which readers must cast back to int[] or double[].
		tables[0] = luminanceQuant;
		scaleTables[0] = luminanceDivisors;
		tables[1] = chromaQuant;
		scaleTables[1] = chromaDivisors;
	}
}
