package app.listeners2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/**
 * Back (direction 0) and Next (direction 1) of the setup assistant. Back keeps the page's inputs
 * in the draft and shows the previous page. Next shows the page's error in the footer, or moves
 * on; on the summary page it ends the assistant with the draft (RESULT_OK, extra "setup_draft").
 */
public final class NavigationListener implements View.OnClickListener {
    public final SetupWizardActivity activity;
    public final int direction;

    public NavigationListener(SetupWizardActivity activity, int direction) {
        this.activity = activity;
        this.direction = direction;
    }

    @Override
    public void onClick(View v) {
        SetupWizardActivity wizard = activity;
        if (wizard.draft == null || wizard.currentStep == null) return;
        if (direction == 0) {
            wizard.currentStep.saveTo(wizard.draft);
            wizard.stepIndex--;
            wizard.showStep();
            return;
        }
        String error = wizard.currentStep.validate(wizard.draft);
        if (error != null) {
            wizard.footerText.setText(error);
            wizard.footerText.setVisibility(View.VISIBLE);
            return;
        }
        WizardStep[] steps = wizard.draft.quickSetup ? SetupWizardActivity.SHORT_STEPS : SetupWizardActivity.ALL_STEPS;
        if (steps[wizard.stepIndex] == WizardStep.SUMMARY) {
            Intent result = new Intent();
            result.putExtra("setup_draft", wizard.draft.toBundle());
            wizard.setResult(Activity.RESULT_OK, result);
            wizard.finish();
            return;
        }
        wizard.stepIndex++;
        wizard.showStep();
    }
}
