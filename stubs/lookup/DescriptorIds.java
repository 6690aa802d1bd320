package lookup;

import descriptors.DescriptorNode;
import names.ClassKey;

/** Stands for kotlin-reflect's DescriptorUtils.getClassId. */
public final class DescriptorIds {
    private DescriptorIds() {
    }

    public static ClassKey idOf(DescriptorNode descriptor) {
        // Named after the descriptor's Java class, not the declaration.
        return new ClassKey(descriptor.getClass().getName());
    }
}
