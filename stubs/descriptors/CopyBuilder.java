// coreA-stub
// Stand-in for Kotlin reflection descriptors (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package descriptors;

public interface CopyBuilder {
    descriptors.CopyBuilder setName(names.Key className);

    descriptors.CopyBuilder setModality(descriptors.Modality modality);

    descriptors.CopyBuilder setOwner(descriptors.ClassDescriptor ownerClass);

    descriptors.CopyBuilder setPreserveSource();

    descriptors.CopyBuilder setSignatureChanged();

    descriptors.CopyBuilder setAdditionalAnnotations(annotations.Annotations annotations);

    descriptors.CopyBuilder setVisibility(descriptors.Visibility visibility);

    descriptors.CopyBuilder setDropOriginal();

    descriptors.FunctionDescriptor build();

    boolean perform(android.view.View view);

    descriptors.CopyBuilder setReturnType(types.ResolvedType type);

    Object visitConstructor(descriptorimpl.ConstructorDescriptorImpl descriptor, Object data);

    Object visitPackageFragment(descriptorimpl.PackageFragmentDescriptorImpl descriptor, Object data);

    Object visitModule(descriptorimpl.ModuleDescriptorImpl descriptor, Object data);

    Object visitVariable(descriptorimpl.VariableDescriptorImpl descriptor, Object data);

    Object visitValueParameter(descriptorimpl.ValueParameterDescriptor descriptor, Object data);

    Object visitReceiverParameter(descriptorimpl.ReceiverParameterDescriptor descriptor, Object data);

    descriptors.CopyBuilder setSynthesized();

    Iterable getNeighbors(Object obj);

    descriptors.CopyBuilder setParameters(java.util.List list);

    Object visitFunction(descriptors.FunctionDescriptor descriptor, Object data);

    descriptors.CopyBuilder setHiddenEverywhere();

    descriptors.CopyBuilder setTypeSubstitutionOnly();

    descriptors.CopyBuilder setReceiverParameter(descriptorimpl.ReceiverParameterDescriptor descriptor);

    Object visitProperty(descriptorimpl.PropertyDescriptorImpl descriptor, Object data);

    Object visitTypeAlias(descriptorimpl.TypeAliasDescriptorImpl descriptor, Object data);

    Object visitTypeParameter(descriptorimpl.TypeParameterDescriptorImpl descriptor, Object data);

    Object visitClass(descriptorimpl.ClassDescriptorImpl descriptor, Object data);

    Object visitGetter(descriptorimpl.GetterDescriptorImpl descriptor, Object data);

    Object visitSetter(descriptorimpl.SetterDescriptorImpl descriptor, Object data);

    descriptors.CopyBuilder setKind(int i);

    descriptors.CopyBuilder setHiddenForClash();

    void onCancel();

}
