// kotlin-stub
// Stand-in for kotlin-reflect's KotlinBuiltIns, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package builtins;

import descriptors.ClassDescriptor;
import types.KotlinType;

public abstract class KotlinBuiltIns {
    public static PrimitiveType getPrimitiveType(ClassDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    public static PrimitiveType getPrimitiveArrayType(ClassDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    public static boolean isUnderKotlinPackage(ClassDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    public static boolean isArray(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static boolean isConstructedFromGivenClass(ClassDescriptor descriptor, names.QualifiedName fqName) {
        throw new UnsupportedOperationException();
    }

    public static boolean isAnyOrNullableAny(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public abstract KotlinType getNullableAnyType();

    public abstract KotlinType getArrayElementType(KotlinType arrayType);
}
