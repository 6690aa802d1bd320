package descriptors;

/** Stands for kotlin-reflect's DeclarationDescriptor. */
public interface DescriptorNode {
}
