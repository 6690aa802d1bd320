// coreA-stub
// Stand-in for Kotlin reflection names (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package names;

public interface Key {
    // Members app/core/AppUtils.kt calls under Name (kotlin-stub).
    default boolean isSpecial() {
        throw new UnsupportedOperationException();
    }

    default String getIdentifier() {
        throw new UnsupportedOperationException();
    }
}
