package resolve;

import descriptors.DescriptorNode;

/** Stands for kotlin-reflect's descriptor checks (is it a class descriptor). */
public final class DescriptorTests {
    private DescriptorTests() {
    }

    public static boolean isCandidate(DescriptorNode descriptor) {
        return descriptor != null;
    }
}
