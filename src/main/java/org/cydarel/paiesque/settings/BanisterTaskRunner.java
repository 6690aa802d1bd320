/*
 * Runs UI-side steps for the Banister settings screen, chosen by mode. Mode 0 reads the stored
 * settings, clamps resting HR to 35–85, maximum HR to 120–210 and fitness to 0–100, normalizes the
 * lactate model, and posts a BanisterUiUpdater in mode 1 to fill the form. Mode 1 rebuilds the
 * chart and recomputes the test load. Any other mode reports success and closes the screen;
 * BanisterUiUpdater posts this after it saves.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

import charts.ZoneFormatter;

/** Unified lambda replacement for BanisterSettingsActivity. */
public final class BanisterTaskRunner implements Runnable {
    public final int mode;
    public final BanisterSettingsActivity activity;

    public BanisterTaskRunner(BanisterSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                BanisterSettingsActivity activity = this.activity;
                int restingHr = activity.settings.getRestingHeartRate();
                int maxHr = activity.settings.getHrMaxManualValue();
                int fitness = activity.settings.getFitness();
                double rsM1M2 = activity.settings.getBanisterB();
                String threshold = activity.settings.getTrimpThresholdMethod1();
                String lactateModel = activity.settings.getLactateModel();
                // Stored values outside the slider ranges are pulled in before display, so a
                // resting HR of 30 shows as 35 and a maximum HR of 220 shows as 210.
                activity.runOnUiThread(
                    new BanisterUiUpdater(activity,
                        Math.max(35, Math.min(85, restingHr)),
                        Math.max(120, Math.min(210, maxHr)),
                        Math.max(0, Math.min(100, fitness)),
                        rsM1M2,
                        threshold,
                        ZoneFormatter.normalizeModel(lactateModel),
                        1));
                break;
            }
            case 1: {
                BanisterSettingsActivity activity = this.activity;
                int loadMethod = BanisterSettingsActivity.DEFAULT_VALUE;
                activity.rebuildChart();
                // The load is recomputed from the test slider's current value, truncated to int.
                activity.updateTestLoad((int) activity.testHrSlider.getValue());
                break;
            }
            default: {
                int state = BanisterSettingsActivity.DEFAULT_VALUE;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            }
        }
    }
}
