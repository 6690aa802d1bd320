// coreA-stub
// Stand-in for ZXing BitMatrix (a width, d height, b get, f set); was: an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package g7;

public class b_2 {
    public ga.c_2 g(int p0, int p1, int p2, int p3) {
        throw new UnsupportedOperationException();
    }

    private final boolean[] bits;

    public b_2(int p0, int p1) {
        this.a = p0;
        this.d = p1;
        this.bits = new boolean[p0 * p1];
    }

    public int d;

    public int a;

    public boolean b(int p0, int p1) {
        return bits[p1 * a + p0];
    }

    public void f(int p0, int p1) {
        bits[p1 * a + p0] = true;
    }

}
