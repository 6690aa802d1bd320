/*
 * Reacts to slider changes on the global settings screen, with mode picking the slider. Modes 0
 * and 1 write the acute and chronic window labels in days. Mode 2 refreshes the fitness value and,
 * for user changes, also updates the scientific note and may schedule a refresh. Mode 3 and the
 * default write the manual resting and maximum heart rate labels.
 */
package org.cydarel.paiesque.settings;

import com.google.android.material.slider.Slider;

public final class GlobalSettingsSliderListener implements Slider.OnChangeListener {
    public final GlobalSettingsActivity activity;
    public final int mode;

    public GlobalSettingsSliderListener(GlobalSettingsActivity globalSettingsActivity, int i) {
        this.mode = i;
        this.activity = globalSettingsActivity;
    }

    @Override // controls.SliderChangeListener
    public final void onValueChange(Slider slider, float f, boolean z) {
        GlobalSettingsActivity globalSettingsActivity = this.activity;
        switch (this.mode) {
            case 0:
                if (!z) {
                    int i = GlobalSettingsActivity.DEFAULT_MODE;
                    return;
                }
                // e.g. a value of 28.0 is shown as "28 days".
                globalSettingsActivity.acuteWindowValueView.setText(((int) f) + " days");
                return;
            case 1:
                if (!z) {
                    int i2 = GlobalSettingsActivity.DEFAULT_MODE;
                    return;
                }
                globalSettingsActivity.chronicWindowValueView.setText(((int) f) + " days");
                return;
            case 2:
                int i3 = GlobalSettingsActivity.DEFAULT_MODE;
                globalSettingsActivity.updateFitnessValue((int) f);
                globalSettingsActivity.updateFitnessValue((int) globalSettingsActivity.fitnessSlider.getValue());
                if (z) {
                    globalSettingsActivity.updateScientificNote();
                    // A refresh is scheduled only while the app-calculated resting heart rate
                    // button is checked.
                    if (globalSettingsActivity.rhrAppButton.isChecked()) {
                        globalSettingsActivity.scheduleRefresh();
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // This update is skipped while the activity's busy flag is set, even for user
                // changes.
                if (!globalSettingsActivity.busy && z) {
                    globalSettingsActivity.rhrManualValueView.setText(String.valueOf((int) f));
                }
                return;
            default:
                if (!globalSettingsActivity.suppressSliderEvents && z) {
                    globalSettingsActivity.hrmaxManualValueView.setText(String.valueOf((int) f));
                }
                // Runs on every change, user or not, so the fitness display is recomputed after
                // each maximum heart rate change.
                globalSettingsActivity.updateFitnessValue((int) globalSettingsActivity.fitnessSlider.getValue());
                return;
        }
    }
}
