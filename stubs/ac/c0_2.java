// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package ac;

public class c0_2 {
    public int g;

    public int d;

    public Object j;

    public static int e(int p0, int p1) {
        throw new UnsupportedOperationException();
    }

    public c0_2(int p0, int p1, int p2) {
    }

}
