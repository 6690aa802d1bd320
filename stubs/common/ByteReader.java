// coreA-stub
// Stand-in for Media3 common utilities, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package common;

public class ByteReader {
    public void reset(int p0, byte[] p1) {
        throw new UnsupportedOperationException();
    }

    public void setPosition(int p0) {
        throw new UnsupportedOperationException();
    }

    public static int position;

    public static byte[] data;

    public int bytesLeft() {
        throw new UnsupportedOperationException();
    }

    public static int limit;

    public String readLine(java.nio.charset.Charset p0) {
        throw new UnsupportedOperationException();
    }

    public String readString(int p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public int readUnsignedByte() {
        throw new UnsupportedOperationException();
    }

    public void skipBytes(int p0) {
        throw new UnsupportedOperationException();
    }

    public void readBytes(Object p0, int p1, int p2) {
        throw new UnsupportedOperationException();
    }

}
