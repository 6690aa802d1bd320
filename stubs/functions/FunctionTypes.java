// kotlin-stub
// Stand-in for kotlin-reflect's functionTypes.kt, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package functions;

import java.util.List;

import types.KotlinType;

public final class FunctionTypes {
    private FunctionTypes() {
    }

    public static boolean isSuspendFunctionType(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static KotlinType getReceiverTypeFromFunctionType(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static List<KotlinType> getContextReceiverTypesFromFunctionType(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static List<types.TypeProjection> getValueParameterTypesFromFunctionType(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static KotlinType createFunctionType(builtins.KotlinBuiltIns builtIns, annotations.Annotations annotations,
            KotlinType receiverType, List contextReceiverTypes, List parameterTypes, KotlinType returnType,
            boolean suspendFunction) {
        throw new UnsupportedOperationException();
    }
}
