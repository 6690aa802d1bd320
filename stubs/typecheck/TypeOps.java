// coreA-stub
// Stand-in for the Kotlin reflection type checker (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package typecheck;

/**
 * Every method here throws UnsupportedOperationException instead of answering. The kotlin-reflect
 * type checker it imitates instead computes and returns a result for the given type, constructor
 * or projection.
 */
public interface TypeOps {
    static boolean isClassConstructor(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.TypeConstructor constructorOf(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType upperBoundOf(types.FlexibleType p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType asSimpleType(typemodel.TypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.NotNullType asNotNullType(types.SimpleType p0) {
        throw new UnsupportedOperationException();
    }

    static types.TypeProjection argumentAt(typemodel.TypeMarker p0, int p1) {
        throw new UnsupportedOperationException();
    }

    static boolean isCapturedNotNull(typemodel.CapturedMarker p0) {
        throw new UnsupportedOperationException();
    }

    static int argumentCount(typemodel.TypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType originalOf(types.NotNullType p0) {
        throw new UnsupportedOperationException();
    }

    static boolean sameConstructor(typemodel.ConstructorMarker p0, typemodel.ConstructorMarker p1) {
        throw new UnsupportedOperationException();
    }

    static types.UnwrappedType unwrapType(typemodel.TypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType asSimpleType(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static typemodel.CapturedMarker asCapturedType(Object p0, typemodel.SimpleTypeMarker p1) {
        throw new UnsupportedOperationException();
    }

    static types.NotNullType asNotNullType(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static typemodel.CaptureMarker captureMarkerOf(typemodel.CapturedMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean isStarProjection(types.TypeProjection p0) {
        throw new UnsupportedOperationException();
    }

    static typemodel.VarianceMarker projectionVariance(types.TypeProjection p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType withNullability(typemodel.SimpleTypeMarker p0, boolean p1) {
        throw new UnsupportedOperationException();
    }

    static types.UnwrappedType projectionType(types.TypeProjection p0) {
        throw new UnsupportedOperationException();
    }

    static types.FlexibleType asFlexibleType(typemodel.TypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static void inspectType(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean isIntegerLiteralConstructor(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean isAnyConstructor(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean isDenotable(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean isMarkedNullable(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.UnwrappedType createFlexibleType(Object p0, typemodel.SimpleTypeMarker p1, typemodel.SimpleTypeMarker p2) {
        throw new UnsupportedOperationException();
    }

    static boolean isIntersectionConstructor(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static java.util.Set possibleIntegerTypes(Object p0, typemodel.SimpleTypeMarker p1) {
        throw new UnsupportedOperationException();
    }

    static types.TypeProjection projectionOf(captured.CapturedTypeConstructor p0) {
        throw new UnsupportedOperationException();
    }

    static boolean isFinalClassConstructor(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType captureArguments(typemodel.SimpleTypeMarker p0, typemodel.CaptureMarker p1) {
        throw new UnsupportedOperationException();
    }

    static boolean isSingleClassifierType(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType lowerBoundOf(types.FlexibleType p0) {
        throw new UnsupportedOperationException();
    }

    static void inspectArguments(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static typemodel.ArgumentListMarker argumentsOf(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static typecheck.TypeSubstitution substitutionFor(Object p0, typemodel.SimpleTypeMarker p1) {
        throw new UnsupportedOperationException();
    }

    static types.DynamicType asDynamicType(typemodel.TypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean identicalArguments(typemodel.SimpleTypeMarker p0, typemodel.SimpleTypeMarker p1) {
        throw new UnsupportedOperationException();
    }

    static typecheck.CaptureKind captureKindOf(typemodel.CapturedMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean dependsOnConstructor(descriptors.TypeParameter p0, typemodel.ConstructorMarker p1) {
        throw new UnsupportedOperationException();
    }

    static boolean isNothingConstructor(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static typemodel.TypeMarker normalizeType(Object p0, typemodel.TypeMarker p1) {
        throw new UnsupportedOperationException();
    }

    static java.util.Collection supertypesOf(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

    static types.UnwrappedType capturedLowerType(typemodel.CapturedMarker p0) {
        throw new UnsupportedOperationException();
    }

    static boolean isNullable(typemodel.SimpleTypeMarker p0) {
        throw new UnsupportedOperationException();
    }

    static descriptors.TypeParameter parameterAt(typemodel.ConstructorMarker p0, int p1) {
        throw new UnsupportedOperationException();
    }

    static int parameterCount(typemodel.ConstructorMarker p0) {
        throw new UnsupportedOperationException();
    }

}
