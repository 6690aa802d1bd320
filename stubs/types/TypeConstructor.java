// coreA-stub
// Stand-in for the Kotlin reflection type model (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package types;

public interface TypeConstructor extends typemodel.ConstructorMarker {
    // Members app/core/AppUtils.kt calls (kotlin-stub).
    default descriptors.ClassifierDescriptor getDeclarationDescriptor() {
        throw new UnsupportedOperationException();
    }

    default java.util.Collection<KotlinType> getSupertypes() {
        throw new UnsupportedOperationException();
    }
}
