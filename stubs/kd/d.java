// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package kd;

public class d {
    public static double a(java.lang.String p0) {
        throw new UnsupportedOperationException();
    }

    public static Object e(java.lang.String p0, java.lang.Object p1) {
        throw new UnsupportedOperationException();
    }

    public d(java.lang.String p0, java.lang.Object p1, java.lang.Object p2, java.lang.Object p3) {
    }

    public static Object d(kd.a_2 p0, kd.a_2 p1, java.lang.Object p2, java.lang.Object p3, java.lang.Object p4, java.lang.Object p5) {
        throw new UnsupportedOperationException();
    }

    public d(String p0, b_2 p1) {
    }

}
