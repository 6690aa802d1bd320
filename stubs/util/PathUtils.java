// coreA-stub
// Stand-in for Kotlin/androidx precondition helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package util;

public interface PathUtils {
    static void checkArgument(java.lang.String p0, int p1) {
        throw new UnsupportedOperationException();
    }

}
