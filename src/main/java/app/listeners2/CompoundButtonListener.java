/*
 * Routes a compound button's checked-state change to one of several screens, picking the branch by
 * the integer kind fixed at construction. Each branch casts target to the type that kind expects,
 * so a kind paired with the wrong target throws ClassCastException. Depending on the branch, the
 * new state refreshes controls, toggles a view's visibility, updates a chip's check manager, or
 * queues a task. Any kind outside 0 to 4 falls to the default branch, which treats target as the
 * sharing settings screen.
 */
package app.listeners2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import app.camera.UiUpdateTask;
import app.chart.DeferredUiTask;
import app.checks.CheckManager;
import app.holders.FragmentHolder;
import app.checkables.ChipHolder;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

public final class CompoundButtonListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * kind selects the branch in onCheckedChanged, and target must be an instance of the type that
     * branch casts to.
     */
    public CompoundButtonListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;


    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            default: {
                SharingSettingsActivity activity = (SharingSettingsActivity) target;

                // The new checked state and the fixed value 10 go into a task, which is handed to
                // runInBackground instead of being run here.
                UiUpdateTask task = new UiUpdateTask(activity, checked, 10);
                SharingSettingsActivity.runInBackground(task);
                return;
            }
            case 0: {
                HeartRateStep fragment = (HeartRateStep) target;

                // The checked value is not passed on, so the fragment has to read the control
                // state itself.
                fragment.updateLabControls();
                return;
            }
            case 1: {
                WizardStepPage page = (WizardStepPage) target;

                // Checked shows the container and unchecked sets it to GONE. In the wizard's
                // sharing page this shows the sharing fields only while the switch is on.
                page.container.setVisibility(checked ? View.VISIBLE : View.GONE);
                return;
            }
            case 2: {
                app.checkables.CheckableChip chip = (app.checkables.CheckableChip) target;

                ChipHolder holder = chip.p;
                // The manager is consulted only when the chip has a holder, and apply runs only
                // when select or deselect returns true.
                if (holder != null) {
                    CheckManager mgr = (CheckManager) ((FragmentHolder) holder).manager;
                    boolean state = checked ? mgr.select(chip) : mgr.deselect(chip, mgr.pending);
                    if (state) {
                        mgr.apply();
                    }
                }
                // Any extra listener stored on the chip is called afterwards with the same
                // arguments, so it runs after the manager has handled the change.
                CompoundButton.OnCheckedChangeListener listener = chip.o;
                if (listener != null) {
                    listener.onCheckedChanged(button, checked);
                }
                return;
            }
            case 3: {
                TextView view = (TextView) target;

                int _unused_ = AnalysisActivity.initialMode;
                // This is the inverse of kind 1: checking the button hides the text view.
                view.setVisibility((checked) ? View.GONE : View.VISIBLE);
                return;
            }
            case 4: {
                GlobalSettingsActivity activity = (GlobalSettingsActivity) target;

                int code = GlobalSettingsActivity.DEFAULT_MODE;
                int[] loc = new int[2];
                // The button's on-screen y position is read before the profile state update and is
                // handed to the posted task.
                button.getLocationOnScreen(loc);
                int y = loc[1];
                activity.updateManualProfileState();
                DeferredUiTask task =
                        new DeferredUiTask(activity, button, y, 5);
                // View.post queues the task on the UI thread, so it runs after this callback
                // returns.
                button.post(task);
                return;
            }
        }
    }
}
