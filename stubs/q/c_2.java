// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package q;

public interface c_2 {
    static double a(float p0, float p1, java.lang.Object p2) {
        throw new UnsupportedOperationException();
    }

    static double b(float p0, float p1, java.lang.Object p2) {
        throw new UnsupportedOperationException();
    }

}
