// kotlin-stub
// Stand-in for kotlin-reflect's JvmAnnotationNames, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package javaload;

public final class JvmAnnotationNames {
    public static final names.QualifiedName ENHANCED_NULLABILITY_ANNOTATION =
            new names.QualifiedName("kotlin.jvm.internal.EnhancedNullability");

    private JvmAnnotationNames() {
    }
}
