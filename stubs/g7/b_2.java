// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package g7;

public class b_2 {
    public ga.c_2 g(int p0, int p1, int p2, int p3) {
        throw new UnsupportedOperationException();
    }

    public b_2(int p0, int p1) {
    }

    public int d;

    public int a;

    public boolean b(int p0, int p1) {
        throw new UnsupportedOperationException();
    }

    public void f(int p0, int p1) {
        throw new UnsupportedOperationException();
    }

}
