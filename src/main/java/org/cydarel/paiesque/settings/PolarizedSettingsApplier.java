/*
 * Pushes loaded polarized settings into the screen in a single run. It sets the range slider
 * thumbs and refreshes the display. It then gives the intensity window binder the stored flag,
 * DayMetrics, slider values and option, and finally redraws the binder's labels and zones.
 */
package org.cydarel.paiesque.settings;

import android.widget.RadioButton;

import com.google.android.material.slider.Slider;

import intensity.IntensityWindowsBinder;

public final class PolarizedSettingsApplier implements Runnable {
    public final DayMetrics zoneSettings;
    public final float lowValue;
    public final float highValue;
    public final int sliderValue1;
    public final int sliderValue2;
    public final boolean useFirstOption;
    public final boolean applyFlag;
    public final PolarizedSettingsActivity activity;

    public PolarizedSettingsApplier(PolarizedSettingsActivity settingsActivity, float f, float f2, int i, int i2, boolean z, boolean z2, DayMetrics zoneSettings) {
        this.activity = settingsActivity;
        this.lowValue = f;
        this.highValue = f2;
        this.sliderValue1= i;
        this.sliderValue2 =i2;
        this.useFirstOption = z;
        this.applyFlag = z2;
        this.zoneSettings = zoneSettings;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // updating is raised only around setValues, marking that change as coming from code;
        // updateDisplay then runs with it cleared.
        this.activity.updating = true;
        this.activity.rangeSlider.setValues(Float.valueOf(this.lowValue), Float.valueOf(this.highValue));
        this.activity.updating = false;
        this.activity.updateDisplay();
        IntensityWindowsBinder intensityWindowsBinder = this.activity.intensityWindowsBinder;

        intensityWindowsBinder.applyFlag = this.applyFlag;
        intensityWindowsBinder.zoneSettings = this.zoneSettings;
        Slider slider = (Slider) intensityWindowsBinder.firstSlider;
        // Stored values are clamped into the slider's range, e.g. 40 on a 1 to 28 slider becomes
        // 28, since a Material Slider rejects values outside valueFrom..valueTo.
        slider.setValue(Math.max(slider.getValueFrom(), Math.min(slider.getValueTo(), this.sliderValue1)));
        Slider slider2 = (Slider) intensityWindowsBinder.secondSlider;
        slider2.setValue(Math.max(slider2.getValueFrom(), Math.min(slider2.getValueTo(), this.sliderValue2)));

        (this.useFirstOption ? (RadioButton) intensityWindowsBinder.firstOption : (RadioButton) intensityWindowsBinder.secondOption).setChecked(true);
        // Labels and zones are refreshed last, so they read the final slider and option state.
        intensityWindowsBinder.refreshLabels();
        intensityWindowsBinder.refreshZones();
    }
}
