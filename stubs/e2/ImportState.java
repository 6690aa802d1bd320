// Stands for Media3 ExoPlayer's ExoPlayerImplInternal, named only by the message-delivery
// constructor of app.runnables.DispatchRunnable (kind 14) that the shrinker merged in; no app code
// builds that kind.
package e2;

public final class ImportState {
    private ImportState() {
    }
}
