// coreA-stub
// Stand-in for Media3 common utilities, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package common;

public interface AssertUtils {
    static void checkArgument(boolean p0) {
        throw new UnsupportedOperationException();
    }

    static void warn(String p0, String p1) {
        throw new UnsupportedOperationException();
    }

}
