public final class ZStream {
    byte[] window;
    int windowPos;
    int bitCount;
    long bitsIn;
    byte[] outputBuffer;
    int outPos;
    int availOut;
    long totalOut;
    InputBuffer input;
    long totalIn;
    HuffmanTree history = new HuffmanTree();

    ZStream() {
    }

    final int step( int flushMode) {
        if (this.input == null) {
            return -2;
        }
        return this.input.process( this, flushMode);
    }

    final void flushPending() {
        int bytes = this.input.pendingCount;
        if (bytes > this.availOut) {
            bytes = this.availOut;
        }
        if (bytes != 0) {
            // diagnostic output when the copy would run past either buffer
            if (this.input.pendingBuffer.length <= this.input.pendingOffset || this.outputBuffer.length <= this.outPos || this.input.pendingBuffer.length < this.input.pendingOffset + bytes || this.outputBuffer.length < this.outPos + bytes) {
                System.out.println(new StringBuffer().append(this.input.pendingBuffer.length).append(", ").append(this.input.pendingOffset).append(", ").append(this.outputBuffer.length).append(", ").append(this.outPos).append(", ").append(bytes).toString());
                System.out.println(new StringBuffer().append("avail_out=").append(this.availOut).toString());
            }
            System.arraycopy(this.input.pendingBuffer, this.input.pendingOffset, this.outputBuffer, this.outPos, bytes);
            this.outPos += bytes;
            this.input.pendingOffset += bytes;
            this.totalOut += (long)bytes;
            this.availOut -= bytes;
            this.input.pendingCount -= bytes;
            if (this.input.pendingCount == 0) {
                this.input.pendingOffset = 0;
            }

        }
    }
}
