package app.tasks;

import android.view.View;
import android.widget.ProgressBar;

import app.trends.DataManager;

/**
 * UI-thread step on the Trends status line (the progress DataManager). Kind 3 shows the line with
 * a running indeterminate bar when busy is true and hides it when false.
 */
public final class DataManagerTask implements Runnable {
    public final DataManager progress;
    public final boolean busy;
    public final int kind;

    public DataManagerTask(DataManager progress, boolean busy, int kind) {
        this.progress = progress;
        this.busy = busy;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                View container = (View) progress.dbManager;
                if (container == null) return;
                if (busy) {
                    ProgressBar bar = (ProgressBar) progress.settingsManager;
                    bar.setVisibility(View.VISIBLE);
                    bar.setIndeterminate(true);
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
