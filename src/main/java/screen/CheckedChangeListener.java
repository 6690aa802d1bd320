package screen;

import android.widget.RadioGroup;
import android.widget.TextView;

import data.HeartRateStats;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.SettingsActivity;

/**
 * Radio groups of the heart-rate zone settings. Kind 0: formula group, recomputes the formula max
 * HR. Kind 1: max HR mode (1 calculated, 2 formula, 3 manual). Kind 2: resting HR mode (1
 * calculated, 3 manual). The panels and status lines change as onCreate sets them for the same
 * mode.
 */
public final class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final int kind;

    public CheckedChangeListener(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SettingsActivity a = this.activity;
        switch (kind) {
            case 0:
                a.updateManualMaxHr();
                break;
            case 1:
                if (checkedId == R.id.maxHrCalculated) {
                    a.maxHrMode = 1;
                    a.manualPanel.setVisibility(8);
                    a.manualAgePanel.setVisibility(8);
                    HeartRateStats stats = a.settingsManager.getHealthStats(a.deviceId);
                    showStatus(a.restingHrStatus, stats.hasMaxHr, stats.maxHr);
                } else if (checkedId == R.id.maxHrFormula) {
                    a.maxHrMode = 2;
                    a.manualPanel.setVisibility(8);
                    a.manualAgePanel.setVisibility(0);
                    a.restingHrStatus.setVisibility(8);
                    a.updateManualMaxHr();
                } else if (checkedId == R.id.maxHrManual) {
                    a.maxHrMode = 3;
                    a.manualPanel.setVisibility(0);
                    a.manualAgePanel.setVisibility(8);
                    a.restingHrStatus.setVisibility(8);
                }
                break;
            default:
                if (checkedId == R.id.restingHrCalculated) {
                    a.restingHrMode = 1;
                    a.calculatedPanel.setVisibility(8);
                    HeartRateStats stats = a.settingsManager.getHealthStats(a.deviceId);
                    showStatus(a.maxHrStatus, stats.hasRestingHr, stats.restingHr);
                } else if (checkedId == R.id.restingHrManual) {
                    a.restingHrMode = 3;
                    a.calculatedPanel.setVisibility(0);
                    a.maxHrStatus.setVisibility(8);
                }
                break;
        }
    }

    /** Shows the calculated value, or the "not enough data" text when there is none. */
    public void showStatus(TextView status, boolean available, int value) {
        if (available) {
            status.setText(activity.getString(R.string.rhr_calculated_status, value));
        } else {
            status.setText(R.string.rhr_calculated_status_unavailable);
        }
        status.setVisibility(0);
    }
}
