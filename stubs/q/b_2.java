// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package q;

public interface b_2 {
    float e = 0f;

    Object f = null;

    int g = 0;

    static double b(Object p0) {
        throw new UnsupportedOperationException();
    }

    void invalidateSelf();

    int[] a = null;

}
