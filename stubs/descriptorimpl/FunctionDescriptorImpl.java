// coreA-stub
// Stand-in for Kotlin reflection descriptor implementations (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package descriptorimpl;

public abstract class FunctionDescriptorImpl implements descriptors.FunctionDescriptor, descriptors.CallableMemberDescriptor, descriptorimpl.AbstractFunctionDescriptor {
    public FunctionDescriptorImpl(descriptors.DeclarationDescriptor containingDeclaration, descriptorimpl.FunctionDescriptorImpl original, annotations.Annotations annotations, names.Key name, int kind, descriptors.SourceElement source) {
    }

    public abstract descriptors.CallableMemberDescriptor copy(descriptors.ClassDescriptor newOwner, descriptors.Modality newModality, descriptors.Visibility newVisibility);

    public abstract void setOverriddenDescriptors(java.util.Collection overriddenDescriptors);

    public abstract descriptorimpl.FunctionDescriptorImpl createCopy(descriptors.ClassDescriptor newOwner, descriptors.Modality newModality, descriptors.Visibility newVisibility);

    public abstract descriptorimpl.AbstractFunctionDescriptor createSubstitutedCopy(int kind, descriptors.DeclarationDescriptor newOwner, descriptors.FunctionDescriptor substitutedPropertyType, descriptors.SourceElement source, annotations.Annotations newAnnotations, names.Key name);

    public abstract descriptors.CopyBuilder newCopyBuilder();

    public abstract boolean isSuspend();

    public abstract Object getUserData(descriptors.UserDataKey key);

    // Called by app/core/AppUtils.kt (kotlin-stub).
    public java.util.List getValueParameters() {
        throw new UnsupportedOperationException();
    }
}
