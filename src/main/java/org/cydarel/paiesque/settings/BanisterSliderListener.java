/*
 * Reacts to slider moves on the Banister settings screen, with mode selecting the slider: mode 0
 * is resting HR, mode 1 maximum HR, mode 2 fitness, mode 3 b, and any other mode the test heart
 * rate. Only changes flagged fromUser act. Values set in code pass the check and do nothing, so
 * filling the sliders while loading triggers no relabelling or redraw.
 */
package org.cydarel.paiesque.settings;

import com.google.android.material.slider.Slider;

import app.util.AppUtil;

/** Unified lambda replacement for BanisterSettingsActivity. */
public final class BanisterSliderListener implements Slider.OnChangeListener {
    public final int mode;
    public final BanisterSettingsActivity activity;

    public BanisterSliderListener(BanisterSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        switch (mode) {
            case 0: {
                BanisterSettingsActivity activity = this.activity;
                if (fromUser) {
                    // The label shows the truncated int, so 58.9 gives "58 bpm". Changing either
                    // heart-rate bound updates the test HR range and the threshold labels before
                    // the chart is rebuilt.
                    activity.hrRestValue.setText(((int) value) + " bpm");
                    activity.updateTestHrRange();
                    activity.updateThresholdLabels();
                    activity.rebuildChart();
                } else {
                    int state = BanisterSettingsActivity.DEFAULT_VALUE;
                }
                break;
            }
            case 1: {
                BanisterSettingsActivity activity = this.activity;
                if (fromUser) {
                    activity.hrMaxValue.setText(((int) value) + " bpm");
                    activity.updateTestHrRange();
                    activity.updateThresholdLabels();
                    activity.rebuildChart();
                } else {
                    int state = BanisterSettingsActivity.DEFAULT_VALUE;
                }
                break;
            }
            case 2: {
                BanisterSettingsActivity activity = this.activity;
                int state = BanisterSettingsActivity.DEFAULT_VALUE;
                if (fromUser) {
                    // The fitness label is formatted from both this value and the current maximum
                    // HR slider value.
                    activity.fitnessValue.setText(AppUtil.formatLactateThreshold((int) value, (int) activity.hrMaxSlider.getValue()));
                    activity.rebuildChart();
                }
                break;
            }
            case 3: {
                BanisterSettingsActivity activity = this.activity;
                if (fromUser) {
                    // While the activity's suppressSliderEvents flag is set, user moves of the b
                    // slider update neither the label nor the chart.
                    if (!activity.suppressSliderEvents) {
                        activity.bValue.setText(activity.loadFormat.format(value));
                        activity.rebuildChart();
                    }
                } else {
                    int state = BanisterSettingsActivity.DEFAULT_VALUE;
                }
                break;
            }
            default: {
                BanisterSettingsActivity activity = this.activity;
                int state = BanisterSettingsActivity.DEFAULT_VALUE;
                if (fromUser) {
                    // The test HR only updates the computed load and the chart marker and does not
                    // rebuild the chart. chartView may be null, so the marker is set only when the
                    // chart exists.
                    int testHr = (int) value;
                    activity.updateTestLoad(testHr);
                    if (activity.chartView != null) {
                        activity.chartView.setTestHr(testHr);
                    }
                }
                break;
            }
        }
    }
}
