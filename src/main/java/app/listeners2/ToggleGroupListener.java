/*
 * Handles check events from a material toggle group, choosing a branch by the kind given at
 * construction and casting target to the screen that branch expects. Every branch acts only when
 * isChecked is true. In a single-selection group, the uncheck event of the previously selected
 * button therefore does nothing.
 */
package app.listeners2;

import com.google.android.material.button.MaterialButtonToggleGroup;

import app.toggles.ToggleCallback;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;

public final class ToggleGroupListener implements ToggleCallback {

    public ToggleGroupListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;


    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        switch (kind) {
            default: {
                GlobalSettingsActivity activity = (GlobalSettingsActivity) target;

                int _unset = GlobalSettingsActivity.DEFAULT_MODE;
                if (isChecked) {
                    activity.updateHrmaxEstimates();
                    activity.logBanisterConstant();
                    // The HRmax preset is applied only while the manual-HRmax button is unchecked,
                    // so a value the user entered by hand is not replaced.
                    if (!activity.hrmaxManualButton.isChecked()) {
                        activity.applyHrmaxPreset();
                    }
                }
                return;
            }
            case 0: {
                HeartRateStep fragment = (HeartRateStep) target;

                if (isChecked) {
                    // After the first check, selection becomes required, so the user can no longer
                    // uncheck the group back to empty.
                    group.setSelectionRequired(true);
                    fragment.updateHrmaxEstimate();
                }
                return;
            }
            case 1: {
                AnalysisActivity activity = (AnalysisActivity) target;

                int code = AnalysisActivity.initialMode;
                if (isChecked) {
                    // Each tab ID maps to a view index: chart 0, live 1, summary 2. An unknown ID
                    // shows nothing new.
                    if (checkedId == R.id.tab_chart) {
                        activity.showTabView(0);
                    } else if (checkedId == R.id.tab_live) {
                        activity.showTabView(1);
                    } else if (checkedId == R.id.tab_summary) {
                        activity.showTabView(2);
                    }
                }
                return;
            }
        }
    }
}
