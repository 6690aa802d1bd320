// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package a;

public interface a_2 {
    static boolean E(char p0) {
        throw new UnsupportedOperationException();
    }

    static boolean F(char p0) {
        throw new UnsupportedOperationException();
    }

    static int I(java.lang.String p0, java.lang.Object p1, int p2) {
        throw new UnsupportedOperationException();
    }

    static int I(java.lang.Object p0, java.lang.Object p1, int p2) {
        throw new UnsupportedOperationException();
    }

}
