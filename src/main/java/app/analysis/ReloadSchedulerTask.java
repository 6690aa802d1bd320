/*
 * Starts a reload from the last saved device selection, or falls back to an empty view. Mode 0
 * restores the selection on the calling thread and posts the next step to the controller's main
 * handler. That step is a DeviceSettingsTask when a device is found, or else this class in mode 1,
 * which queues the activity's UI task when ready and applies null track data.
 */
package app.analysis;

import android.os.Handler;

import org.cydarel.paiesque.analysis.AnalysisActivity;

import app.task.BackgroundTask;

public final class ReloadSchedulerTask implements Runnable {
    public final int mode;
    public final AnalysisSessionController controller;

    public ReloadSchedulerTask(AnalysisSessionController controller, int i) {
        this.mode = i;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AnalysisSessionController controller = this.controller;
                Handler handler = controller.mainHandler;
                DeviceIdentity last = controller.restoreLastSelection();
                if (last == null) {
                    handler.post(new ReloadSchedulerTask(controller, 1));
                    return;
                } else {
                    handler.post(new DeviceSettingsTask(controller, last, 0));
                    return;
                }
            default:
                AnalysisActivity activity = this.controller.activity;
                if (activity.isReady) {
                    activity.runOnUiThread(new BackgroundTask(activity, false, null, 3));
                }
                // Null is applied even when the activity is not ready.
                activity.applyTrackData(null);
                return;
        }
    }
}
