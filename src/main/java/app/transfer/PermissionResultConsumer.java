/*
 * Turns the set returned by a Health Connect permission request into a short toast, then queues a
 * status refresh on the activity's background executor.
 */
package app.transfer;

import android.widget.Toast;

import app.dispatch2.DispatchRunnable;

import java.util.Set;
import java.util.function.Consumer;

import org.cydarel.paiesque.HealthConnectActivity;

/**
 * Every result, including an empty set, shows a count toast and then queues DispatchRunnable kind 2 on
 * the activity's executor.
 */
public final class PermissionResultConsumer implements Consumer {
    public final HealthConnectActivity activity;

    public PermissionResultConsumer(HealthConnectActivity healthConnectActivity) {
        this.activity = healthConnectActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        Set set = (Set) obj;
        HealthConnectActivity healthConnectActivity = this.activity;
        // An empty set shows "No permissions granted". Otherwise the toast gives the set size, so
        // three grants show "3 permissions granted".
        if (set.isEmpty()) {
            Toast.makeText(healthConnectActivity, "No permissions granted", 0).show();
        } else {
            Toast.makeText(healthConnectActivity, set.size() + " permissions granted", 0).show();
        }
        healthConnectActivity.backgroundExecutor.execute(new DispatchRunnable(2, healthConnectActivity));
    }
}
