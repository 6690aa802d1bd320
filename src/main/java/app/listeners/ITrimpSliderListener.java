/*
 * Reacts to value changes on the iTRIMP settings sliders, with the action code choosing which
 * slider it serves. Changes where fromUser is false are ignored in every case. Heart-rate changes
 * refresh their label, clamp and describe the threshold, then redraw the chart.
 */
package app.listeners;

import com.google.android.material.slider.Slider;

import org.cydarel.paiesque.settings.ITrimpSettingsActivity;

/**
 * Action codes: 0 resting HR, 1 max HR, 2 fitness intensity, 3 b exponent, and any other value the
 * test heart rate.
 */
public final class ITrimpSliderListener implements Z0.g {
    public final int action;
    public final ITrimpSettingsActivity activity;

    public ITrimpSliderListener(ITrimpSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void b(Slider slider, float value, boolean fromUser) {
        ITrimpSettingsActivity a = activity;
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
                    a.updateThresholdDescription();
                    a.rebuildChart();
                }
                break;
            case 2:
                if (fromUser) {
                    a.updateIntensityLabel((int) value);
                    a.updateFitnessLabel();
                    a.rebuildChart();
                }
                break;
            case 3:
                if (fromUser) {
                    // Exponent changes are also dropped while the activity's ignoreSliderEvents
                    // flag is set, so neither the label nor the chart changes then.
                    if (!a.ignoreSliderEvents) {
                        a.exponentLabel.setText(a.loadFormat.format(value));
                        a.rebuildChart();
                    }
                }
                break;
            default:
                if (fromUser) {
                    int testHr = (int) value;
                    // The load labels update on every user change, but the chart marker moves only
                    // when a chart view exists.
                    a.updateLoadLabels(testHr);
                    if (a.chartView != null) {
                        a.chartView.setTestHr(testHr);
                    }
                }
                break;
        }
    }
}
