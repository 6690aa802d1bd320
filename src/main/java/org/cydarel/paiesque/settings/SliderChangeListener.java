/*
 * Reacts to user slider moves on two screens, with mode choosing both the slider and the activity
 * type. Mode 0 updates the ACWR acute-window label, mode 1 the chronic-window label, and any other
 * mode the PAI calibration label and chart. Only changes flagged fromUser act. The activity is
 * cast by mode, so the wrong activity type for a mode throws ClassCastException.
 */
package org.cydarel.paiesque.settings;

import com.google.android.material.slider.Slider;

import androidx.appcompat.app.AppCompatActivity;

import app.log.AppLogger;

/** Unified lambda replacement for AcwrSettingsActivity, PAISettingsActivity. */
public final class SliderChangeListener implements Slider.OnChangeListener {
    public final int mode;
    public final AppCompatActivity activity;

    public SliderChangeListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onValueChange(Slider slider, float val, boolean fromUser) {
        switch (mode) {
            case 0: {
                AcwrSettingsActivity activity = (AcwrSettingsActivity) this.activity;
                int state = AcwrSettingsActivity.DEFAULT_VALUE;
                if (fromUser) {
                    // The float is truncated to int before display.
                    activity.setAcuteDisplay((int) val);
                }
                break;
            }
            case 1: {
                AcwrSettingsActivity activity = (AcwrSettingsActivity) this.activity;
                int state = AcwrSettingsActivity.DEFAULT_VALUE;
                if (fromUser) {
                    activity.setChronicDisplay((int) val);
                }
                break;
            }
            default: {
                PAISettingsActivity activity = (PAISettingsActivity) this.activity;
                int state = PAISettingsActivity.ZERO_VALUE;
                if (fromUser) {
                    try {
                        // The slider holds the natural log of the calibration, so the label shows
                        // e raised to the slider value: 0 shows 1, and 0.5 shows about 1.65.
                        double exp = Math.exp((double) val);
                        activity.calibrationValueText.setText(activity.valueFormat.format(exp));
                        activity.refreshChart();
                    } catch (Exception exp) {
                        AppLogger.error("PAISettingsActivity", "Error in slider listener", exp);
                    }
                }
                break;
            }
        }
    }
}
