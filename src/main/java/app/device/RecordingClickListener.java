/*
 * Handles the recording screen's button clicks by kind: 0 hands the settings to a disk task, 1
 * starts, pauses or resumes recording, 2 asks whether to save the session, and any other value
 * opens device selection. Starting runs on the disk executor, while pause and resume are sent to
 * the recording service as intents.
 */
package app.device;

import android.content.Intent;
import android.view.View;

import app.core.SettingsStore;
import app.dialog.AlertDialogBuilder;
import app.concurrent.AppExecutors;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.dialog.AlertParams;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * Click handler for the buttons of {@link RecordingActivity}, selected by {@code kind}.
 */
public final class RecordingClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordingActivity activity;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: SettingsStore s6 = activity.settings;
                            AppExecutors.getInstance().diskIo.execute(new DispatchTask(activity, 4, s6));
                            break;
            // Start needs granted permissions and no recording already active in the service,
            // otherwise the click does nothing; the BLE scan is stopped before the start task is
            // queued.
            case 1: if (!activity.recording) {
                        // --- START RECORDING ---
                        if (activity.hasPermissions && !RecordingService.recordingActive) {
                            AppLogger.info("RecordingActivity", "User initiated recording start");
                            activity.bleManager.stopScan2();
                            AppExecutors.getInstance().diskIo.execute(new RecordingTask(activity, 6));
                        }
                    } else {
                        // --- PAUSE / RESUME ---
                        if (activity.paused) {
                            // A paused recording is resumed and a running one is paused; both need
                            // permissions, or the click is ignored.
                            if (activity.hasPermissions) {
                                AppLogger.info("RecordingActivity", "User resumed recording");
                                activity.startService(new Intent("org.cydarel.paiesque.recording.RESUME", null, activity, RecordingService.class));
                            }
                        } else {
                            if (activity.hasPermissions) {
                                AppLogger.info("RecordingActivity", "User paused recording");
                                activity.startService(new Intent("org.cydarel.paiesque.recording.PAUSE", null, activity, RecordingService.class));
                            }
                        }
                    }
            break;
            case 2: AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                        AlertParams params = (AlertParams) builder.params;
                        params.title = "Save recording?";
                        params.message = "Save the recorded session to the database?";
                        // Only Save gets a listener (kind 0); Cancel gets none.
                        builder.setPositive("Save", new RecordingDialogListener(activity, 0));
                        builder.setNegative("Cancel", null);
                        builder.show();
            break;
            default:
                                // Any other kind opens the device selection.
                                activity.openDeviceSelection();
                                break;
                        }
    }

    public RecordingClickListener(RecordingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
