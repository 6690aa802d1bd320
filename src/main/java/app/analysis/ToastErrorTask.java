/*
 * Shows an error toast on the analysis activity for a failed share (mode 0), import (mode 1) or
 * export (any other mode), with the exception message appended. Import uses a short toast and the
 * others a long one. The task posts nothing itself, so it has to run on a thread with a Looper,
 * such as the main thread.
 */
package app.analysis;

import android.widget.Toast;

import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class ToastErrorTask implements Runnable {
    public final int mode;
    public final AnalysisActivity activity;
    public final Exception error;

    public ToastErrorTask(AnalysisActivity activity, Exception e, int i) {
        this.mode = i;
        this.activity = activity;
        this.error = e;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = AnalysisActivity.initialMode;
                // A null exception message appears as the text "null" through string
                // concatenation.
                Toast.makeText(this.activity, "Share failed: " + this.error.getMessage(), Toast.LENGTH_LONG).show();
                return;
            case 1:
                int i2 = AnalysisActivity.initialMode;
                Toast.makeText(this.activity, "Import failed: " + this.error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            default:
                int i3 = AnalysisActivity.initialMode;
                Toast.makeText(this.activity, "Export failed: " + this.error.getMessage(), Toast.LENGTH_LONG).show();
                return;
        }
    }
}
