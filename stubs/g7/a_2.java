// coreA-stub
// Stand-in for ZXing's BitArray (com.google.zxing.common.BitArray), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package g7;

public class a_2 {
    public int d;

    public static int a(boolean bit) {
        throw new UnsupportedOperationException();
    }

    public void b(int value, int numBits) {
        throw new UnsupportedOperationException();
    }

    public s3.q_2 c(int size) {
        throw new UnsupportedOperationException();
    }

    public boolean d(int index) {
        throw new UnsupportedOperationException();
    }

    public int g() {
        throw new UnsupportedOperationException();
    }
}
