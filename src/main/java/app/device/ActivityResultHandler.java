/*
 * Routes an activity result by the request code this handler was built with: code 1 answers the
 * Bluetooth enable prompt, and any other code is handled as the export folder pick. An approved
 * Bluetooth prompt starts a BLE scan and posts a RecordingTask on the main thread. A picked folder
 * gets persistable read and write access, and its URI string is saved in settings.
 */
package app.device;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import app.concurrent.AppExecutors;
import app.log.AppLogger;

import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Handles the results of the Bluetooth enable request (code 1) and of the export folder picker.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    /**
     * Supplies the lifecycle, permission check, BLE manager, content resolver and settings.
     * DeviceSetTracker also reads it to send change notifications.
     */
    public final RecordingActivity activity;

    public ActivityResultHandler(@NonNull RecordingActivity activity, int RequestCode) {
        this.requestCode = RequestCode;
        this.activity = activity;
    }

    public final int requestCode;

    @Override
    public void onActivityResult(ActivityResult result) {
        switch(requestCode) {
            case 1 -> {
                // -1 is Activity.RESULT_OK; a declined or cancelled prompt only logs.
                if (result.getResultCode() == -1) {
                    AppLogger.debug("RecordingActivity", "Bluetooth enabled \u2013 starting BLE discovery");
                    // Only start discovery while resumed and permitted.
                    if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && activity.hasBlePermissions()) {
                        try {
                            // A SecurityException is logged and swallowed, so the task below is
                            // still posted.
                            activity.bleManager.startScan();
                        } catch (SecurityException e) {
                            AppLogger.warn("RecordingActivity", "Cannot start BLE discovery: " + e.getMessage());
                        }

                        AppExecutors.getInstance().mainThread.execute(new RecordingTask(activity, 7));
                    }
                } else {
                    AppLogger.info("RecordingActivity", "Bluetooth enable declined \u2013 heart rate unavailable");
                }
            }

            // Every request code other than 1 lands here.
            default -> {
                if (result.getResultCode() == -1) {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            try {
                                // Persist read+write permission across reboots.
                                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                                // This runs before the URI is saved, so if it throws, nothing is
                                // stored and no toast appears.
                                activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);

                                // Persist the URI.
                                activity.settings.putGeneralString("export_folder_uri", uri.toString());

                                Toast.makeText(activity, "Export folder selected", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                AppLogger.error("RecordingActivity", "Error saving export folder permission", e);
                            }
                        }
                    }
                }
            }
        }
    }
}
