package app.wizard;

import android.view.View;

import androidx.emoji2.text.n_2;

import app.listeners2.SetupProfile;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/**
 * One page of the setup assistant. The page builds its view from the draft, reports what blocks
 * going on (validate writes the page's inputs into the draft and returns an error text, or null
 * when the page is complete) and refreshes itself when the assistant returns to the foreground.
 */
public abstract class SetupStep {
    public final SetupWizardActivity host;
    /** The assistant's view factory. */
    public final n_2 ui;

    protected SetupStep(SetupWizardActivity host) {
        this.host = host;
        this.ui = host.ui;
    }

    public abstract View createView(SetupProfile draft);

    public String validate(SetupProfile draft) {
        return null;
    }

    /** Writes the page's inputs into the draft, whatever their state. */
    public void saveTo(SetupProfile draft) {
        validate(draft);
    }

    public void resume() {
        // Pages without state outside the draft keep their view as it is.
    }
}
