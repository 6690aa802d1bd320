// coreA-stub
// Stand-in for kotlin-reflect class resolution, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package resolve;

public interface ClassResolver {
    static BuiltIns builtIns(settings.HrvSettingsDialogTask p0) {
        throw new UnsupportedOperationException();
    }

    interface BuiltIns {
        types.TypeRef getNothingType();
    }
}
