// coreA-stub
// Stand-in for kotlinx.coroutines cancellation, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package cancellation;

public interface CancelListener {
}
