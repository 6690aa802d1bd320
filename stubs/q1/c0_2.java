// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package q1;

public class c0_2 {
    public static Object WATTS;

    public int g;

    public int d;

    public Object j;

    public static boolean e(int p0, int p1) {
        throw new UnsupportedOperationException();
    }

}
