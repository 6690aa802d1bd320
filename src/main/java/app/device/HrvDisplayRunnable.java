/*
 * Shows or hides the HRV label on the recording screen, using the value and the TextView given at
 * construction.
 */
package app.device;

import android.widget.TextView;

import org.cydarel.paiesque.recording.RecordingActivity;

public final class HrvDisplayRunnable implements Runnable {
    public final double suppressBelowHr;
    public final RecordingActivity activity;
    public final TextView updatedIntervalMs;

    public HrvDisplayRunnable(final RecordingActivity activity, final double suppressBelowHr, final TextView updatedIntervalMs) {
        this.activity = activity;
        this.suppressBelowHr = suppressBelowHr;
        this.updatedIntervalMs = updatedIntervalMs;
    }

    @Override
    public final void run() {
        // Truncates to whole milliseconds, and any negative result hides the label: 42.9 shows "
        // HRV 42 ms" in the secondary text colour, -1 sets GONE, and -0.5 truncates to 0 and is
        // still shown.
        final int hrvMs = (int)this.suppressBelowHr;
        final TextView textView = this.updatedIntervalMs;
        if (hrvMs >= 0) {
            textView.setText("  HRV " + hrvMs + " ms");
            textView.setTextColor(this.activity.getSecondaryTextColor());
            textView.setVisibility(0);
            return;
        }
        textView.setText("");
        textView.setVisibility(8);
    }
}
