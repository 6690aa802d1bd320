/*
 * Lets each goal card in GoalStep pick a chart method when tapped.
 */
package app.listeners2;

import android.view.View;

/** Closure-Relikt: bindet eine Optionskarte oder Button an Schritt und State. */
public final class GoalCardClickListener implements View.OnClickListener {
    public GoalCardClickListener(GoalStep goalStep, SetupProfile st, int target) {
        this.option = target;
        this.step = goalStep;
        this.state = st;
    }

    public final void onClick(View v) {
        switch (this.option) {
            // Option 0 is the health card and selects method 4; any other option, used by the
            // training card with 1, selects method 2.
            case 0:
                GoalStep goalStep = step;
                SetupProfile st = state;
                goalStep.selectGoal(st, 4);
                return;
            default:
                goalStep = step;
                st = state;
                goalStep.selectGoal(st, 2);
                return;
        }
    }

    public final int option;
    public final GoalStep step;
    public final SetupProfile state;
}
