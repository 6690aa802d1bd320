package app.listeners2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.emoji2.text.n_2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;

import ui.LabResultsSwitch;
import app.core.AppUtils;
import app.runnables.DispatchRunnable;
import app.text.AgeWatcher;
import app.wizard.SetupStep;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/** Setup step for age, sex, fitness level, resting and maximum heart rate and optional lab values; every field is pre-filled. */
public final class HeartRateStep extends SetupStep {

    public SetupProfile draft;

    public TextInputEditText ageInput;
    public MaterialButtonToggleGroup sexToggleGroup;
    public Slider fitnessSlider;
    public TextInputEditText restingHrInput;
    public TextInputEditText maxHrInput;
    public RadioButton hrmaxEstimateButton;
    public RadioButton measuredHrmaxButton;

    public LabResultsSwitch labResultsSwitch;
    public LinearLayout fitnessLayout;    // only shown without lab results
    public LinearLayout labLayout; // collapsed without lab results
    public TextInputEditText vt1Input;
    public TextInputEditText vt2Input;
    public TextInputEditText lactateRestInput;
    public TextInputEditText lactateVt1Input;
    public TextInputEditText lactateVt2Input;
    public TextInputEditText lactateMaxInput;
    public int femaleButtonId;
    /** The names RadioGroupListener kind 0 reads: the maximum field follows the measured button. */
    public TextInputEditText labControl;
    public RadioButton enableSwitch;
    public int maleButtonId;

    public HeartRateStep(SetupWizardActivity activity) {
        super(activity);
    }

