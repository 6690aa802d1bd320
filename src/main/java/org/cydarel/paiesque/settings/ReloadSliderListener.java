/*
 * Calls the binder's refresh on every value change of a slider it is attached to; both variants do
 * the same thing.
 */
package org.cydarel.paiesque.settings;

import intensity.IntensityWindowsBinder;
import com.google.android.material.slider.Slider;

/**
 * Refreshes the intensity windows whenever one of their sliders changes.
 */
public final class ReloadSliderListener implements Slider.OnChangeListener {
    public ReloadSliderListener(IntensityWindowsBinder receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final IntensityWindowsBinder receiver;

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        // fromUser is not checked, so changes made in code refresh the binder just as user drags
        // do.
        switch (variant) {
            case 0 -> receiver.refresh();
            default -> receiver.refresh();
        }
    }
}
