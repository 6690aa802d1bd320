// Stand-in for Material's SnackbarManager.SnackbarRecord, merged into the app by the shrinker: one
// queued bar, held weakly, with its duration (LENGTH_* constant or milliseconds).
package snackbar;

import java.lang.ref.WeakReference;

public final class SnackbarEntry {
    public final WeakReference<SnackbarCallback> callbackRef;
    public int duration;

    public SnackbarEntry(int duration, SnackbarCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
        this.duration = duration;
    }
}