    @Override
    public final LinearLayout createView(SetupProfile profile) {
        // Kept so that updateHrmaxEstimate can read the stored age and hrmaxFormula after this
        // method returns.
        this.draft = profile;
        n_2 ui = (n_2) this.ui;
        LinearLayout content = ui.f();

        content.addView(ui.t("About you"));
        content.addView(ui.b("These values set your personal heart-rate range. Every field is pre-filled; keep it if you are not sure."));

        ageInput = ui.o(content, "Age (years)", false);
        ageInput.setText(String.valueOf(profile.age));

        content.addView(ui.l("Sex"));
        content.addView(ui.n("Used for the HRmax estimate and for the sex-specific constants in the formulas."));
        SetupWizardActivity host = this.host;
        sexToggleGroup = new MaterialButtonToggleGroup(host, null);
        sexToggleGroup.setSingleSelection(true);
        MaterialButton femaleBtn = new MaterialButton(host, null, R.attr.materialButtonOutlinedStyle);
        femaleBtn.setId(View.generateViewId());
        femaleBtn.setText("Female");
        MaterialButton maleBtn = new MaterialButton(host, null, R.attr.materialButtonOutlinedStyle);
        maleBtn.setId(View.generateViewId());
        maleBtn.setText("Male");
        // The generated ids are stored because validate and updateHrmaxEstimate tell female from
        // male only by comparing the checked id with these two fields.
        femaleButtonId = femaleBtn.getId();
        maleButtonId = maleBtn.getId();
        sexToggleGroup.addView(femaleBtn);
        sexToggleGroup.addView(maleBtn);
        String sex = profile.sex;
        // With no stored sex, neither button is checked and validate answers "Choose your sex.";
        // selection is made required only once a button is checked, so the group can start out
        // empty.
        if (sex != null) {
            sexToggleGroup.check("female".equals(sex) ? femaleButtonId : maleButtonId);
            sexToggleGroup.setSelectionRequired(true);
        }
        content.addView(sexToggleGroup);

        // Fitness level, hidden when lab results are entered.
        fitnessLayout = ui.f();
        fitnessLayout.addView(ui.l("Fitness level"));
        fitnessSlider = new Slider(host, null);
        fitnessSlider.setValueFrom(0f);
        fitnessSlider.setValueTo(100f);
        fitnessSlider.setStepSize(1f);
        // The slider rejects values outside 0–100, so an out-of-range stored level is clamped
        // first, e.g. 120 becomes 100 and -5 becomes 0.
        fitnessSlider.setValue(Math.max(0, Math.min(100, profile.fitnessLevel)));
        fitnessSlider.setContentDescription("Fitness level from untrained to elite");
        fitnessLayout.addView(fitnessSlider);
        LinearLayout fitnessScaleRow = new LinearLayout(host);
        TextView fitnessLow = ui.n("untrained");
        TextView fitnessHigh = ui.n("elite");
        fitnessHigh.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        fitnessScaleRow.addView(fitnessLow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        fitnessScaleRow.addView(fitnessHigh, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        fitnessLayout.addView(fitnessScaleRow);
        fitnessLayout.addView(ui.n("A starting estimate of your threshold heart rate. You can refine it later in the profile, for example with a 30-minute test."));
        content.addView(fitnessLayout);

        content.addView(ui.l("Resting heart rate"));
        restingHrInput = ui.o(content, "Resting heart rate (bpm)", false);
        restingHrInput.setText(String.valueOf(profile.restingHr));
        content.addView(ui.n("Your heart rate at complete rest, for example right after waking up. "
                + "Not sure? Keep 60. Once a few nights are recorded, the profile shows "
                + "your measured value and lets you take it over."));

        content.addView(ui.l("Maximum heart rate"));
        RadioGroup hrmaxGroup = new RadioGroup(host);       // estimate vs. measured HRmax
        hrmaxEstimateButton = new RadioButton(host);
        hrmaxEstimateButton.setId(View.generateViewId());
        hrmaxEstimateButton.setTextSize(16f);
        measuredHrmaxButton = new RadioButton(host);
        measuredHrmaxButton.setId(View.generateViewId());
        measuredHrmaxButton.setText("I know my measured maximum heart rate");
        measuredHrmaxButton.setTextSize(16f);
        hrmaxGroup.addView(hrmaxEstimateButton);
        hrmaxGroup.addView(measuredHrmaxButton);
        content.addView(hrmaxGroup);
        maxHrInput = ui.o(content, "Maximum heart rate (bpm)", false);
        labControl = maxHrInput;
        enableSwitch = measuredHrmaxButton;
        maxHrInput.setText(String.valueOf(profile.hrmaxValue));
        content.addView(ui.n("Age-based estimates can be 10\u201312 bpm off; a value measured "
                + "in an all-out test is better."));
        // A lab profile counts as a measured maximum, so it preselects the measured button even
        // when hrmaxKnown is false.
        hrmaxGroup.check((profile.hrmaxKnown || profile.labProfile) ? measuredHrmaxButton.getId() : hrmaxEstimateButton.getId());
        // Registered only after the initial check, because updateLabControls uses labResultsSwitch
        // and labLayout, which do not exist yet at this point.
        hrmaxGroup.setOnCheckedChangeListener((group, id) -> updateLabControls());

        // Laboratory test results: measured thresholds and lactate measurements.
        labResultsSwitch = new LabResultsSwitch(host, 0);
        labResultsSwitch.setText("I have laboratory test results");
        labResultsSwitch.setTextSize(16f);
        LinearLayout.LayoutParams labSwitchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labSwitchParams.topMargin = ui.g(16);
        content.addView(labResultsSwitch, labSwitchParams);
        labLayout = ui.f();
        labLayout.addView(ui.n("Measured thresholds replace the estimates: the zone "
                + "boundaries use VT1 and VT2, iTRIMP uses the lactate values. Enter "
                + "your measured maximum heart rate above."));
        vt1Input = ui.o(labLayout, "First threshold VT1 / LT1 (bpm)", false);
        vt2Input = ui.o(labLayout, "Second threshold VT2 / LT2 (bpm)", false);
        lactateRestInput = ui.o(labLayout, "Lactate at rest (mmol/L)", true);
        lactateVt1Input = ui.o(labLayout, "Lactate at VT1 (mmol/L)", true);
        lactateVt2Input = ui.o(labLayout, "Lactate at VT2 (mmol/L)", true);
        lactateMaxInput = ui.o(labLayout, "Lactate at maximum (mmol/L)", true);
        // A threshold of 0 means not entered, so the field stays blank instead of showing "0".
        if (profile.vt1 > 0) vt1Input.setText(String.valueOf(profile.vt1));
        if (profile.vt2 > 0) vt2Input.setText(String.valueOf(profile.vt2));
        lactateRestInput.setText(String.valueOf(profile.lactateRest));
        lactateVt1Input.setText(String.valueOf(profile.lactateVt1));
        lactateVt2Input.setText(String.valueOf(profile.lactateVt2));
        lactateMaxInput.setText(String.valueOf(profile.lactateMax));
        content.addView(labLayout);
        // The switch state is set before its listener is added; the initial visibility comes from
        // the explicit updateLabControls call at the end.
        labResultsSwitch.setChecked(profile.labProfile);
        labResultsSwitch.setOnCheckedChangeListener((button, checked) -> updateLabControls());

        ageInput.addTextChangedListener(new AgeWatcher(2, new DispatchRunnable(23, this)));
        // A change of sex changes the estimate, so the label on the estimate button is rebuilt.
        sexToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> updateHrmaxEstimate());
        // Run once after every view exists, so the first layout already shows the right label,
        // visibility and enabled states.
        updateHrmaxEstimate();
        updateLabControls();
        return content;
    }

    public final void updateLabControls() {
        boolean lab = labResultsSwitch.isChecked();
        labLayout.setVisibility(lab ? View.VISIBLE : View.GONE);
        // Without lab results: ask for the fitness level (start value for the
        // threshold estimate) — not, however, with recorded lab results.
        fitnessLayout.setVisibility(lab ? View.GONE : View.VISIBLE);
        // Checking the measured button fires the hrmaxGroup listener, which calls this method
        // again; the second pass finds the button already checked, so it does not recurse further.
        if (lab) {
            // Lab results always use the measured maximum.
            measuredHrmaxButton.setChecked(true);
        }
        hrmaxEstimateButton.setEnabled(!lab);
        // The maximum field can be edited only for a measured value; with the estimate, the stored
        // value is shown but not used.
        maxHrInput.setEnabled(measuredHrmaxButton.isChecked());
    }

    public final void updateHrmaxEstimate() {
        int age = n_2.q(ageInput, draft.age);
        int sexId = sexToggleGroup.getCheckedButtonId();
        // The formula needs the sex, so without a checked button no number is shown.
        if (sexId != femaleButtonId && sexId != maleButtonId) {
            hrmaxEstimateButton.setText("Estimate from age and sex (choose your sex above)");
            return;
        }
        int estimate = AppUtils.computeThreshold(age, draft.hrmaxFormula, sexId == femaleButtonId);
        hrmaxEstimateButton.setText("Estimate from age and sex: " + estimate
                + " bpm (" + AppUtils.getDisplayName(draft.hrmaxFormula) + " formula)");
    }

    @Override
    public final String validate(SetupProfile profile) {
        // Checks run in order and only the first failing message is returned; -1 lies outside
        // every accepted range, so a -1 here can never pass.
        int age = n_2.q(ageInput, -1);
        if (age < 18 || age > 100) return "Enter an age between 18 and 100.";

        int sexId = sexToggleGroup.getCheckedButtonId();
        if (sexId != femaleButtonId && sexId != maleButtonId) return "Choose your sex.";

        int restingHr = n_2.q(restingHrInput, -1);
        if (restingHr < 35 || restingHr > 85) return "Enter a resting heart rate between 35 and 85 bpm.";

        boolean lab = labResultsSwitch.isChecked();
        // Lab results imply a measured maximum even if the radio button was left on the estimate.
        boolean hrmaxKnown = lab || measuredHrmaxButton.isChecked();
        int hrmax = n_2.q(maxHrInput, -1);
        // The maximum is range-checked only when it will be saved; with the estimate its field is
        // ignored.
        if (hrmaxKnown && (hrmax < 120 || hrmax > 210)) return "Enter a maximum heart rate between 120 and 210 bpm.";

        int vt1 = 0, vt2 = 0;
        double lactateRest = 0, lactateVt1 = 0, lactateVt2 = 0, lactateMax = 0;
        if (lab) {
            vt1 = n_2.q(vt1Input, -1);
            vt2 = n_2.q(vt2Input, -1);
            // Strictly rising chain, e.g. 55 < 130 < 160 < 185 passes, while equal values such as
            // VT1 = VT2 = 160 fail.
            if (!(restingHr < vt1 && vt1 < vt2 && vt2 < hrmax)) {
                return "The thresholds must lie between resting and maximum heart rate, with VT1 below VT2.";
            }
            lactateRest = n_2.p(lactateRestInput);
            lactateVt1 = n_2.p(lactateVt1Input);
            lactateVt2 = n_2.p(lactateVt2Input);
            lactateMax = n_2.p(lactateMaxInput);
            // Rest must be above 0, each value above the previous one, and the maximum at most 30;
            // the defaults 1, 2, 4 and 10 pass.
            if (!(lactateRest > 0 && lactateRest < lactateVt1 && lactateVt1 < lactateVt2
                    && lactateVt2 < lactateMax && lactateMax <= 30)) {
                return "Enter the four lactate values in rising order (0\u201330 mmol/L).";
            }
        }

        // The profile is written only after every check has passed, so a failed validation leaves
        // it unchanged.
        profile.age = age;
        profile.sex = sexId == femaleButtonId ? "female" : "male";
        // Fitness level is always saved.
        profile.fitnessLevel = Math.round(fitnessSlider.getValue());
        profile.restingHr = restingHr;
        profile.hrmaxKnown = hrmaxKnown;
        // With the estimate, the previous hrmaxValue is kept rather than overwritten.
        if (hrmaxKnown) profile.hrmaxValue = hrmax;
        profile.labProfile = lab;
        // Without lab results, the earlier thresholds and lactate values stay in the profile; only
        // labProfile marks them as unused.
        if (lab) {
            profile.vt1 = vt1;
            profile.vt2 = vt2;
            profile.lactateRest = lactateRest;
            profile.lactateVt1 = lactateVt1;
            profile.lactateVt2 = lactateVt2;
            profile.lactateMax = lactateMax;
        }
        // null signals that the step is valid.
        return null;
    }
}
