// kotlin-stub
// Stand-in for kotlin-reflect's the type-alias expansion helper, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package types;

public final class ExpandedTypes {
    private ExpandedTypes() {
    }

    public static Object computeExpandedType(KotlinType type, java.util.HashSet<Object> visited) {
        throw new UnsupportedOperationException();
    }
}
