/*
 * Dispatches radio group selection changes to one of several screens, using the integer kind given
 * at construction and casting target to the type that kind expects. The default branch, used for
 * any kind outside 0 to 8, maps the four pattern radio IDs of the polarized settings screen to a
 * TrainingSplit. Kinds 4, 5 and 7 refresh threshold labels and rebuild a chart on their settings
 * screen. Kinds 1, 2, 3 and 8 simply run the task they were given. Only the default branch reads
 * checkedId; every other branch ignores which button was chosen.
 */
package app.listeners2;

import android.widget.RadioGroup;

import app.device.ActionTask;
import intensity.IntensityWindowsBinder;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.settings.BanisterSettingsActivity;
import org.cydarel.paiesque.settings.ITrimpSettingsActivity;
import org.cydarel.paiesque.settings.LTTrimpSettingsActivity;
import org.cydarel.paiesque.settings.PolarizedSettingsActivity;
import org.cydarel.paiesque.settings.TrainingSplit;

public final class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {

    /**
     * kind picks the branch and target must match the type that branch casts to; a mismatch throws
     * ClassCastException on the first change.
     */
    public RadioGroupListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;


    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (kind) {
            default: {
                PolarizedSettingsActivity activity = (PolarizedSettingsActivity) target;

                // While the activity's updating flag is set, changes are ignored, so checks made
                // during that time never call applyPattern.
                if (activity.updating) return;
                // An ID that matches none of the four buttons changes nothing. This includes -1,
                // which RadioGroup reports when the group is cleared.
                if (checkedId == R.id.rb_pyramidal) {
                    activity.applyPattern(TrainingSplit.PYRAMIDAL);
                } else if (checkedId == R.id.rb_polarized) {
                    activity.applyPattern(TrainingSplit.POLARIZED);
                } else if (checkedId == R.id.rb_threshold) {
                    activity.applyPattern(TrainingSplit.THRESHOLD);
                } else if (checkedId == R.id.rb_high_intensity) {
                    activity.applyPattern(TrainingSplit.HIGH_INTENSITY);
                }
                return;
            }
            case 0: {
                HeartRateStep fragment = (HeartRateStep) target;

                // The lab control's enabled state follows the fragment's switch, not the radio
                // choice, so it stays disabled while the switch is off.
                fragment.labControl.setEnabled(fragment.enableSwitch.isChecked());
                return;
            }
            case 1: {
                ActionTask task = (ActionTask) target;

                int _unused_ = AnalysisActivity.initialMode;
                // Kinds 1 to 3 pass neither the group nor the checked ID to the task, so each task
                // has to read the current selection itself.
                task.run();
                return;
            }
            case 2: {
                app.trends.ActionTask task = (app.trends.ActionTask) target;

                int _unset_ = AnalysisActivity.initialMode;
                task.run();
                return;
            }
            case 3: {
                DispatchTask task = (DispatchTask) target;

                int _tmp = AnalysisActivity.initialMode;
                task.run();
                return;
            }
            case 4: {
                BanisterSettingsActivity activity = (BanisterSettingsActivity) target;

                int local = BanisterSettingsActivity.DEFAULT_VALUE;
                // Labels are updated before the chart is rebuilt. Kind 5 keeps the same order.
                activity.updateThresholdLabels();
                activity.rebuildChart();
                return;
            }
            case 5: {
                ITrimpSettingsActivity activity = (ITrimpSettingsActivity) target;

                int _e = ITrimpSettingsActivity.ZERO;
                activity.updateThresholdTexts();
                activity.rebuildChart();
                return;
            }
            case 6: {
                ((IntensityWindowsBinder) target).refresh();
                return;
            }
            case 7: {
                LTTrimpSettingsActivity activity = (LTTrimpSettingsActivity) target;

                int idx = LTTrimpSettingsActivity.ZERO_VALUE;
                activity.updateThresholdLabels();
                // Unlike kinds 4 and 5, this branch also recomputes the test results after the
                // chart is built.
                activity.buildChart();
                // The slider's float value is cast to int, which truncates toward zero: 152.7
                // becomes 152 before the test results are recomputed.
                activity.updateTestResults((int) activity.testHrSlider.getValue());
                return;
            }
            case 8: {
                // Kind 8 accepts any Runnable, for callers that need no typed target.
                Runnable runnable = (Runnable) target;

                runnable.run();
                return;
            }
        }
    }
}
