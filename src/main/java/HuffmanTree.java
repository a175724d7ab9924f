/** The fixed Huffman codes of deflate (RFC 1951, 3.2.6), written through the stream's bit buffer. */
final class HuffmanTree {

    final void symbol(ZStream z, int s) {
        if (s < 144) {
            this.put(z, 0x30 + s, 8);
        } else if (s < 256) {
            this.put(z, 0x190 + s - 144, 9);
        } else if (s < 280) {
            this.put(z, s - 256, 7);
        } else {
            this.put(z, 0xC0 + s - 280, 8);
        }
    }

    final void match(ZStream z, int length, int distance) {
        // Length 258 has code 285 with no extra bits, outside the formula in code.
        if (length == 258) {
            this.symbol(z, 285);
        } else {
            this.code(z, length - 3, 2);
        }
        this.code(z, distance - 1, 1);
    }

    // length (shift 2) or distance (shift 1) code of v, then its extra bits
    private void code(ZStream z, int v, int shift) {
        int e = 0;
        int s = v;
        if (v >= 1 << shift) {
            while (v >> e + shift + 1 != 0) {
                e++;
            }
            // For distance 5, v = 4 gives e = 1 and s = 4: distance code 4 with one extra bit, 0.
            s = (e + 1 << shift) + (v >> e & (1 << shift) - 1);
        }
        if (shift == 2) {
            this.symbol(z, 257 + s);
        } else {
            this.put(z, s, 5);
        }
        z.deflater.bits(z, v & (1 << e) - 1, e);
    }

    // Huffman codes go out most significant bit first
    private void put(ZStream z, int code, int length) {
        // bits writes least significant bit first, so the code is reversed here.
        int r = 0;
        for (int i = 0; i < length; i++) {
            r = r << 1 | code >> i & 1;
        }
        z.deflater.bits(z, r, length);
    }
}
