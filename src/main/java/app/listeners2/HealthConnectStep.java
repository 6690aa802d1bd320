/*
 * Builds the setup step that chooses where heart-rate data comes from, stored as the profile's
 * dataSource: 0 for Health Connect, 1 for a backup file, 2 for a chest strap only. Each card and
 * button gets a WizardOptionClickListener whose option number decides what the tap selects or
 * launches. The Health Connect access status is loaded when the view is built and again on resume,
 * and validate blocks moving on until the chosen source is usable.
 */
package app.listeners2;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.wizard.SetupStep;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/** Gesundheitsdaten: Health Connect, Backup oder nur Brustgurt. */
public final class HealthConnectStep extends SetupStep {

    public HealthConnectStep(SetupWizardActivity host) {
        super(host);
    }

    @Override
    public LinearLayout createView(SetupProfile st) {
        androidx.emoji2.text.n_2 ui = (androidx.emoji2.text.n_2) this.ui;
        LinearLayout content = ui.f();
        content.addView(ui.t("Your data"));
        content.addView(ui.b("PAIesque reads heart rate from Health Connect, Android's shared store for health data. It never talks to your watch directly."));

        ViewGroup hcCard = ui.f();
        hcCard.addView(ui.l("Health Connect (recommended)"));
        this.statusText = ui.b("Checking access…");
        hcCard.addView(this.statusText);

        SetupWizardActivity act = (SetupWizardActivity) this.host;
        this.allowButton = new MaterialButton(act, null);
        this.allowButton.setText("Allow access");
        // Option 0 both selects Health Connect and starts the permission request.
        this.allowButton.setOnClickListener(new WizardOptionClickListener(this, st, 0));
        hcCard.addView(this.allowButton);

        hcCard.addView(ui.n("Your watch, band or ring gets its data into Health Connect through its own app or through Gadgetbridge (a free app for many wearables): switch on Health Connect sync in that app."));
        hcCard.addView(ui.n("The first sync of that app can take a while. If no device shows up later, check in Health Connect that the watch's app may write heart rate."));

        MaterialButton open = new MaterialButton(act, null, R.attr.borderlessButtonStyle);
        open.setText("Open Health Connect");
        open.setOnClickListener(new com.google.android.material.datepicker.s_2(4, this));
        hcCard.addView(open);

        this.dataCard = ui.c(hcCard);
        // Tapping anywhere else on the Health Connect card only selects it (option 1).
        this.dataCard.setOnClickListener(new WizardOptionClickListener(this, st, 1));
        content.addView(this.dataCard);

        ViewGroup backupCard = ui.f();
        backupCard.addView(ui.l("Restore a PAIesque backup"));
        backupCard.addView(ui.n("Brings back the heart-rate data of an earlier backup. Settings are not part of a backup; they are set in the next steps. A CSV file can be imported later from the menu (Data → Import CSV)."));
        // Shows the name of an already chosen backup, so rebuilding the view keeps it visible.
        this.fileText = ui.b(st.backupName != null ? "File: " + st.backupName : "No file chosen");
        backupCard.addView(this.fileText);
        MaterialButton choose = new MaterialButton(act, null, R.attr.materialButtonOutlinedStyle);
        choose.setText("Choose backup file");
        choose.setOnClickListener(new WizardOptionClickListener(this, st, 2));
        backupCard.addView(choose);
        // The trainingCard field holds the backup card, which selectOption flags for dataSource 1.
        this.trainingCard = ui.c(backupCard);
        this.trainingCard.setOnClickListener(new WizardOptionClickListener(this, st, 3));
        content.addView(this.trainingCard);

        ViewGroup chartCard = ui.f();
        chartCard.addView(ui.l("Record with a chest strap only"));
        chartCard.addView(ui.n("Record workouts in PAIesque with a Bluetooth heart-rate strap. Health Connect can be set up later from the menu (Data → Health Connect)."));
        this.chartCard = ui.c(chartCard);
        this.chartCard.setOnClickListener(new WizardOptionClickListener(this, st, 4));
        content.addView(this.chartCard);

        // Reapplies the stored choice so a rebuilt view matches the profile.
        this.selectOption(st, st.dataSource);
        loadAccessStatus();
        return content;
    }

    @Override
    public String validate(SetupProfile st) {
        // Returns an error message that blocks the step, or null to let it pass; source 0 needs
        // the host's ready flag, source 1 needs a backup URI, and source 2 always passes.
        if (st.dataSource == 0 && !((SetupWizardActivity) this.host).ready) return "Allow access to Health Connect, or choose another option.";
        if (st.dataSource == 1 && st.backupUri == null) return "Choose a backup file, or choose another option.";
        return null;
    }

    @Override
    public void resume() {
        // Rechecks access each time the step resumes, so access changed while the step was away is
        // read again.
        loadAccessStatus();
    }

    public void loadAccessStatus() {
        SetupWizardActivity act = (SetupWizardActivity) this.host;
        // The check itself is queued on the activity's executor, with a LabelFormatter that
        // carries this step.
        app.task.LabelFormatter applyStatus = new app.task.LabelFormatter(10, this);
        act.executor.execute(new app.dispatch.EventDispatcher(act, 27, applyStatus));
    }

    /**
     * Writes the option to the profile and passes each card a flag true only for its own option;
     * the three cards map to 0, 1 and 2 in that order.
     */
    public void selectOption(SetupProfile st, int option) {
        st.dataSource = option;
        androidx.emoji2.text.n_2 ui = (androidx.emoji2.text.n_2) this.ui;
        ui.m(this.dataCard, option == 0);
        ui.m(this.trainingCard, option == 1);
        ui.m(this.chartCard, option == 2);
    }

    public MaterialCardView dataCard;
    public TextView fileText;
    public MaterialButton allowButton;
    public TextView statusText;
    public MaterialCardView trainingCard;
    public MaterialCardView chartCard;
}
