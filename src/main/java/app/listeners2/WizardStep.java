package app.listeners2;

/**
 * The pages of the setup assistant in their order; SetupWizardActivity picks a page by ordinal.
 */
public enum WizardStep implements app.onboarding.SetupStep {
    WELCOME,
    DATA,
    PROFILE,
    NIGHT,
    GOAL,
    SHARING,
    SUMMARY
}
