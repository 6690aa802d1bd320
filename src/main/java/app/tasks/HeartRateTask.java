/*
 * Runs one heart-rate range job off the UI thread, chosen by kind, and then posts its outcome back
 * to the UI thread. Kind 1 deletes through MainActivity's app container, resets the stored TRIMP
 * and RHR/HRV timestamps, shows a toast and reloads the device list. The other kinds count samples
 * through the delete dialog fragment's data service and hand the count, or a failure step, to that
 * fragment. Both paths read the same device id and time range fields.
 */
package app.tasks;

import android.app.Activity;
import android.widget.Toast;

import app.background.ActivityActionTask;
import app.core.SettingsStore;
import app.dispatch2.DispatchRunnable;
import app.heartrate.ui.DeleteHeartRateFragment;
import app.log.AppLogger;
import app.runnables.DeferredUiAction;

import org.cydarel.paiesque.MainActivity;

/**
 * Heart-rate range job for the delete dialog, run off the UI thread. Kind 1 deletes the samples of
 * the device between the two times (unix seconds, both included) for MainActivity; kind 2 counts
 * them for the dialog's preview.
 */
public final class HeartRateTask implements Runnable {
    public final Object host;
    public final int deviceId;
    public final long startUnix;
    public final long endUnix;
    public final int kind;

    public HeartRateTask(Object host, int deviceId, long startUnix, long endUnix, int kind) {
        this.host = host;
        this.deviceId = deviceId;
        this.startUnix = startUnix;
        this.endUnix = endUnix;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) host;
                int deleted = activity.appContainer.deleteHeartRateSamples(deviceId, startUnix, endUnix);
                // When nothing was deleted (a count of zero or below), only ActivityActionTask
                // kind 18 runs on the UI thread, and the settings timestamps, log line, toast and
                // reload are all skipped.
                if (deleted <= 0) {
                    activity.runOnUiThread(new ActivityActionTask(activity, 18));
                    return;
                }
                // Derived values of the affected days are computed again from the remaining
                // samples.
                SettingsStore settings = (SettingsStore) activity.appContainer.settingsManager;
                // Both resets happen while holding the settings object's lock, so other code that
                // locks the same object sees them together.
                synchronized (settings) {
                    settings.resetTrimpTimestamps();
                    settings.resetRhrHrvTimestamps();
                }
                AppLogger.info("MainActivity", "Deleted " + deleted + " heart rate samples");
                activity.runOnUiThread(() -> Toast.makeText(activity, "Deleted " + deleted + " heart rate samples", Toast.LENGTH_SHORT).show());
                // After the deletion, the device list is loaded again, with ActivityActionTask
                // kind 17 passed along to loadDevices.
                activity.loadDevices(new ActivityActionTask(activity, 17));
                break;
            }
            default: {
                DeleteHeartRateFragment fragment = (DeleteHeartRateFragment) host;
                Activity activity = fragment.getActivity();
                // A fragment that is no longer attached to an activity has nowhere to post
                // results, so only its counting flag is cleared and nothing is counted.
                if (activity == null) {
                    fragment.counting = false;
                    return;
                }
                // Unlike the deletion path, counting is wrapped so that a failure is logged and
                // DispatchRunnable kind 15 runs on the UI thread in place of the count result.
                try {
                    int count = fragment.dataService.countHeartRateSamples(deviceId, startUnix, endUnix);
                    activity.runOnUiThread(new DeferredUiAction(count, 6, fragment));
                } catch (Exception e) {
                    AppLogger.error("DeleteHeartRateFragment", "Error counting samples", e);
                    activity.runOnUiThread(new DispatchRunnable(15, fragment));
                }
                break;
            }
        }
    }
}
