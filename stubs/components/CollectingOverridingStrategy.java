// kotlin-stub
// Stand-in for kotlin-reflect's the overriding strategy that collects fake overrides, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package components;

public final class CollectingOverridingStrategy {
    public CollectingOverridingStrategy(serialization.ErrorReporter errorReporter, java.util.Set result, boolean isStaticContext) {
    }
}
