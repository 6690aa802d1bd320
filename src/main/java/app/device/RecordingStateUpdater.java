/*
 * Applies a new recording/paused pair to the recording screen. While recording, it refreshes the
 * controls, shows the recording or paused state and locks device selection. On a transition from
 * recording to stopped, it cancels pending UI updates, resets the session and, 1.5 s later, posts
 * a RecordingTask with mode 10 to the main looper.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import org.cydarel.paiesque.recording.RecordingActivity;

/** Applies the recording/paused flags to the activity and updates its controls. */
public final class RecordingStateUpdater implements Runnable {

    public final RecordingActivity activity;
    public final boolean recording;
    public final boolean paused;

    public RecordingStateUpdater(RecordingActivity activity, boolean recording, boolean paused) {
        this.activity = activity;
        this.recording = recording;
        this.paused = paused;
    }

    @Override
    public void run() {
        RecordingActivity a = activity;
        // Read before the flags are overwritten, because it is what tells a real stop apart from a
        // repeated not-recording update; the repeated update changes nothing but the flags.
        boolean wasRecording = a.recording;

        a.recording = recording;
        a.paused = paused;

        if (a.recording) {
            a.updateControls();
            a.applyRecordingState(a.paused ? RecordingState.PAUSED : RecordingState.RECORDING);
            a.selectDevicesButton.setEnabled(false);
        } else if (wasRecording) {
            a.uiHandler.removeCallbacks(a.delayedUpdate);
            a.cancelImmediateUpdate();
            a.resetSession();
            new Handler(Looper.getMainLooper()).postDelayed(
                    new RecordingTask(a, 10),
                    1500);
        }
    }
}
