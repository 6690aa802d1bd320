// recording-stub (class listed for coreB; added because every `new DispatchRunnable(int, ...)` in
// the recording screens was ambiguous while it was missing)
// Stand-in for the Media3/ExoPlayer type (shrunk name e2.ImportState) that app.runnables.
// DispatchRunnable's kind-14 constructor takes next to the player message and does not keep.
// Nothing in the app creates it.
package e2;

public class ImportState {
}
