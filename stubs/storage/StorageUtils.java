// coreA-stub
// Stand-in for Kotlin reflection storage (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package storage;

public interface StorageUtils {
    static Object getValue(java.lang.Object p0, java.lang.Object p1) {
        throw new UnsupportedOperationException();
    }

}
