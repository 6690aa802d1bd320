package androidx.fragment.app;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

import app.listeners2.NavigationListener;
import app.listeners2.SetupWizardHandler;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/**
 * Shrinker-merged back handler (not part of androidx.fragment). Kind 1: the setup assistant goes
 * one page back, and on its first page asks whether to skip the setup. Kind 2: the screen closes.
 */
public final class d0_2 extends OnBackPressedCallback {
    public final Activity activity;
    public final int kind;

    public d0_2(Activity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 1: {
                SetupWizardActivity wizard = (SetupWizardActivity) activity;
                if (wizard.draft != null && wizard.stepIndex > 0) {
                    new NavigationListener(wizard, 0).onClick(null);
                } else {
                    new SetupWizardHandler(wizard).onMenuItemClick(null);
                }
                break;
            }
            default:
                activity.finish();
                break;
        }
    }
}
