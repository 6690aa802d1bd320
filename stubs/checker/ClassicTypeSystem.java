// kotlin-stub
// Stand-in for kotlin-reflect's ClassicTypeSystemContext, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package checker;

import types.KotlinType;

public final class ClassicTypeSystem {
    private ClassicTypeSystem() {
    }

    public static KotlinType asSimpleType(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static Object asFlexibleType(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static KotlinType lowerBound(Object flexibleType) {
        throw new UnsupportedOperationException();
    }

    public static Object typeConstructor(KotlinType simpleType) {
        throw new UnsupportedOperationException();
    }

    public static boolean isClassTypeConstructor(Object constructor) {
        throw new UnsupportedOperationException();
    }

    public static boolean isMarkedNullable(KotlinType type) {
        throw new UnsupportedOperationException();
    }

    public static boolean hasAnnotation(KotlinType type, names.QualifiedName fqName) {
        throw new UnsupportedOperationException();
    }
}
