/*
 * Receives the set of permissions granted by the permission request and shows a toast, either with
 * the count or saying none were granted. It then queues DispatchRunnable 2 on the activity's
 * background executor in both cases, so follow-up work runs even when nothing was granted.
 */
package app.background;

import android.widget.Toast;

import java.util.Set;
import java.util.function.Consumer;

import app.dispatch2.DispatchRunnable;

import org.cydarel.paiesque.HealthConnectActivity;

/** Lambda extracted from HealthConnectActivity.java. */
public final class PermissionResultConsumer implements Consumer {
    public final HealthConnectActivity activity;
    public PermissionResultConsumer(HealthConnectActivity o) {
        activity=o;
    }
    @Override public final void accept(Object result) {
        // The result must be a Set: any other type throws ClassCastException here, and a null
        // throws at isEmpty().
        Set granted=(Set) result;
        int i=HealthConnectActivity.RESULT_NONE;
        if (granted.isEmpty()) {
            Toast.makeText(activity,"No permissions granted",Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity,granted.size()+" permissions granted",Toast.LENGTH_SHORT).show();
        }
        activity.backgroundExecutor.execute(new DispatchRunnable(2, activity));
    }
}
