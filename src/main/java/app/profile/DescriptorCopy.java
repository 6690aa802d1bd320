/*
 * A function descriptor whose copy operations hand back this same instance instead of building new
 * descriptors. copy calls createCopy, which null-checks its arguments and returns this.
 * newCopyBuilder wraps this instance in a kind 0 SettingsManager whose build returns it again.
 * Overridden descriptors are null-checked and then discarded, isSuspend reports false, and every
 * user data lookup gives null.
 */
package app.profile;

import annotations.Annotations;

import descriptorimpl.AbstractFunctionDescriptor;
import descriptorimpl.FunctionDescriptorImpl;

import descriptors.CallableMemberDescriptor;
import descriptors.ClassDescriptor;
import descriptors.CopyBuilder;
import descriptors.DeclarationDescriptor;
import descriptors.FunctionDescriptor;
import descriptors.Modality;
import descriptors.SourceElement;
import descriptors.UserDataKey;
import descriptors.Visibility;

import names.Key;

import runtime.Checks;

import util.PathUtils;

import java.util.Collection;

public final class DescriptorCopy extends FunctionDescriptorImpl {

    public DescriptorCopy(DeclarationDescriptor containingDeclaration, FunctionDescriptorImpl original, Annotations annotations, Key name, int kind, SourceElement source) {
        // All arguments are passed unchanged to FunctionDescriptorImpl.
        super(containingDeclaration, original, annotations, name, kind, source);
    }

    @Override
    public final CallableMemberDescriptor copy(ClassDescriptor newOwner, Modality newModality, Visibility newVisibility) {
        // The result of createCopy is dropped, since createCopy returns this instance anyway.
        createCopy(newOwner, newModality, newVisibility);
        return this;
    }

    @Override
    public final void setOverriddenDescriptors(Collection overriddenDescriptors) {
        // The collection is only checked for null; it is not stored.
        Checks.checkParameter(overriddenDescriptors, "overriddenDescriptors");
    }

    @Override
    public final FunctionDescriptorImpl createCopy(ClassDescriptor newOwner, Modality newModality, Visibility newVisibility) {
        Checks.checkParameter(newOwner, "newOwner");
        Checks.checkParameter(newVisibility, "visibility");
        PathUtils.checkArgument("kind", 2);
        return this;
    }

    @Override
    public final AbstractFunctionDescriptor createSubstitutedCopy(int kind, DeclarationDescriptor newOwner, FunctionDescriptor substitutedPropertyType, SourceElement source, Annotations newAnnotations, Key name) {
        Checks.checkParameter(newOwner, "newOwner");
        // The kind argument is validated and then ignored, like the other arguments.
        PathUtils.checkArgument("kind", kind);
        Checks.checkParameter(newAnnotations, "annotations");
        return this;
    }

    @Override
    public final CopyBuilder newCopyBuilder() {
        return new SettingsManager(0, (Object)this);
    }

    @Override
    public final boolean isSuspend() {
        return false;
    }

    @Override
    public final Object getUserData(UserDataKey key) {
        return null;
    }
}
