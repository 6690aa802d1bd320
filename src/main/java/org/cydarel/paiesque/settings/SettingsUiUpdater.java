/*
 * Carries one snapshot of loaded settings into the views of GlobalSettingsActivity, so it has to
 * run on the UI thread. String modes are mapped to buttons, with a fallback for unknown values,
 * and numbers are shown as plain text. Then the activity updates its manual-profile state and
 * refreshes. If the launching intent asks for it, a scroll to the trend-windows card is posted to
 * the scroll view.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import app.analysis.BackgroundTask;

import org.cydarel.paiesque.R;

// Writes the loaded settings into the controls of GlobalSettingsActivity,
// then refreshes the screen.
public final class SettingsUiUpdater implements Runnable {
	public final GlobalSettingsActivity activity;
	public final int ageYears;
	public final String gender;
	public final int fitness0to100;
	public final String rhrMode;
	public final int restingHrManual;
	public final String hrMaxMode;
	public final int hrMaxManual;
	public final int acuteDays;
	public final int chronicDays;
	public final boolean manualEnabled;
	public final int manualRestingHr;
	public final int manualHrMax;
	public final int manualVt1;
	public final int manualVt2;
	public final double manualLactateRest;
	public final double manualLactateVt1;
	public final double manualLactateVt2;
	public final double manualLactateMax;

	public SettingsUiUpdater(GlobalSettingsActivity activity, int ageYears, String gender, int fitness0to100,
							 String rhrMode, int restingHrManual, String hrMaxMode, int hrMaxManual,
							 int acuteDays, int chronicDays, boolean manualEnabled, int manualRestingHr,
							 int manualHrMax, int manualVt1, int manualVt2, double manualLactateRest,
							 double manualLactateVt1, double manualLactateVt2, double manualLactateMax) {
		super();

		this.activity = activity;
		this.ageYears = ageYears;
		this.gender = gender;
		this.fitness0to100 = fitness0to100;
		this.rhrMode = rhrMode;
		this.restingHrManual = restingHrManual;
		this.hrMaxMode = hrMaxMode;
		this.hrMaxManual = hrMaxManual;
		this.acuteDays = acuteDays;
		this.chronicDays = chronicDays;
		this.manualEnabled = manualEnabled;
		this.manualRestingHr = manualRestingHr;
		this.manualHrMax = manualHrMax;
		this.manualVt1 = manualVt1;
		this.manualVt2 = manualVt2;
		this.manualLactateRest = manualLactateRest;
		this.manualLactateVt1 = manualLactateVt1;
		this.manualLactateVt2 = manualLactateVt2;
		this.manualLactateMax = manualLactateMax;
	}

	@Override
	public void run() {
// Write values into UI
activity.ageInput.setText(String.valueOf(ageYears));

// Any value other than exactly "female", null included, selects the male button.
activity.genderToggle.check("female".equals(gender) ? R.id.btn_female : R.id.btn_male);

activity.fitnessSlider.setValue(fitness0to100);

// Only the exact string "app_calculated" checks the app button; anything else, null included,
// checks the manual button.
if ("app_calculated".equals(rhrMode)) activity.rhrAppButton.setChecked(true);
else activity.rhrManualButton.setChecked(true);

activity.rhrManualSlider.setValue(restingHrManual);
activity.rhrManualValueView.setText(String.valueOf(restingHrManual));

// hrMaxMode must not be null, because a switch on a String throws on null. Any other unknown mode
// selects the shargal button.
switch (hrMaxMode) {
	case "fox" -> activity.hrmaxModeGroup.check(R.id.rb_hrmax_fox);
	case "tanaka" -> activity.hrmaxModeGroup.check(R.id.rb_hrmax_tanaka);
	case "hunt" -> activity.hrmaxModeGroup.check(R.id.rb_hrmax_hunt);
	case "manual" -> activity.hrmaxModeGroup.check(R.id.rb_hrmax_manual);
	default -> activity.hrmaxModeGroup.check(R.id.rb_hrmax_shargal);
}

activity.hrmaxManualSlider.setValue(hrMaxManual);
activity.hrmaxManualValueView.setText(String.valueOf(hrMaxManual));

// Acute / chronic windows
activity.acuteWindowSlider.setValue(acuteDays);
// Each label is the number plus " days", e.g. 7 shows as "7 days".
activity.acuteWindowValueView.setText(acuteDays + " days");

activity.chronicWindowSlider.setValue(chronicDays);
activity.chronicWindowValueView.setText(chronicDays + " days");

activity.manualProfileSwitch.setChecked(manualEnabled);
activity.manualRhrInput.setText(String.valueOf(manualRestingHr));
activity.manualHrmaxInput.setText(String.valueOf(manualHrMax));
activity.vt1Input.setText(String.valueOf(manualVt1));
activity.vt2Input.setText(String.valueOf(manualVt2));
// String.valueOf on a double always shows a fraction, e.g. 2 shows as "2.0".
activity.lactateRestInput.setText(String.valueOf(manualLactateRest));
activity.lactateVt1Input.setText(String.valueOf(manualLactateVt1));
activity.lactateVt2Input.setText(String.valueOf(manualLactateVt2));
activity.lactateMaxInput.setText(String.valueOf(manualLactateMax));
// This is called after the switch and all inputs are filled, so it reads the values just written.
activity.updateManualProfileState();

// refreshAll comes after every control is set, so the refresh sees the whole snapshot.
activity.refreshAll();

// The extra defaults to false, so only an intent that sets "scroll_to_trend_windows" leads to the
// scroll. A missing card or scroll view skips it without error.
if (activity.getIntent().getBooleanExtra(
        "scroll_to_trend_windows",
        false
)) {
	View windowsCard = activity.findViewById(R.id.card_trend_windows);
	if (windowsCard != null && activity.settingsScroll != null) {
		// Posting runs BackgroundTask 8 with the card later on the scroll view's thread, not
		// inside this method.
		activity.settingsScroll.post(
				new BackgroundTask(activity, 8, windowsCard)
		);
	}
}
	}
}
