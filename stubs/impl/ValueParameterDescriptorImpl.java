// kotlin-stub
// Stand-in for kotlin-reflect's ValueParameterDescriptorImpl, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package impl;

import types.KotlinType;

/**
 * Every constructor and getter here throws UnsupportedOperationException, unlike kotlin-reflect's
 * ValueParameterDescriptorImpl, which stores these arguments and returns them.
 */
public class ValueParameterDescriptorImpl implements descriptorimpl.ValueParameterDescriptor {
    public ValueParameterDescriptorImpl(descriptors.CallableDescriptor containingDeclaration,
            ValueParameterDescriptorImpl original, int index, annotations.Annotations annotations,
            names.Key name, KotlinType outType, boolean declaresDefaultValue, boolean isCrossinline,
            boolean isNoinline, KotlinType varargElementType, Object source) {
        throw new UnsupportedOperationException();
    }

    public KotlinType getVarargElementType() {
        throw new UnsupportedOperationException();
    }

    public int getIndex() {
        throw new UnsupportedOperationException();
    }

    public annotations.Annotations getAnnotations() {
        throw new UnsupportedOperationException();
    }

    public names.Key getName() {
        throw new UnsupportedOperationException();
    }

    public boolean declaresDefaultValue() {
        throw new UnsupportedOperationException();
    }

    public boolean isCrossinline() {
        throw new UnsupportedOperationException();
    }

    public boolean isNoinline() {
        throw new UnsupportedOperationException();
    }

    public Object getSource() {
        throw new UnsupportedOperationException();
    }
}
