// coreA-stub
// Stand-in for androidx.preference summary providers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package summary;

public interface SummaryProvider {
}
