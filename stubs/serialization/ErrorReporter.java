// kotlin-stub
// Stand-in for kotlin-reflect's ErrorReporter, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package serialization;

public interface ErrorReporter {
}
