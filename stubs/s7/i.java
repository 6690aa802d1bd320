// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package s7;

public class i {
    public static int c;

    public static int e;

    public static int d;

    public static int b;

    public i(int p0, java.lang.String p1) {
    }

    public i(int p0, int p1, java.lang.String p2) {
    }

    public i(int p0, java.lang.Object p1, java.lang.String p2) {
    }

}
