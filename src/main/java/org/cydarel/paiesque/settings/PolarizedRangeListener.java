package org.cydarel.paiesque.settings;

import com.google.android.material.slider.RangeSlider;

import java.util.List;

public final class PolarizedRangeListener implements RangeSlider.OnChangeListener {
    public final PolarizedSettingsActivity activity;

    public PolarizedRangeListener(PolarizedSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onValueChange(RangeSlider slider, float val, boolean fromUser) {
        // Only user drags are clamped; programmatic changes return here.
        if (!fromUser) {
            int state = PolarizedSettingsActivity.NO_VALUE;
            return;
        }
        PolarizedSettingsActivity activity = this.activity;
        List<Float> vals = activity.rangeSlider.getValues();
        if (vals.size() < 2) return;
        float from = vals.get(0);
        float to = vals.get(1);
        // The start is held in 20–90, so 15 becomes 20, and the end is clamped against it.
        float clampedFrom = (from < 20.0F) ? 20.0F : ((from > 90.0F) ? 90.0F : from);
        float diff = Math.abs(clampedFrom - from);
        float clampedTo = PolarizedSettingsActivity.constrainSplit(clampedFrom, to);
        float diffTo = Math.abs(clampedTo - to);
        // A shift over 0.1 resets the thumbs and refreshes the display (setValues reports back
        // as a programmatic change, which returns above). Smaller gaps count as float noise and
        // only refresh the target display.
        if (diff > 0.1F || diffTo > 0.1F) {
            activity.rangeSlider.setValues(clampedFrom, clampedTo);
            activity.updateDisplay();
        } else {
            activity.updateDisplay();
        }
    }
}
