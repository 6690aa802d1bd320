/*
 * Runnable steps of the LT-TRIMP screen selected by a fixed variant. Variant 0 redraws the chart
 * and test results from the current test slider, and 1 finishes the activity with RESULT_OK. Any
 * other variant reads the stored profile and posts it, clamped, to the UI thread as
 * LTTrimpApplyTask variant 1.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

import charts.ZoneFormatter;

/**
 * Background and UI steps of the LT-TRIMP settings screen, chosen by {@code variant}.
 */
public final class LTTrimpUiTask implements Runnable {
    public LTTrimpUiTask(LTTrimpSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final LTTrimpSettingsActivity receiver;

    @Override
    public final void run() {
        switch (variant) {
            case 0 -> {
                receiver.buildChart();
                receiver.updateTestResults((int) receiver.testHrSlider.getValue());
            }
            case 1 -> {
                receiver.setResult(Activity.RESULT_OK);
                receiver.finish();
            }
            default -> {
                int restHr = receiver.settings.getRestingHeartRate();
                int hrMax = receiver.settings.getHrMaxManualValue();
                int fitness = receiver.settings.getFitness();
                String method = receiver.settings.getTrimpThresholdMethod3();
                String thresholdData = receiver.settings.getLactateModel();

                // Basic Sanitization
                final int finalRestHr = Math.max(35, Math.min(85, restHr));
                final int finalHrMax = Math.max(120, Math.min(210, hrMax));
                final int finalFitness = Math.max(0, Math.min(100, fitness));
                final String zonePercentText = ZoneFormatter.normalizeModel(thresholdData);

                // The normalised lactate model goes into the zone slot and the threshold method
                // into the method slot of LTTrimpApplyTask.
                receiver.runOnUiThread(new LTTrimpApplyTask(receiver, finalRestHr, finalHrMax, finalFitness, zonePercentText, method, 1));
            }
        }
    }
}
