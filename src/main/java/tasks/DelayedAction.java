package tasks;

import org.cydarel.paiesque.ImportActivity;

/**
 * Kind 12: posted one second after the import screen starts. Selecting the message line starts its
 * marquee, so a message longer than the line scrolls.
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final ImportActivity activity;

    public DelayedAction(int kind, ImportActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.messageView == null) {
            return;
        }
        activity.messageView.setSelected(true);
    }
}
