package app.analysis;

import android.widget.Toast;

/**
 * Main-thread report of a failed live tick: 0 a tick could not be produced, 1 the session could
 * not be seeded, in which case the live views also go back to their placeholders.
 */
public final class TickErrorTask implements Runnable {
    public final LiveModeController listener;
    public final Exception error;
    public final int kind;

    public TickErrorTask(LiveModeController listener, Exception error, int kind) {
        this.listener = listener;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            listener.resetLiveViews();
        }
        Toast.makeText(listener.analysisActivity, "Live update failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
