/*
 * Final or loading step of the sleep settings screen, by fixed variant. Variant 0 sets RESULT_OK
 * and finishes the activity, which is what a completed save posts. Any other variant reads the
 * stored window, recovery data source and rhr algorithm and posts them to the UI thread as
 * SleepSettingsSaveTask variant 0.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

/**
 * Closes the sleep settings screen (variant 0) or reloads its values from storage.
 */
public final class SleepSettingsRefreshTask implements Runnable {
    public SleepSettingsRefreshTask(SleepSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final SleepSettingsActivity receiver;

    @Override
    public final void run() {
        switch (variant) {
            case 0 -> {
                receiver.setResult(Activity.RESULT_OK);
                receiver.finish();
            }
            default -> {
                // Reload the values from storage
                var store = receiver.sleepSettingsManager.store;
                int freshStartHour = store.getSleepStartHour();
                int freshStartMinute = store.getSleepStartMinute();
                int freshEndHour = store.getSleepEndHour();
                int freshEndMinute = store.getSleepEndMinute();
                String freshDataSource = receiver.sleepSettingsManager.store.getRecoveryDataSource();
                // A missing rhr_algorithm key reads as "sustained", the same fallback the save
                // path uses.
                String freshRhrAlgorithm = receiver.settings.getStringSetting("rhr_algorithm", "sustained");

                // Update UI with the stored values
                receiver.runOnUiThread(new SleepSettingsSaveTask(receiver, freshStartHour, freshStartMinute, freshEndHour, freshEndMinute, freshDataSource, freshRhrAlgorithm, 0));
            }
        }
    }
}
