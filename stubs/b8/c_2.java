// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package b8;

public interface c_2 {
    int[] a = null;

    static double b(g7.a_2 p0, z7.l_2 p1, z7.p_2 p2, int p3, ac.c0_2 p4) {
        throw new UnsupportedOperationException();
    }

    static int a(ac.c0_2 p0, boolean p1) {
        throw new UnsupportedOperationException();
    }

}
