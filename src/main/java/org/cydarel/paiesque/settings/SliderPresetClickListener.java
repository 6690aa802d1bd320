/*
 * Click handler that sets the binder's slider to the preset value fixed at construction.
 */
package org.cydarel.paiesque.settings;

import com.google.android.material.slider.Slider;

import intensity.IntensityWindowsBinder;

/**
 * Sets the binder's slider to a preset value.
 */
public final class SliderPresetClickListener implements android.view.View.OnClickListener {
    public SliderPresetClickListener(IntensityWindowsBinder receiver, int presetValue) {
        this.presetValue = presetValue;
        this.receiver = receiver;
    }

    public final int presetValue;
    public final IntensityWindowsBinder receiver;

    @Override
    public final void onClick(android.view.View v) {
        ((Slider) receiver.slider).setValue(presetValue);
    }
}
