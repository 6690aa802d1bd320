// kotlin-stub
// Stand-in for kotlin-reflect's DescriptorVisibilities, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package descriptors;

public final class DescriptorVisibilities {
    private DescriptorVisibilities() {
    }

    public static DescriptorVisibility toDescriptorVisibility(Visibility visibility) {
        throw new UnsupportedOperationException();
    }
}
