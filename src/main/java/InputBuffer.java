/**
 * Deflate state of a ZStream: all the input is in z.input, consumed from z.inputPos;
 * one fixed-Huffman block with greedy LZ77 matches, bytes collected in pendingBuffer.
 */
final class InputBuffer {
    /**
     * Output bytes wait from pendingOffset for pendingCount until z.flushPending takes them.
     */
    byte[] pendingBuffer = new byte[4096];
    int pendingOffset;
    int pendingCount;
    /**
     * Last position + 1 seen for each 3-byte hash; 0 means none.
     */
    private int[] head = new int[4096];
    /**
     * 0 before the header, 1 while coding, 2 once the trailer is out.
     */
    private int state;

    final int process(ZStream z, int flushMode) {
        byte[] w = z.input;
        int end = w.length;
        while (true) {
            // Eight bytes cover the most one step adds; if flushing leaves bytes, returns 0 so the
            // caller calls again.
            if (this.pendingOffset + this.pendingCount + 8 > this.pendingBuffer.length) {
                z.flushPending();
                if (this.pendingCount != 0) {
                    return 0;
                }
            }
            int p = z.inputPos;
            if (this.state == 0) {
                // zlib header 78 01, then BFINAL=1 BTYPE=01
                this.bits(z, 0x0178 | 3 << 16, 19);
                this.state = 1;
            } else if (p < end) {
                int best = 0;
                int c = -1;
                if (p + 2 < end) {
                    int h = hash(w, p);
                    // Stored as position + 1, so an empty slot gives c = -1; a hash clash can't
                    // give a false match, as the bytes are compared.
                    c = this.head[h] - 1;
                    this.head[h] = p + 1;
                    if (c >= 0 && p - c <= 32768) {
                        int max = Math.min(258, end - p);
                        while (best < max && w[c + best] == w[p + best]) {
                            best++;
                        }
                    }
                }
                if (best >= 3) {
                    z.fixedCodes.match(z, best, p - c);
                    // Hashes the skipped positions so later matches can find them.
                    for (int k = p + 1; k < p + best && k + 2 < end; k++) {
                        this.head[hash(w, k)] = k + 1;
                    }
                } else {
                    z.fixedCodes.symbol(z, w[p] & 255);
                    best = 1;
                }
                z.inputPos = p + best;
                z.totalIn = p + best;
            } else if (flushMode != 4 || this.state == 2) {
                z.flushPending();
                return this.state == 2 && this.pendingCount == 0 ? 1 : 0;
            } else {
                z.fixedCodes.symbol(z, 256);
                // End-of-block, padding to a byte (5 pending bits add 3), then the big-endian
                // Adler-32 of all the input.
                this.bits(z, 0, -z.bitCount & 7);
                int a = 1;
                int b = 0;
                for (int i = 0; i < end; i++) {
                    a = (a + (w[i] & 255)) % 65521;
                    b = (b + a) % 65521;
                }
                for (int s = 24; s >= 0; s -= 8) {
                    this.bits(z, (b << 16 | a) >>> s & 255, 8);
                }
                this.state = 2;
            }
        }
    }

    // appends n bits, least significant first, full bytes go to the pending buffer
    final void bits(ZStream z, int value, int n) {
        z.bitBuffer |= (long)value << z.bitCount;
        z.bitCount += n;
        while (z.bitCount >= 8) {
            this.pendingBuffer[this.pendingOffset + this.pendingCount++] = (byte)z.bitBuffer;
            z.bitBuffer >>>= 8;
            z.bitCount -= 8;
        }
    }

    private static int hash(byte[] w, int p) {
        // Multiplies the three bytes and keeps the top 12 bits, an index from 0 to 4095.
        return ((w[p] & 255) << 16 | (w[p + 1] & 255) << 8 | w[p + 2] & 255) * -1640531535 >>> 20;
    }
}
