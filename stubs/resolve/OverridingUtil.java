// kotlin-stub
// Stand-in for kotlin-reflect's OverridingUtil, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package resolve;

public class OverridingUtil {
    public void generateOverridesInFunctionGroup(names.Key name, java.util.Collection membersFromSupertypes,
            java.util.Collection membersFromCurrent, descriptors.ClassDescriptor current,
            components.CollectingOverridingStrategy strategy) {
        throw new UnsupportedOperationException();
    }
}
