// kotlin-stub
// Stand-in for kotlin-reflect's DescriptorUtils, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package resolve;

public final class DescriptorUtils {
    private DescriptorUtils() {
    }

    public static boolean isKindOf(Object descriptor, descriptors.ClassKind kind) {
        throw new UnsupportedOperationException();
    }
}
