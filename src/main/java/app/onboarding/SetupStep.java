package app.onboarding;

/**
 * A page of the setup assistant as the step links name it; app.listeners2.WizardStep is the one
 * implementation, so a link's step compares by identity with the wizard's step lists.
 */
public interface SetupStep {
}
