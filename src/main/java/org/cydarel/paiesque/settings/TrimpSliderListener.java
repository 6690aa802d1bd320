/*
 * Routes slider changes on the TRIMP settings screen, with the fixed variant picking the branch.
 * Variants 0 and 1 update the resting or max HR label, the test HR range, the thresholds and the
 * chart. Variant 2 updates the fitness label and chart, and any other variant recomputes the test
 * load and chart marker.
 */
package org.cydarel.paiesque.settings;

import com.google.android.material.slider.Slider;
import app.util.AppUtil;

/**
 * Slider callbacks of the TRIMP settings screen, chosen by {@code variant}.
 */
public final class TrimpSliderListener implements Slider.OnChangeListener {
    public TrimpSliderListener(ITrimpSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final ITrimpSettingsActivity receiver;

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        switch (variant) {
            case 0 -> {
                // Only user drags are handled, because Material Slider reports values set in code
                // with fromUser false, so loading does not reach these refreshes.
                if (fromUser) {
                    int val = (int) value;
                    receiver.hrRestValue.setText(val + " bpm");
                    // The test HR range is synced first, before the threshold texts and the chart
                    // are redrawn.
                    receiver.syncTestHrRange();
                    receiver.updateThresholdTexts();
                    receiver.rebuildChart();
                }
            }
            case 1 -> {
                if (fromUser) {
                    int val = (int) value;
                    receiver.hrMaxValue.setText(val + " bpm");
                    receiver.syncTestHrRange();
                    receiver.updateThresholdTexts();
                    receiver.rebuildChart();
                }
            }
            case 2 -> {
                if (fromUser) {
                    int val = (int) value;
                    // The fitness label depends on both the fitness value and the HR max slider's
                    // value at the moment of the change.
                    int currentMax = (int) receiver.hrMaxSlider.getValue();
                    receiver.fitnessValue.setText(AppUtil.formatLactateThreshold(val, currentMax));
                    receiver.rebuildChart();
                }
            }
            default -> {
                if (fromUser) {
                    int hr = (int) value;
                    receiver.updateTestLoad(hr);
                    if (receiver.chartView != null) {
                        receiver.chartView.setTestHr(hr);
                    }
                }
            }
        }
    }
}
