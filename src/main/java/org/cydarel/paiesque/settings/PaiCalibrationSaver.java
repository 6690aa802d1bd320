/*
 * Writes a PAI calibration value into the activity's SettingsStore, resetting the TRIMP timestamps
 * only when the value differs from the stored one. It then posts PaiLoader mode 0 to the UI thread
 * to report success and close the screen.
 */
package org.cydarel.paiesque.settings;

import app.core.SettingsStore;

public final class PaiCalibrationSaver implements Runnable {
    public final PAISettingsActivity activity;
    public final double calibrationValue;

    public PaiCalibrationSaver(PAISettingsActivity activity, double calibrationValue) {
        this.activity = activity;
        this.calibrationValue = calibrationValue;
    }

    @Override
    public final void run() {
        PAISettingsActivity activity = this.activity;
        double calibrationValue = this.calibrationValue;
        SettingsStore settings = activity.settings;
        synchronized (settings) {
            // Double.compare treats NaN as equal to NaN and -0.0 as different from 0.0, unlike ==.
            if (Double.compare(calibrationValue, settings.getPaiCalibration()) != 0) {
                settings.putDoubleSetting("pai_calibration", calibrationValue, "pai");
                settings.resetTrimpTimestamps();
            }
        }
        activity.runOnUiThread(new PaiLoader(activity, 0));
    }
}
