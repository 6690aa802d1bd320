/*
 * Builds the setup step where the user picks which method the Trends chart shows first, as two
 * tappable cards bound to GoalCardClickListener. The choice is stored in the profile's
 * trimpMethod, where 4 belongs to the health card and 2 to the training card.
 */
package app.listeners2;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

import app.wizard.SetupStep;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

import app.chart2.TrimpModeSelector;

/** Ziel: bestimmt, welche Methode das Diagramm zuerst zeigt. */
public final class GoalStep extends SetupStep {

    public GoalStep(SetupWizardActivity host) {
        super(host);
    }

    @Override
    public LinearLayout createView(SetupProfile st) {
        androidx.emoji2.text.n_2 ui = (androidx.emoji2.text.n_2) this.ui;
        LinearLayout content = ui.f();
        content.addView(ui.t("Your goal"));
        content.addView(ui.b("What should the Trends chart show first?"));

        ViewGroup pai = ui.f();
        pai.addView(ui.l("Health and longevity"));
        pai.addView(ui.b("PAI-like: a weekly activity score with a target of 100."));
        pai.addView(ui.n("In a Norwegian study of about 39,000 adults followed for 26 years, men and women with 100 PAI or more per week had a 17 % and 23 % lower risk of dying from cardiovascular disease. PAI-like follows the published principles of PAI; it is not the official calculation."));
        this.healthCard = ui.c(pai);
        this.healthCard.setOnClickListener(new GoalCardClickListener(this, st, 0));
        content.addView(this.healthCard);

        ViewGroup trimp = ui.f();
        trimp.addView(ui.l("Training"));
        trimp.addView(ui.b("Banister TRIMP: the load of each day, weighted by intensity."));
        trimp.addView(ui.n("The chart then also compares your load of the last days with your usual load of the last weeks."));
        this.trainingCard = ui.c(trimp);
        this.trainingCard.setOnClickListener(new GoalCardClickListener(this, st, 1));
        content.addView(this.trainingCard);

        // A stored method other than 4 or 2 is named here and stays in effect until a card is
        // tapped, since selectGoal below writes back the same value.
        if (st.trimpMethod != 4 && st.trimpMethod != 2) {
            content.addView(ui.n("Currently shown: " + TrimpModeSelector.describeMethod(st.trimpMethod) + ". Tap a card to change it, or keep it."));
        }
        content.addView(ui.n("This only sets what the chart shows. All methods are always calculated, and you can switch with one tap above the chart."));
        // Runs only after both card fields are set, because selectGoal passes both cards; it
        // leaves trimpMethod unchanged and passes each card with whether it matches the stored
        // method.
        this.selectGoal(st, st.trimpMethod);
        return content;
    }

    /**
     * Stores the method, then passes each card a flag that is true only for its own method, so for
     * any value other than 4 or 2 both flags are false.
     */
    public void selectGoal(SetupProfile st, int method) {
        st.trimpMethod = method;
        androidx.emoji2.text.n_2 ui = (androidx.emoji2.text.n_2) this.ui;
        ui.m(this.healthCard, method == 4);
        ui.m(this.trainingCard, method == 2);
    }

    public MaterialCardView healthCard;
    public MaterialCardView trainingCard;
}
