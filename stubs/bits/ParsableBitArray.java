// kotlin-stub
// Stand-in for Media3's ParsableBitArray (Media3 is not on the class path), merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package bits;

public class ParsableBitArray {
    public int bitsLeft() {
        throw new UnsupportedOperationException();
    }

    public int readBits(int numBits) {
        throw new UnsupportedOperationException();
    }

    public boolean readBit() {
        throw new UnsupportedOperationException();
    }

    public void skipBits(int numBits) {
        throw new UnsupportedOperationException();
    }

    public void skipBit() {
        throw new UnsupportedOperationException();
    }
}
