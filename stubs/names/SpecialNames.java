// kotlin-stub
// Stand-in for kotlin-reflect's SpecialNames, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package names;

public final class SpecialNames {
    public static Key safeIdentifierForNoName;

    private SpecialNames() {
    }
}
