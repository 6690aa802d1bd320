package parse;

/** Stands for Media3's ParsableByteArray: a byte array read from a position. */
public final class ByteReader {
    public final byte[] data;
    public int position;
    public final int limit;

    public ByteReader(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    /**
     * No bounds check here, unlike Media3's ParsableByteArray, which rejects positions outside
     * 0..limit.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int remaining() {
        return limit - position;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public int readInt() {
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public void read(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }
}
