// coreA-stub
// Stand-in for the Kotlin reflection type model (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package types;

public interface TypeUtils {
    static boolean isErrorType(types.UnwrappedType p0) {
        throw new UnsupportedOperationException();
    }

    static types.SimpleType upperIfFlexible(types.UnwrappedType p0) {
        throw new UnsupportedOperationException();
    }

    static types.TypeProjection starProjection(settings.HrvSettingsDialogTask p0, attributes.TypeAttributes p1) {
        throw new UnsupportedOperationException();
    }

}
