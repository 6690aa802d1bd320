/*
 * Builds the summary page of the setup assistant from the draft: a data-source line and a profile
 * line, plus nights, goal and sharing sections only in the full setup. The view is rebuilt from
 * the draft each time it is created, so it always shows the answers as they stand.
 */
package app.listeners2;

import android.view.View;
import android.widget.LinearLayout;

import app.wizard.SetupStep;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/**
 * Last page of the setup assistant: the answers at a glance; "Start" saves them.
 */
public final class SummaryStep extends SetupStep {

    public SummaryStep(SetupWizardActivity host) {
        super(host);
    }

    @Override
    public View createView(SetupProfile draft) {
        LinearLayout content = ui.f();
        content.addView(ui.t("Ready to start"));

        content.addView(ui.l("Your data"));
        String data;
        // dataSource 1 means restore and 2 means chest strap; any other value falls through to
        // Health Connect.
        if (draft.dataSource == 1) {
            data = "Restore the backup " + (draft.backupName != null ? draft.backupName : "");
        } else if (draft.dataSource == 2) {
            data = "Chest strap only: recordings in the app";
        } else {
            data = "Health Connect";
        }
        // trim drops the trailing space left when a restore has no backup name, giving "Restore
        // the backup".
        content.addView(ui.b(data.trim()));

        content.addView(ui.l("About you"));
        StringBuilder profile = new StringBuilder();
        profile.append("Age ").append(draft.age);
        if (draft.sex != null) profile.append(" · ").append(draft.sex);
        profile.append(" · resting HR ").append(draft.restingHr).append(" bpm");
        profile.append(draft.hrmaxKnown ? " · HRmax " + draft.hrmaxValue + " bpm" : " · HRmax estimated (" + draft.hrmaxFormula + ")");
        content.addView(ui.b(profile.toString()));

        // Quick setup never asks these pages, so their sections are left out.
        if (!draft.quickSetup) {
            content.addView(ui.l("Your nights"));
            content.addView(ui.b(draft.nightWear == 2 ? "No device at night" : "Sleep window " + draft.sleepWindowText()));
            content.addView(ui.l("Your goal"));
            // Only trimpMethod 4 reads as the health goal; every other value shows Banister.
            content.addView(ui.b(draft.trimpMethod == 4 ? "Health (PAI-like)" : "Training (Banister)"));
            content.addView(ui.l("Sharing and chat"));
            content.addView(ui.b(draft.shareEnabled ? "On as " + draft.shareUserName : "Off"));
        }
        content.addView(ui.n("Everything can be changed later in the settings."));
        return content;
    }
}
