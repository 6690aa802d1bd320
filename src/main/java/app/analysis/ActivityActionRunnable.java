package app.analysis;

import app.device.DeviceInfo2;

import android.widget.Toast;

import app.chat.ChatSyncManager;
import app.listeners2.DispatchTask;
import app.concurrent.AppExecutors;
import java.time.LocalDate;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Runnable for actions on AnalysisActivity.
 * The action constant determines which branch is executed.
 */
public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final AnalysisActivity activity;

    public ActivityActionRunnable(AnalysisActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        AnalysisActivity activity = this.activity;
        switch (action) {
            case 0:
                {
                    ChatSyncManager.getInstance(activity).post(null);
                    return;
                }
            case 1:
                {
                    Toast.makeText(activity, "No samples in visible range", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                {
                    Toast.makeText(activity, "Could not write GPX file", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 3:
                {
                    // Same message as action 1.
                    Toast.makeText(activity, "No samples in visible range", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 4:
                {
                    // After a sharing sync. With nothing loaded yet, a full load runs. Otherwise a
                    // reload runs only if a device or an imported source was chosen, and with
                    // neither nothing happens. The spinner lists the devices the sync brought.
                    activity.deviceSpinnerController.refresh(activity.recordingService);
                    AnalysisSessionController loader = activity.trackController;
                    if (loader.session == null) {
                        loader.reloadDates();
                    } else if (loader.selection != null || loader.pendingSource != null) {
                        loader.reloadSession();
                    }
                    return;
                }
            case 5:
                {
                    // Data is built on the calling thread, and only the dispatch moves to the UI
                    // thread. The live device is the recording's participant, else the stored one.
                    DeviceInfo2 liveDevice = activity.trackController.currentDevice();
                    DeviceIdentity data = liveDevice != null
                            ? new DeviceIdentity(liveDevice.deviceId, liveDevice.getDisplayName(), false, null, null) : null;
                    activity.runOnUiThread(new DispatchTask(activity, 20, data));
                    return;
                }
            case 6:
                {
                    Toast.makeText(activity, "No importable samples found", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 7:
                {
                    Toast.makeText(activity, "Export complete", Toast.LENGTH_SHORT).show();
                    // The export target and payload are cleared only once the export has
                    // completed.
                    activity.pendingSession = null;
                    activity.pendingItems = null;
                    return;
                }
            case 8:
                {
                    Toast.makeText(activity, "Import failed", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                // The shared device on screen is gone: the session is loaded again.
                activity.trackController.reloadSession();
                return;
        }
    }
}
