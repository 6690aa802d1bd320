// coreA-stub
// Stand-in for a shrinker-merged holder of CardView and ZXing Reed-Solomon parts, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.core;

public class l_2 {
    public Object d_2;

    public Object g;

    public void i0(int p0, int p1, int p2, int p3) {
        throw new UnsupportedOperationException();
    }

    public l_2(java.lang.Object p0) {
    }

    public Object O(int[] p0, int p1) {
        throw new UnsupportedOperationException();
    }

}
