package app.onboarding;

/**
 * Owner of a setup step link (ActionClickListener kind 1): a is the SetupWizardActivity whose
 * step list the link jumps in.
 */
public final class StepClickHandler {
    public final Object a;

    public StepClickHandler(Object wizard) {
        this.a = wizard;
    }
}
