// coreA-stub
// Stand-in for Media3 bit readers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package bits;

public class BitReader {
    public static byte[] data;

    public void setPosition(int p0) {
        throw new UnsupportedOperationException();
    }

    public int readBits(int p0) {
        throw new UnsupportedOperationException();
    }

    public void skipBits(int p0) {
        throw new UnsupportedOperationException();
    }

    public BitReader(int p0, byte[] p1) {
    }

}
