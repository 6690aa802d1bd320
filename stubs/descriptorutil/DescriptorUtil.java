// kotlin-stub
// Stand-in for kotlin-reflect's DescriptorUtilsKt, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package descriptorutil;

public final class DescriptorUtil {
    private DescriptorUtil() {
    }

    public static names.QualifiedName getFqNameUnsafe(descriptors.ClassDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    public static descriptors.ModuleDescriptor getModule(Object descriptor) {
        throw new UnsupportedOperationException();
    }
}
