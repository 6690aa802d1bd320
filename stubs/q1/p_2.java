// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package q1;

public interface p_2 {
    static z7.p_2 c(int p0) {
        throw new UnsupportedOperationException();
    }

    b3.e_2[] c = null;

    int d = 0;

    int a = 0;

    Object METERS = null;

}
