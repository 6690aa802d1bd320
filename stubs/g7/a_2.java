// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package g7;

public class a_2 {
    public static double b(int p0, int p1) {
        throw new UnsupportedOperationException();
    }

    public static double b(byte p0, int p1) {
        throw new UnsupportedOperationException();
    }

    public int d;

    public static z7.p_2 c(int p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean d(int p0) {
        throw new UnsupportedOperationException();
    }

    public Object g() {
        throw new UnsupportedOperationException();
    }

    public static int a(boolean p0) {
        throw new UnsupportedOperationException();
    }

}
