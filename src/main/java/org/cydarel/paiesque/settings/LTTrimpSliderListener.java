/*
 * Routes slider changes on the LT-TRIMP screen to the activity's refresh methods, with the fixed
 * variant picking the branch. Variant 0 updates the resting-HR label and 1 the HR-max label and
 * summary. Variant 2 updates the summary from the new value, and any other variant only the test
 * results and chart marker.
 */
package org.cydarel.paiesque.settings;

import com.google.android.material.slider.Slider;

/**
 * Slider callbacks of the LT-TRIMP settings screen, chosen by {@code variant}.
 */
public final class LTTrimpSliderListener implements Slider.OnChangeListener {
    public LTTrimpSliderListener(LTTrimpSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final LTTrimpSettingsActivity receiver;

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        switch (variant) {
            case 0 -> {
                // Only user drags are handled, because Material Slider reports values set in code
                // with fromUser false; loading stored values therefore does not run these
                // refreshes.
                if (fromUser) {
                    int v = (int) value;
                    receiver.restHrValueText.setText(v + " bpm");
                    // clampTestSlider runs before the test slider's value is read further down, so
                    // the results use the value after clamping.
                    receiver.clampTestSlider();
                    receiver.updateThresholdLabels();

                    receiver.buildChart();
                    receiver.updateTestResults((int) receiver.testHrSlider.getValue());
                }
            }
            case 1 -> {
                if (fromUser) {
                    int v = (int) value;
                    receiver.hrMaxValueText.setText(v + " bpm");
                    receiver.clampTestSlider();
                    receiver.updateSummary(receiver.fitnessSlider.getValue());
                    receiver.updateThresholdLabels();

                    receiver.buildChart();
                    receiver.updateTestResults((int) receiver.testHrSlider.getValue());
                }
            }
            case 2 -> {
                if (fromUser) {
                    receiver.updateSummary(value);
                    receiver.buildChart();
                    receiver.updateTestResults((int) receiver.testHrSlider.getValue());
                }
            }
            default -> {
                if (fromUser) {
                    int hr = (int) value;
                    receiver.updateTestResults(hr);
                    // The chart view may not exist yet; the test results still update without it.
                    if (receiver.chartView != null) {
                        receiver.chartView.setTestHr(hr);
                    }
                }
            }
        }
    }
}
