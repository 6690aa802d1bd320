package app.listeners2;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import app.wizard.SetupStep;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/**
 * First page of the setup assistant. It has no Next button of its own: the two buttons choose the
 * quick setup (data and profile only) or the full one, and go on.
 */
public final class WelcomeStep extends SetupStep {

    public WelcomeStep(SetupWizardActivity host) {
        super(host);
    }

    @Override
    public View createView(SetupProfile draft) {
        LinearLayout content = ui.f();
        content.addView(ui.t("Welcome to PAIesque"));
        content.addView(ui.b("PAIesque turns your heart rate into training load, recovery and trends. A few questions set it up for you."));
        content.addView(ui.n("Quick setup asks only for your data and your profile; everything else keeps the recommended settings. The full setup also covers your nights, your goal and sharing."));

        MaterialButton quick = new MaterialButton(host);
        quick.setText("Quick setup");
        quick.setOnClickListener(v -> choose(draft, true));
        content.addView(quick);

        MaterialButton full = new MaterialButton(host, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        full.setText("Full setup");
        full.setOnClickListener(v -> choose(draft, false));
        content.addView(full);
        return content;
    }

    private void choose(SetupProfile draft, boolean quickSetup) {
        draft.quickSetup = quickSetup;
        host.stepIndex = 1;
        host.showStep();
    }
}
