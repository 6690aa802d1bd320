/*
 * Reacts to user changes on the LT-TRIMP settings sliders, with the action code selecting the
 * slider. Programmatic changes, where fromUser is false, do nothing.
 */
package app.listeners;

import com.google.android.material.slider.Slider;

import org.cydarel.paiesque.settings.LTTrimpSettingsActivity;

/**
 * Action codes: 0 resting HR, 1 max HR, 2 intensity, and any other value the test heart rate.
 */
public final class LTTrimpSliderListener implements Z0.g {
    public final int action;
    public final LTTrimpSettingsActivity activity;

    public LTTrimpSliderListener(LTTrimpSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void b(Slider slider, float value, boolean fromUser) {
        LTTrimpSettingsActivity a = activity;
        switch (action) {
            case 0:
                if (fromUser) {
                    int _rhr = (int) value;
                    a.restingHrLabel.setText(_rhr + " bpm");
                    a.clampThresholdSlider();
                    a.updateThresholdDescription();
                    a.rebuildChart();
                }
                break;
            case 1:
                if (fromUser) {
                    int _mhr = (int) value;
                    a.maxHrLabel.setText(_mhr + " bpm");
                    a.clampThresholdSlider();
                    // Unlike a resting HR change, a max HR change also rewrites the intensity
                    // label, passing in the intensity slider's current value.
                    a.updateIntensityLabel(a.intensitySlider.getValue());
                    a.updateThresholdDescription();
                    a.rebuildChart();
                }
                break;
            case 2:
                if (fromUser) {
                    a.updateIntensityLabel(value);
                    a.rebuildChart();
                }
                break;
            default:
                if (fromUser) {
                    int testHr = (int) value;
                    // The load labels always update; the chart's test HR is set only if the chart
                    // view exists.
                    a.updateLoadLabels(testHr);
                    if (a.chartView != null) {
                        a.chartView.setTestHr(testHr);
                    }
                }
                break;
        }
    }
}
