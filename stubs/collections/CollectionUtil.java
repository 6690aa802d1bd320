// coreA-stub
// Stand-in for Kotlin collection helpers (kotlin-stdlib), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package collections;

public interface CollectionUtil {
    static Object single(java.util.ArrayList p0) {
        throw new UnsupportedOperationException();
    }

}
