// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package s8;

public interface i {
    static void e(java.lang.String p0, java.util.concurrent.TimeUnit p1) {
        throw new UnsupportedOperationException();
    }

    static void e(java.lang.String p0, h9.c_2 p1) {
        throw new UnsupportedOperationException();
    }

    static void e(java.lang.String p0, h9.l_2 p1) {
        throw new UnsupportedOperationException();
    }

    static void e(java.lang.String p0, h9.o_2 p1) {
        throw new UnsupportedOperationException();
    }

    static void e(java.lang.String p0, xa.w_2 p1) {
        throw new UnsupportedOperationException();
    }

    static void e(java.lang.String p0, ga.g_2 p1) {
        throw new UnsupportedOperationException();
    }

    static void e(java.lang.String p0, i9.h p1) {
        throw new UnsupportedOperationException();
    }

}
