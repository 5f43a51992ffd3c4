/*
 * Collects bytes into a growable buffer, but only while a write session is open. select opens a
 * session when its type equals the number given to the constructor and sets the fill position to
 * 3, so data follows a three-byte head whose third byte the constructor sets to 1. rewind backs
 * the position off and closes the session; reset only clears the flags.
 */
package app.touch;

import app.util.Preconditions;

import java.util.Arrays;

public final class ByteSink {
    public int availableBlocks;
    public Object buffer;
    public boolean writing;
    public int pageSize;
    public boolean endOfHeap;

    public ByteSink(int i) {
        this.availableBlocks = i;
        byte[] data = new byte[131];
        this.buffer = data;
        data[2] = 1;
    }

    public final void write(byte[] data, int start, int end) {
        if (!this.writing) {
            return;
        }

        int length = end - start;
        // Growth example: capacity 131, pageSize 130 and a 10-byte write need 140, so the buffer
        // is copied to (10 + 130) * 2 = 280 bytes.
        if (((byte[]) this.buffer).length < this.pageSize + length) {
            this.buffer = Arrays.copyOf((byte[]) this.buffer, (length + this.pageSize) * 2);
        }

        System.arraycopy(data, start, (byte[]) this.buffer, this.pageSize, length);
        this.pageSize += length;
    }

    public final boolean rewind(int count) {
        if (!this.writing) {
            return false;
        }

        this.pageSize -= count;
        this.writing = false;
        this.endOfHeap = true;
        return true;
    }

    public final void reset() {
        this.writing = false;
        this.endOfHeap = false;
    }

    public final void select(int type) {
        // Fails if a session is already open, so every select must follow rewind or reset.
        Preconditions.checkState(!this.writing);
        this.writing = type == this.availableBlocks;
        if (this.writing) {
            this.pageSize = 3;
            this.endOfHeap = false;
        }

    }
}
