/**
 * Carries the buffers, positions and running totals of one compression stream between calls. step
 * hands the stream and flush mode to the deflater field's process and returns its result, or -2
 * when no deflater is set. flushPending moves at most availOut bytes from the deflater's pending
 * buffer into outputBuffer, advancing both positions and totalOut; with 10 bytes pending and
 * availOut 4, it copies 4, leaving 6 pending at offset 4 and availOut 0. Once nothing is pending,
 * the offset rewinds to 0.
 */
public final class ZStream {
    byte[] input;
    int inputPos;
    int bitCount;
    long bitBuffer;
    byte[] outputBuffer;
    int outPos;
    int availOut;
    long totalOut;
    InputBuffer deflater;
    long totalIn;
    HuffmanTree fixedCodes = new HuffmanTree();

    ZStream() {
    }

    final int step( int flushMode) {
        if (this.deflater == null) {
            return -2;
        }
        return this.deflater.process( this, flushMode);
    }

    final void flushPending() {
        int bytes = this.deflater.pendingCount;
        if (bytes > this.availOut) {
            bytes = this.availOut;
        }
        if (bytes != 0) {
            // diagnostic output when the copy would run past either buffer
            if (this.deflater.pendingBuffer.length <= this.deflater.pendingOffset || this.outputBuffer.length <= this.outPos || this.deflater.pendingBuffer.length < this.deflater.pendingOffset + bytes || this.outputBuffer.length < this.outPos + bytes) {
                System.out.println(new StringBuffer().append(this.deflater.pendingBuffer.length).append(", ").append(this.deflater.pendingOffset).append(", ").append(this.outputBuffer.length).append(", ").append(this.outPos).append(", ").append(bytes).toString());
                System.out.println(new StringBuffer().append("avail_out=").append(this.availOut).toString());
            }
            System.arraycopy(this.deflater.pendingBuffer, this.deflater.pendingOffset, this.outputBuffer, this.outPos, bytes);
            this.outPos += bytes;
            this.deflater.pendingOffset += bytes;
            this.totalOut += bytes;
            this.availOut -= bytes;
            this.deflater.pendingCount -= bytes;
            if (this.deflater.pendingCount == 0) {
                this.deflater.pendingOffset = 0;
            }

        }
    }
}
