/*
 * Hands a dialog button press to a background task. onClick bundles the stored activity, settings
 * store and index array with the pressed button id and the dialog into a SettingsUpdateTask, then
 * submits it to the shared background executor. The settings work therefore runs off the UI
 * thread.
 */
package app.device;

import android.content.DialogInterface;

import app.concurrent.AppExecutors;
import app.core.SettingsStore;

import org.cydarel.paiesque.recording.RecordingActivity;

public final class ApplyClickListener implements DialogInterface.OnClickListener {
    public final RecordingActivity activity;
    public final SettingsStore prefs;
    /**
     * Chooses the last int argument given to SettingsUpdateTask: mode 0 passes 1, and any other
     * mode passes 0.
     */
    public final int mode;
    public final int[] indices;

    public ApplyClickListener(RecordingActivity recordingActivity, SettingsStore settingsStore, int[] indices, int mode) {
        this.mode = mode;
        this.activity = recordingActivity;
        this.prefs = settingsStore;
        this.indices = indices;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                RecordingActivity recordingActivity = this.activity;
                SettingsStore settingsStore = this.prefs;
                int[] selectedIndices = this.indices;
                int noOptions = RecordingActivity.NO_OPTIONS;
                // The pressed button id and the dialog itself travel with the task, and onClick
                // returns without waiting for the task to finish.
                AppExecutors.getInstance().background.execute(new SettingsUpdateTask(recordingActivity, settingsStore, selectedIndices, which, dialogInterface, 1));
                return;
            default:
                RecordingActivity recordingActivity2 = this.activity;
                SettingsStore settingsStore2 = this.prefs;
                int[] selectedIndices2 = this.indices;
                int noOptions2 = RecordingActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new SettingsUpdateTask(recordingActivity2, settingsStore2, selectedIndices2, which, dialogInterface, 0));
                return;
        }
    }
}
