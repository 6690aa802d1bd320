/*
 * Shows a single-choice dialog built with an e_2 builder, either for minimum GPS accuracy (mode 0)
 * or for the recording interval (any other mode). Both branches are the same apart from the
 * heading and the mode handed to ApplyClickListener. The labels are the displayed choices, the
 * values array and settings store go to the listener, and selectedIndex marks the entry shown as
 * chosen.
 */
package app.device;

import b3.e_2;
import g.b_2;
import app.core.SettingsStore;
import org.cydarel.paiesque.recording.RecordingActivity;

public final class IntervalDialogTask implements Runnable {

    /** 0 shows the GPS accuracy choice, anything else the recording interval choice. */
    public final int mode;

    public final RecordingActivity activity;

    public final String[] labels;

    /**
     * A position in labels, not one of the values.
     */
    public final int selectedIndex;

    public final SettingsStore settings;

    public final int[] values;

    public IntervalDialogTask(RecordingActivity recordingActivity, String[] labels, int selectedIndex, SettingsStore settings, int[] values, int mode) {
        this.mode = mode;
        this.activity = recordingActivity;
        this.labels = labels;
        this.selectedIndex = selectedIndex;
        this.settings = settings;
        this.values = values;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                RecordingActivity activity = this.activity;
                e_2 builder = new e_2(activity);
                b_2 params = (b_2) builder.d;
                params.d = "Minimum GPS accuracy";
                // The listener is built with mode 0 here and 1 in the other branch, matching this
                // task's branch; it receives the same values array that sits beside the labels.
                ApplyClickListener listener = new ApplyClickListener(activity, this.settings, this.values, 0);
                params.p = this.labels;
                params.r = listener;
                params.u = this.selectedIndex;
                params.t = true;
                builder.n("Cancel", null);
                builder.s();
                return;
            }
            default: {
                RecordingActivity activity1 = this.activity;
                e_2 builder1 = new e_2(activity1);
                b_2 params1 = (b_2) builder1.d;
                params1.d = "Recording interval";
                ApplyClickListener listener1 = new ApplyClickListener(activity1, this.settings, this.values, 1);
                params1.p = this.labels;
                params1.r = listener1;
                params1.u = this.selectedIndex;
                params1.t = true;
                builder1.n("Cancel", null);
                builder1.s();
                return;
            }
        }
    }
}
