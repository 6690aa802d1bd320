// coreA-stub
// Stand-in for the Kotlin reflection type model (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package types;

public interface TypeProjection {
    // Members app/core/AppUtils.kt calls (kotlin-stub).
    default KotlinType getType() {
        throw new UnsupportedOperationException();
    }

    default Variance getProjectionKind() {
        throw new UnsupportedOperationException();
    }
}
