/*
 * Handles clicks on the global settings screen, chosen by mode. Modes 0, 1 and 2 flip the trend,
 * fitness and settings flags on GlobalSettingsActivity and show or hide the matching content under
 * an arrow. Any other mode validates the form and saves it. The save reads age, gender, fitness,
 * resting and maximum heart rate options, load windows, the manual-profile switch, VT thresholds
 * and lactate values from the activity's views. It then hands them to a SettingsSaver run on the
 * shared AppExecutors executor, so the click itself does no storage work.
 */
package org.cydarel.paiesque.settings;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.cydarel.paiesque.R;

import app.concurrent.AppExecutors;

public final class GlobalSettingsClickListener implements View.OnClickListener {
    public final GlobalSettingsActivity activity;
    public final int mode;

    public GlobalSettingsClickListener(GlobalSettingsActivity globalSettingsActivity, int i) {
        this.mode = i;
        this.activity = globalSettingsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The arrow starts in its collapsed form and is swapped for the down arrow only when the
        // section ends up expanded.
        String collapsedArrow = "\u25b6";
        // 8 is View.GONE; the 0 used in the setVisibility calls below is View.VISIBLE.
        int gone = 8;
        switch (this.mode) {
            case 0:
                GlobalSettingsActivity globalSettingsActivity = this.activity;
                // The expanded state lives on the activity, and each click inverts it; e.g. false
                // becomes true, the content turns VISIBLE and the arrow shows ▼.
                boolean z = !globalSettingsActivity.trendExpanded;
                globalSettingsActivity.trendExpanded = z;
                globalSettingsActivity.trendEvidenceContent.setVisibility(z ? 0 : gone);
                TextView textView = globalSettingsActivity.trendIndicatorView;
                if (globalSettingsActivity.trendExpanded) {
                    collapsedArrow = "\u25bc";
                }
                textView.setText(collapsedArrow);
                return;
            case 1:
                GlobalSettingsActivity globalSettingsActivity2 = this.activity;
                boolean z2 = !globalSettingsActivity2.fitnessExpanded;
                globalSettingsActivity2.fitnessExpanded = z2;
                globalSettingsActivity2.fitnessEffectsContent.setVisibility(z2 ? 0 : gone);
                TextView textView2 = globalSettingsActivity2.fitnessIndicatorView;
                if (globalSettingsActivity2.fitnessExpanded) {
                    collapsedArrow = "\u25bc";
                }
                textView2.setText(collapsedArrow);
                return;
            case 2:
                GlobalSettingsActivity globalSettingsActivity3 = this.activity;
                boolean z3 = !globalSettingsActivity3.settingsExpanded;
                globalSettingsActivity3.settingsExpanded = z3;
                globalSettingsActivity3.settingsEffectsContent.setVisibility(z3 ? 0 : gone);
                TextView textView3 = globalSettingsActivity3.settingsIndicatorView;
                if (globalSettingsActivity3.settingsExpanded) {
                    collapsedArrow = "\u25bc";
                }
                textView3.setText(collapsedArrow);
                return;
            default:
                GlobalSettingsActivity globalSettingsActivity4 = this.activity;
                int i = GlobalSettingsActivity.DEFAULT_MODE;
                int age;
                try {
                    // Age must parse as a whole number; empty text or text like "30.5" throws
                    // NumberFormatException, which is caught below.
                    age = Integer.parseInt(globalSettingsActivity4.ageInput.getText().toString());
                    // Bounds are inclusive: 18 and 100 pass, while 17 or 101 stop the save with a
                    // toast.
                    if (age < 18 || age > 100) {
                        Toast.makeText(globalSettingsActivity4, "Age must be between 18 and 100", 0).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(globalSettingsActivity4, "Please enter a valid age", 0).show();
                    return;
                }
                // Any state but the female button checked, including no selection, is saved as
                // male.
                String gender = globalSettingsActivity4.genderToggle.getCheckedButtonId() == R.id.btn_female ? "female" : "male";
                // Slider floats are truncated by the int cast, e.g. 72.9 is saved as 72.
                int fitness = (int) globalSettingsActivity4.fitnessSlider.getValue();
                String rhrMode = globalSettingsActivity4.rhrAppButton.isChecked() ? "app_calculated" : "manual";
                int rhrManual = (int) globalSettingsActivity4.rhrManualSlider.getValue();
                // Buttons are tested in the order manual, shargal, tanaka, hunt; when none of them
                // is checked the mode falls back to fox.
                String hrMaxMode = globalSettingsActivity4.hrmaxManualButton.isChecked() ? "manual"
                        : globalSettingsActivity4.hrmaxShargalButton.isChecked() ? "shargal"
                        : globalSettingsActivity4.hrmaxTanakaButton.isChecked() ? "tanaka"
                        : globalSettingsActivity4.hrmaxHuntButton.isChecked() ? "hunt" : "fox";
                int hrMaxManual = (int) globalSettingsActivity4.hrmaxManualSlider.getValue();
                int acuteWindow = (int) globalSettingsActivity4.acuteWindowSlider.getValue();
                int chronicWindow = (int) globalSettingsActivity4.chronicWindowSlider.getValue();
                // This switch value is also passed to the saver as the manual-profile flag.
                boolean isChecked = globalSettingsActivity4.manualProfileSwitch.isChecked();

                int vt1;
                int vt2;
                double lactateRest;
                double lactateVt1;
                double lactateVt2;
                double lactateMax;
                // An empty or non-numeric VT, lactate or manual HR field stops the save with a
                // toast instead of throwing.
                try {
                    vt1 = Integer.parseInt(globalSettingsActivity4.vt1Input.getText().toString());
                    vt2 = Integer.parseInt(globalSettingsActivity4.vt2Input.getText().toString());
                    lactateRest = Double.parseDouble(globalSettingsActivity4.lactateRestInput.getText().toString());
                    lactateVt1 = Double.parseDouble(globalSettingsActivity4.lactateVt1Input.getText().toString());
                    lactateVt2 = Double.parseDouble(globalSettingsActivity4.lactateVt2Input.getText().toString());
                    lactateMax = Double.parseDouble(globalSettingsActivity4.lactateMaxInput.getText().toString());
                    // With the manual profile enabled, the typed values replace the slider values
                    if (isChecked) {
                        rhrManual = Integer.parseInt(globalSettingsActivity4.manualRhrInput.getText().toString());
                        hrMaxManual = Integer.parseInt(globalSettingsActivity4.manualHrmaxInput.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(globalSettingsActivity4, "Please enter valid numbers for VT1, VT2 and the lactate values", 0).show();
                    return;
                }

                // The saver receives only values that are already parsed and checked; every
                // validation failure above returns before anything is queued.
                SettingsSaver settingsSaver = new SettingsSaver(globalSettingsActivity4, age, gender, fitness, rhrMode, hrMaxMode, rhrManual, hrMaxManual, acuteWindow, chronicWindow, isChecked, vt1, vt2, lactateRest, lactateVt1, lactateVt2, lactateMax);
                // The click returns at once; the write and anything after it are left to
                // SettingsSaver on the background executor.
                AppExecutors.instance().executor.execute(settingsSaver);
                return;
        }
    }
}
