package tasks;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Main-thread step after a chat sync the user pulled to start (kind 22): the pull-to-refresh
 * spinner stops.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ((SwipeRefreshLayout) target).setRefreshing(false);
    }
}
