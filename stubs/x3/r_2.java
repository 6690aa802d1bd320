// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package x3;

public interface r_2 {
    static s3.q_2 d(int p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    void f(int p0, java.lang.String p1);

    void i();

}
