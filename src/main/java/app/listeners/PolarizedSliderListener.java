/*
 * Keeps the polarized range slider's two thumbs within limits after user changes, and refreshes
 * the zone labels when no correction was needed.
 */
package app.listeners;

import java.util.List;

import org.cydarel.paiesque.settings.PolarizedSettingsActivity;

public final class PolarizedSliderListener implements Z0.a_2 {
    public final PolarizedSettingsActivity activity;

    public PolarizedSliderListener(PolarizedSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Z0.d_2 slider, float value, boolean fromUser) {
        if (fromUser) {
            // Get proposed values
            List<Float> values = activity.rangeSlider.getValues();
            // With fewer than two values there is no lower and upper pair, so the change is
            // ignored.
            if (values.size() < 2) return;

            float lower = values.get(0);
            float upper = values.get(1);

            // Prevent going below 50 or above 90
            float clampedLower = lower;
            if (lower < 50f) {
                clampedLower = 50f;
            } else if (lower > 90f) {
                clampedLower = 90f;
            }

            // Clamp the upper value against the lower one
            float clampedUpper = PolarizedSettingsActivity.clampRange(clampedLower, upper);

            // Differences of 0.1 or less count as unchanged. For example, a lower value of 45 is
            // reset to 50 through setValues, while an in-range pair just updates the zone labels.
            if (Math.abs(clampedLower - lower) > 0.1f || Math.abs(clampedUpper - upper) > 0.1f) {
                activity.rangeSlider.setValues(clampedLower, clampedUpper);
            } else {
                activity.updateZoneLabels();
            }
        }
    }
}
