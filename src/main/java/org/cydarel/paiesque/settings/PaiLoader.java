/*
 * Runs one of two PAI settings steps, chosen by mode. Mode 0 reports success and closes the
 * screen; PaiCalibrationSaver posts it after writing. Any other mode reads the calibration,
 * threshold, resting and maximum HR, sex and the manual-profile flag. It resolves a VT2 heart
 * rate, computes zone bounds with DateUtils2.zoneBounds, and posts a PaiUiUpdater to the UI thread
 * with all of them.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

import app.util.AppUtil;
import app.zones.DateUtils2;

public final class PaiLoader implements Runnable {
    public final int mode;
    public final PAISettingsActivity activity;

    public PaiLoader(PAISettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int zeros = PAISettingsActivity.ZERO_VALUE;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            }
            default: {
                PAISettingsActivity activity = this.activity;
                double calibrationValue = activity.settings.getPaiCalibration();
                // This threshold is the number PaiUiUpdater shows in the threshold label.
                int membersInTeam = activity.settings.getTrimpThreshold(4);
                int leaveExit = activity.settings.getRestingHeartRate();
                int relievingLeaderId = activity.settings.getHrMaxManualValue();
                boolean isFemale = "female".equals(activity.settings.getGender());
                boolean teamName = activity.settings.isManualProfileEnabled();
                // getEffectiveVt2 is read only when the manual profile is on; 0 stands for no VT2,
                // as does any stored value of 0 or less.
                int currentTime = teamName ? activity.settings.getEffectiveVt2() : 0;
                // Without a manual VT2 the value is derived from fitness and maximum heart rate
                int teamIconButton = currentTime > 0
                    ? currentTime
                    : AppUtil.computeBpm(activity.settings.getFitness(), relievingLeaderId);
                // VT1 is likewise 0 without a manual profile. zoneBounds receives both the raw
                // VT2, which may be 0, and the resolved value.
                int[] bndVelocityValues = DateUtils2.zoneBounds(
                    teamName ? activity.settings.getEffectiveVt1() : 0,
                    currentTime,
                    teamIconButton,
                    isFemale);
                // Arguments are positional: resting HR goes into age, maximum HR into heightCm,
                // the threshold into thresholdBpm and the resolved VT2 into maxHeartRate.
                activity.runOnUiThread(new PaiUiUpdater(
                    activity,
                    leaveExit,
                    relievingLeaderId,
                    membersInTeam,
                    teamIconButton,
                    bndVelocityValues,
                    isFemale,
                    calibrationValue));
                break;
            }
        }
    }
}
