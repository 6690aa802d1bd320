/*
 * Runnable steps of the TRIMP settings screen, selected by a fixed variant. Variant 0 finishes the
 * activity with RESULT_OK, and 1 loads the stored profile for display. Any other variant rebuilds
 * the chart and recomputes the test load from the test slider's current value.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

import charts.ZoneFormatter;

/**
 * Background and UI steps of the TRIMP settings screen, chosen by {@code variant}.
 */
public final class TrimpSettingsRunnable implements Runnable {
    public TrimpSettingsRunnable(ITrimpSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final ITrimpSettingsActivity receiver;

    @Override
    public final void run() {
        switch (variant) {
            case 0 -> {
                receiver.setResult(Activity.RESULT_OK);
                receiver.finish();
            }
            case 1 -> {
                // Reads the stored values, then hands the clamped results to the UI thread through
                // TrimpSettingsTask mode 1.
                int restHr = receiver.settings.getRestingHeartRate();
                int hrMax = receiver.settings.getHrMaxManualValue();
                int fitness = receiver.settings.getFitness();
                // Unlike the LT-TRIMP screen, this reads the second threshold method setting,
                // which is passed on unchanged.
                String threshold = receiver.settings.getTrimpThresholdMethod2();
                String thresholdData = receiver.settings.getLactateModel();

                // Basic Sanitization
                final int finalRestHr = Math.max(35, Math.min(85, restHr));
                final int finalHrMax = Math.max(120, Math.min(210, hrMax));
                final int finalFitness = Math.max(0, Math.min(100, fitness));
                final String zonePercentText = ZoneFormatter.normalizeModel(thresholdData);

                receiver.runOnUiThread(new TrimpSettingsTask(receiver, finalRestHr, finalHrMax, finalFitness, threshold, zonePercentText, 1));
            }
            default -> {
                receiver.rebuildChart();
                receiver.updateTestLoad((int) receiver.testHrSlider.getValue());
            }
        }
    }
}
