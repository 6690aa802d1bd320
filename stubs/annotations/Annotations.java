// coreA-stub
// Stand-in for Kotlin reflection annotations (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package annotations;

public interface Annotations extends Iterable<AnnotationDescriptor> {
    // Members app/core/AppUtils.kt calls (kotlin-stub).
    default AnnotationDescriptor findAnnotation(names.QualifiedName fqName) {
        throw new UnsupportedOperationException();
    }

    @Override
    default java.util.Iterator<AnnotationDescriptor> iterator() {
        throw new UnsupportedOperationException();
    }
}
