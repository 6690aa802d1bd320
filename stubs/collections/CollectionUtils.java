// coreA-stub
// Stand-in for Kotlin collection helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package collections;

public interface CollectionUtils {
    static java.util.List toList(collections.SubList p0) {
        throw new UnsupportedOperationException();
    }

}
