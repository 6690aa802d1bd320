/*
 * Refreshes the GPS status and schedules a UI update on the recording activity held by the service
 * connector, but only while the activity is not finishing and not recording. Both kinds run the
 * same steps.
 */
package app.device;

import org.cydarel.paiesque.recording.RecordingActivity;

public final class RecordingFinishTask implements Runnable {
    public final int kind;
    public final ServiceConnector owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                        RecordingActivity activity = (RecordingActivity) owner.target;
                        // Skipping a finishing activity avoids touching views that are being torn
                        // down; while recording, neither update is made.
                        if (!activity.isFinishing() && !activity.recording) {
                            activity.updateGpsStatus();
                            activity.scheduleUiUpdate();
                        }
                        break;
            default:
                        RecordingActivity activity2 = (RecordingActivity) owner.target;
                        if (!activity2.isFinishing() && !activity2.recording) {
                            activity2.updateGpsStatus();
                            activity2.scheduleUiUpdate();
                        }
                        break;
                }
    }

    public RecordingFinishTask(ServiceConnector owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
