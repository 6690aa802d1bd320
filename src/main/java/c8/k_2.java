package c8;

import android.view.View;

import app.background.ActivityActionTask;
import app.trends.CoordinatorSnapshot;
import app.trends.CoordinatorState;
import app.trends.DataManager;

/**
 * Shrinker-merged UI runnable. Kind 21 shows a coordinator snapshot in the Trends status line of
 * the progress manager: IDLE hides the line, ERROR shows its text with the retry action stored in
 * the manager, every other state shows its text and progress (total 0 = indeterminate).
 */
public final class k_2 implements Runnable {
    public final DataManager progress;
    public final int kind;
    public final Object value;

    public k_2(DataManager progress, int kind, Object value) {
        this.progress = progress;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                CoordinatorSnapshot snapshot = (CoordinatorSnapshot) value;
                View container = (View) progress.dbManager;
                if (container == null) return;
                if (snapshot.status == CoordinatorState.IDLE) {
                    container.setVisibility(View.GONE);
                } else if (snapshot.status == CoordinatorState.ERROR) {
                    progress.showStatus(snapshot.text, -1, 0, (ActivityActionTask) progress.dbExecutor);
                } else if (snapshot.status == CoordinatorState.PAUSED || snapshot.status == CoordinatorState.WAITING) {
                    progress.showStatus(snapshot.text, -1, 0, null);
                } else {
                    progress.showStatus(snapshot.text, snapshot.done, snapshot.total, null);
                }
                break;
            }
        }
    }
}
