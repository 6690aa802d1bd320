// kotlin-stub
// Stand-in for kotlin-reflect's JavaDescriptorVisibilities, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package javaload;

public final class JavaDescriptorVisibilities {
    public static java.util.Map<descriptors.Visibility, descriptors.DescriptorVisibility> visibilityMapping;

    private JavaDescriptorVisibilities() {
    }
}
