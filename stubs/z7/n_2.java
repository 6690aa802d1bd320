// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z7;

public interface n_2 {
    z7.n_2 KANJI = null;

    z7.n_2 BYTE = null;

    z7.n_2 ALPHANUMERIC = null;

    z7.n_2 NUMERIC = null;

    static int a() {
        throw new UnsupportedOperationException();
    }

    static double b(q1.p_2 p0) {
        throw new UnsupportedOperationException();
    }

}
