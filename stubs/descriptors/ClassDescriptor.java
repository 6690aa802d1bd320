// coreA-stub
// Stand-in for Kotlin reflection descriptors (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package descriptors;

public interface ClassDescriptor extends descriptors.ClassifierDescriptor {
    // Members app/core/AppUtils.kt calls (kotlin-stub).
    default Object getContainingDeclaration() {
        throw new UnsupportedOperationException();
    }

    default names.Key getName() {
        throw new UnsupportedOperationException();
    }

    default ClassKind getKind() {
        throw new UnsupportedOperationException();
    }

    @Override
    default ClassDescriptor getOriginal() {
        throw new UnsupportedOperationException();
    }

    default java.util.Collection<Object> getConstructors() {
        throw new UnsupportedOperationException();
    }

    default types.KotlinType getDefaultType() {
        throw new UnsupportedOperationException();
    }

    default Object getStaticScope() {
        throw new UnsupportedOperationException();
    }
}
