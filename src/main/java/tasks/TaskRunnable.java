package tasks;

import android.app.Activity;

/**
 * Background step of AppUtils.runInBackground (kind 10): runs the work on the executor thread,
 * then hands the follow-up task to the activity's UI thread.
 */
public final class TaskRunnable implements Runnable {
    public final Activity activity;
    public final Runnable work;
    public final Runnable followUp;
    public final int kind;

    public TaskRunnable(Activity activity, Runnable work, Runnable followUp, int kind) {
        this.activity = activity;
        this.work = work;
        this.followUp = followUp;
        this.kind = kind;
    }

    @Override
    public void run() {
        work.run();
        activity.runOnUiThread(followUp);
    }
}
