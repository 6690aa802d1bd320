// coreA-stub
// Stand-in for Kotlin string helpers (kotlin-stdlib), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package strings;

public interface TextJoiner {
    static String concat(String p0, long p1) {
        throw new UnsupportedOperationException();
    }

}
