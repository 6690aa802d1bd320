/*
 * Reacts to a selection change for one of two screens, chosen by the action code. On the main
 * screen it switches the chart's calculation method; on the global settings screen it refreshes
 * the formula values and the age-based maximum heart rate. Both branches act only when the boolean
 * argument is true and ignore false.
 */
package app.transfer;

import app.data.ChartSettings;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;

public final class SettingsChangeListener implements G0.g {
    public final int action;
    public final e.g target;

    public SettingsChangeListener(e.g target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void a(int i, boolean z) {
        e.g target = this.target;
        switch (action) {
            case 0:
                int defaultIndex = MainActivity.DEFAULT_INDEX;
                // target must be a MainActivity for action 0 and a GlobalSettingsActivity for any
                // other code, or the cast throws ClassCastException.
                MainActivity activity = (MainActivity) target;
                if (z) {
                    // Id mapping: modelEwma gives 1, modelScorelab 3 and modelScoreldn 4, while
                    // any other id keeps the default 2.
                    int newMethodId = 2;
                    if (i == R.id.modelScorelab) {
                        newMethodId = 3;
                    } else if (i == R.id.modelEwma) {
                        newMethodId = 1;
                    } else if (i == R.id.modelScoreldn) {
                        newMethodId = 4;
                    }

                    ChartSettings currentSettings = activity.settingsController.getSettings();

                    // ChartSettings is rebuilt with only methodId changed; every other field is
                    // copied from the current settings.
                    ChartSettings newSettings = new ChartSettings(
                            newMethodId,
                            currentSettings.endDate,
                            currentSettings.duration,
                            currentSettings.toggleD,
                            currentSettings.toggleE,
                            currentSettings.toggleF,
                            currentSettings.toggleG,
                            currentSettings.toggleH,
                            currentSettings.toggleI,
                            currentSettings.toggleJ,
                            currentSettings.toggleK
                    );
                    activity.settingsController.updateSettings(newSettings);

                    // The chart view's own fields are set directly before regenerateChart, with
                    // startDate taken from the settings' endDate.
                    activity.chartView.methodId = newMethodId;

                    // Apply the date range from the current settings
                    activity.chartView.startDate = currentSettings.endDate;
                    activity.chartView.duration = currentSettings.duration;

                    activity.chartView.regenerateChart();

                    activity.updateModelLabel();
                    activity.refreshLegendIfExpanded();
                }
                return;
            default:
                int defaultFlags = GlobalSettingsActivity.DEFAULT_FLAGS;
                GlobalSettingsActivity activity2 = (GlobalSettingsActivity) target;

                if (z) {
                    // Selection mode changed, update formula values display
                    activity2.updateFormulaValues();
                    activity2.logBanisterB();

                    // Not in manual max HR mode: update max HR from age
                    if (!activity2.manualMaxRadio.isChecked()) {
                        activity2.updateMaxHrFromAge();
                    }
                }
                return;
        }
    }
}
