// kotlin-stub
// Stand-in for kotlin-reflect's AnnotationDescriptor, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package annotations;

public interface AnnotationDescriptor {
    names.QualifiedName getFqName();
}
