package app.task;

import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * UI step after the recording screen has read its settings (kind 3): the sample interval button
 * shows the stored interval, in the same form as after choosing one ("Every 5s").
 */
public final class DeviceStatusTask implements Runnable {
    public final int kind;
    public final RecordingActivity activity;
    public final int sampleIntervalSec;
    public final int gpsAccuracyMetres;

    public DeviceStatusTask(RecordingActivity activity, int sampleIntervalSec, int gpsAccuracyMetres, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.sampleIntervalSec = sampleIntervalSec;
        this.gpsAccuracyMetres = gpsAccuracyMetres;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
        activity.sampleIntervalButton.setText("Every " + sampleIntervalSec + "s");
    }
}
