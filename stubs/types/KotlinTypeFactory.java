// kotlin-stub
// Stand-in for kotlin-reflect's KotlinTypeFactory, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package types;

public final class KotlinTypeFactory {
    private KotlinTypeFactory() {
    }

    public static KotlinType simpleType(TypeAttributes attributes, Object constructor, java.util.List arguments,
            boolean nullable) {
        throw new UnsupportedOperationException();
    }
}
