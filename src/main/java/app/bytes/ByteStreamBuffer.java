/*
 * Wraps a byte array with a read position and a limit, and decodes big-endian integers, UTF-8
 * strings and text lines from it; each read moves position past the bytes it used. The fixed-width
 * reads index the array directly and do not check limit, so callers must know that enough bytes
 * remain. Only setPosition, setLimit and skipBytes check their values against bounds. data is
 * typed Object and cast to byte[] at each use, so the readers rely on a byte-array constructor,
 * reset or ensureCapacity having stored an array. reset and ensureCapacity replace the contents
 * and rewind position to zero.
 */
package app.bytes;

import app.common.Preconditions;

import app.text.StringUtil;

import app.util.Constants;

import java.nio.charset.Charset;

public final class ByteStreamBuffer {
    /**
     * Held as Object: most constructors store a byte array, one stores an array of 256 buffers and
     * one stores null, yet every reader casts it to byte[].
     */
    public Object data;
    /**
     * End of the readable bytes; it can be smaller than the array length, and setLimit accepts any
     * value up to that length.
     */
    public int limit;
    /**
     * Index of the next byte to read; it starts at zero in every constructor except the (int, int)
     * one.
     */
    public int position;

    /**
     * Allocates a zero-filled array of the given size and makes all of it readable.
     */
    public ByteStreamBuffer(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    public ByteStreamBuffer(byte[] bArr) {
        this.data = bArr;
        this.limit = bArr.length;
    }

    /**
     * Copies i2 bytes into bArr at offset i, then moves position. System.arraycopy throws
     * IndexOutOfBoundsException if the source range runs past the array end, which leaves position
     * unchanged, but it does not check limit.
     */
    public final void readBytes(byte[] bArr, int i, int i2) {
        System.arraycopy((byte[]) this.data, this.position, bArr, i, i2);
        this.position += i2;
    }

    /**
     * Builds a signed int from four bytes, most significant first: 0x80 0x00 0x00 0x01 gives
     * 0x80000001, which is negative. Each byte is masked with 255 so its sign does not spread into
     * the higher bits.
     */
    public final int readInt() {
        Object obj = this.data;
        byte[] bArr = (byte[]) obj;
        int position = this.position;
        int i = position + 1;
        int i1 = (bArr[position] & 255) << 24;
        int i2 = i + 1;
        int i3 = i1 | ((((byte[]) obj)[i] & 255) << 16);
        int i4 = i2 + 1;
        int i5 = i3 | ((((byte[]) obj)[i2] & 255) << 8);
        this.position = i4 + 1;
        return (((byte[]) obj)[i4] & 255) | i5;
    }

    /**
     * Returns the bytes up to the next CR or LF as UTF-8 text and consumes the line break, which
     * can be LF, CR or CR LF; returns null when no bytes remain before limit.
     */
    public final String readLine() {
        int limit = this.limit;
        int i = this.position;
        if (limit - i == 0) {
            return null;
        }
        // The scan stops at the first byte 10 (LF) or 13 (CR), or at limit, leaving i just after
        // the text.
        while (i < this.limit) {
            byte b = ((byte[]) this.data)[i];
            int i2 = Constants.SDK_INT;
            if (b == 10 || b == 13) {
                break;
            }
            i++;
        }
        int position = this.position;
        int i3 = position + 3;
        // Skip a UTF-8 byte order mark
        if (i - position >= 3) {
            byte[] bArr = (byte[]) this.data;
            if (bArr[position] == -17 && bArr[position + 1] == -69 && bArr[position + 2] == -65) {
                this.position = i3;
            }
        }
        byte[] bArr2 = (byte[]) this.data;
        int i4 = this.position;
        int i5 = Constants.SDK_INT;
        String str = new String(bArr2, i4, i - i4, Charset.forName("UTF-8"));
        // position now sits on the line break, or at limit if the data ended without one.
        this.position = i;
        if (i == this.limit) {
            return str;
        }
        byte[] bArr3 = (byte[]) this.data;
        // A CR is consumed first, and a following LF is consumed too, so CR LF counts as one
        // break: for the bytes 'a' CR LF 'b' the call returns "a" and leaves position on 'b'.
        if (bArr3[i] == 13) {
            this.position = i + 1;
            if (this.position == this.limit) {
                return str;
            }
        }
        if (bArr3[this.position] == 10) {
            this.position++;
        }
        return str;
    }

    /**
     * Uses the same big-endian assembly as readInt over eight bytes. Masking with 255L turns each
     * byte into a long before the shift, because shifting an int by 32 or more uses only the low
     * five bits of the count.
     */
    public final long readLong() {
        Object obj = this.data;
        byte[] bArr = (byte[]) obj;
        int position = this.position;
        int i = position + 1;
        long j = (bArr[position] & 255L) << 56;
        int i2 = i + 1;
        long j2 = j | ((((byte[]) obj)[i] & 255L) << 48);
        int i3 = i2 + 1;
        long j3 = j2 | ((((byte[]) obj)[i2] & 255L) << 40);
        int i4 = i3 + 1;
        long j4 = j3 | ((((byte[]) obj)[i3] & 255L) << 32);
        int i5 = i4 + 1;
        long j5 = j4 | ((((byte[]) obj)[i4] & 255L) << 24);
        int i6 = i5 + 1;
        long j6 = j5 | ((((byte[]) obj)[i5] & 255L) << 16);
        int i7 = i6 + 1;
        long j7 = j6 | ((((byte[]) obj)[i6] & 255L) << 8);
        this.position = i7 + 1;
        return j7 | (((byte[]) obj)[i7] & 255L);
    }

    /**
     * Reads UTF-8 up to the next zero byte or limit, then consumes the zero if one was found;
     * returns null when nothing remains. For the bytes 'h' 'i' 0 'x' it returns "hi" and leaves
     * position on 'x'.
     */
    public final String readNullTerminated() {
        int limit = this.limit;
        int i = this.position;
        if (limit - i == 0) {
            return null;
        }
        while (i < this.limit && ((byte[]) this.data)[i] != 0) {
            i++;
        }
        byte[] bArr = (byte[]) this.data;
        int i2 = this.position;
        int i3 = Constants.SDK_INT;
        String str = new String(bArr, i2, i - i2, Charset.forName("UTF-8"));
        this.position = i;
        int i4 = this.position;
        // When the scan stopped at limit there is no terminator to skip.
        if (i4 < this.limit) {
            this.position = i4 + 1;
        }
        return str;
    }

    /**
     * Decodes exactly i bytes as UTF-8; the String constructor replaces malformed sequences with
     * replacement characters.
     */
    public final String readString(int i) {
        String str = new String((byte[]) this.data, this.position, i, Charset.forName("UTF-8"));
        this.position += i;
        return str;
    }

    // Four 7-bit groups, most significant first
    public final int readVarInt() {
        return readByte() << 21 | readByte() << 14 | readByte() << 7 | readByte();
    }

    /**
     * Masking the signed byte makes 128 to 255 come back positive, so 0xFF gives 255, not -1.
     */
    public final int readByte() {
        byte[] bArr = (byte[]) this.data;
        int i = this.position;
        this.position = i + 1;
        return bArr[i] & 255;
    }

    /**
     * Widens four big-endian bytes to a long, so 0xFFFFFFFF reads as 4294967295 rather than -1.
     */
    public final long readUnsignedInt() {
        Object obj = this.data;
        byte[] bArr = (byte[]) obj;
        int position = this.position;
        int i = position + 1;
        long j = (bArr[position] & 255L) << 24;
        int i2 = i + 1;
        long j2 = j | ((((byte[]) obj)[i] & 255L) << 16);
        int i3 = i2 + 1;
        long j3 = j2 | ((((byte[]) obj)[i2] & 255L) << 8);
        this.position = i3 + 1;
        return j3 | (((byte[]) obj)[i3] & 255L);
    }

    /**
     * Three bytes, most significant first, giving a value from 0 to 16777215.
     */
    public final int readUnsignedInt24() {
        Object obj = this.data;
        byte[] bArr = (byte[]) obj;
        int position = this.position;
        int i = position + 1;
        int i2 = i + 1;
        int b = ((bArr[position] & 255) << 16) | ((((byte[]) obj)[i] & 255) << 8);
        this.position = i2 + 1;
        return b | (((byte[]) obj)[i2] & 255);
    }

    /**
     * Rejects values that have the sign bit set; position has already moved past the four bytes
     * when the exception is thrown.
     */
    public final int readPositiveInt() {
        int readInt = readInt();
        if (readInt >= 0) {
            return readInt;
        }
        throw new IllegalStateException(StringUtil.concat("Top bit not zero: ", readInt));
    }

    /**
     * Same check as readPositiveInt over eight bytes; position has still advanced by eight when it
     * throws.
     */
    public final long readPositiveLong() {
        long readLong = readLong();
        if (readLong >= 0) {
            return readLong;
        }
        StringBuilder sb = new StringBuilder(66);
        sb.append("Top bit not zero: ");
        sb.append(readLong);
        throw new IllegalStateException(sb.toString());
    }

    /**
     * Two bytes, most significant first: 0x01 0x02 gives 258.
     */
    public final int readUnsignedShort() {
        Object obj = this.data;
        byte[] bArr = (byte[]) obj;
        int i = this.position;
        int i2 = i + 1;
        this.position = i2 + 1;
        return (bArr[i] & 255) << 8 | (((byte[]) obj)[i2] & 255);
    }

    /**
     * Reuses the array if it already holds i bytes and otherwise allocates a new zeroed one;
     * either way limit becomes i and position 0, and old contents are not copied into a new array.
     */
    public final void ensureCapacity(int i) {
        byte[] bArr;
        Object obj = this.data;
        if (((byte[]) obj).length < i) {
            bArr = new byte[i];
        } else {
            bArr = (byte[]) obj;
        }
        reset(bArr, i);
    }

    public final void reset(byte[] bArr, int i) {
        this.data = bArr;
        this.limit = i;
        this.position = 0;
    }

    /**
     * limit can range from 0 to the array length inclusive; any other value fails the precondition
     * check.
     */
    public final void setLimit(int i) {
        boolean z;
        if (i < 0 || i > ((byte[]) this.data).length) {
            z = false;
        } else {
            z = true;
        }
        Preconditions.checkArgument(z);
        this.limit = i;
    }

    /**
     * position may equal limit, which means nothing is left to read.
     */
    public final void setPosition(int i) {
        boolean z;
        if (i < 0 || i > this.limit) {
            z = false;
        } else {
            z = true;
        }
        Preconditions.checkArgument(z);
        this.position = i;
    }

    /**
     * A negative count moves backward; the same bounds check applies, so skipping past limit or
     * below zero fails.
     */
    public final void skipBytes(int i) {
        setPosition(this.position + i);
    }

    /**
     * limit is taken from the low three bits of i2, with 0 mapped to 8: i2 of 13 gives 5 and i2 of
     * 16 gives 8. position takes i directly.
     */
    public ByteStreamBuffer(int i, int i2) {
        this.data = null;
        this.position = i;
        int i3 = i2 & 7;
        this.limit = i3 == 0 ? 8 : i3;
    }

    /**
     * Sets limit below the array length so that trailing bytes stay unread; the value is not
     * checked here.
     */
    public ByteStreamBuffer(byte[] bArr, int i) {
        this.data = bArr;
        this.limit = i;
    }

    /**
     * Kind 1 gets the shared empty byte array with limit 0; any other kind gets an array of 256
     * buffer slots and zero position and limit.
     */
    public ByteStreamBuffer(int i, Object obj) {
        if (i != 1) {
            this.data = new ByteStreamBuffer[256];
            this.position = 0;
            this.limit = 0;
            return;
        }
        this.data = Constants.EMPTY_BYTE_ARRAY;
    }
}
