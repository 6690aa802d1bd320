/*
 * Snapshots every value of the global settings form when it is built, so run can write them to the
 * activity's SettingsStore without reading any views. Most values go straight to their setters.
 * The acute and chronic trend windows are written only when they differ from the stored ones, and
 * such a change resets the stored RHR/HRV timestamps. After all writes, GlobalSettingsTask 3 is
 * queued on the UI thread.
 */
package org.cydarel.paiesque.settings;

import app.core.SettingsStore;

// Stores the settings of GlobalSettingsActivity, then hands back to the UI thread.
public final class SettingsSaver implements Runnable {
	public final GlobalSettingsActivity activity;
	public final int age;
	public final String gender;
	public final int fitness;
	public final String rhrMode;
	public final String hrMaxMode;
	public final int restingHeartRate;
	public final int hrMaxManual;
	public final int acuteWindowDays;
	public final int chronicWindowDays;
	public final boolean manualEnabled;
	public final int manualVt1;
	public final int manualVt2;
	/**
	 * The lactate values are passed on unchanged; run applies no range check to them.
	 */
	public final double lactateRest;
	public final double lactateVt1;
	public final double lactateVt2;
	public final double lactateMax;

	public SettingsSaver(GlobalSettingsActivity activity, int age, String gender, int fitness,
				  String rhrMode, String hrMaxMode, int restingHeartRate, int hrMaxManual,
				  int acuteWindowDays, int chronicWindowDays, boolean manualEnabled, int manualVt1,
				  int manualVt2, double lactateRest, double lactateVt1, double lactateVt2,
				  double lactateMax) {
		super();

		this.activity = activity;
		this.age = age;
		this.gender = gender;
		this.fitness = fitness;
		this.rhrMode = rhrMode;
		this.hrMaxMode = hrMaxMode;
		this.restingHeartRate = restingHeartRate;
		this.hrMaxManual = hrMaxManual;
		this.acuteWindowDays = acuteWindowDays;
		this.chronicWindowDays = chronicWindowDays;
		this.manualEnabled = manualEnabled;
		this.manualVt1 = manualVt1;
		this.manualVt2 = manualVt2;
		this.lactateRest = lactateRest;
		this.lactateVt1 = lactateVt1;
		this.lactateVt2 = lactateVt2;
		this.lactateMax = lactateMax;
	}

	@Override
	public void run() {
// Save values
GlobalSettingsActivity activity = this.activity;
int age = this.age;
String gender = this.gender;
int fitness = this.fitness;
String rhrMode = this.rhrMode;
String hrMaxMode = this.hrMaxMode;
int restingHeartRate = this.restingHeartRate;
int hrMaxManual = this.hrMaxManual;
int acuteWindowDays = this.acuteWindowDays;
int chronicWindowDays = this.chronicWindowDays;
boolean manualEnabled = this.manualEnabled;
int manualVt1 = this.manualVt1;
int manualVt2 = this.manualVt2;
double lactateRest = this.lactateRest;
double lactateVt1 = this.lactateVt1;
double lactateVt2 = this.lactateVt2;
double lactateMax = this.lactateMax;

// The setters run one after another with no transaction around them. If one throws, the earlier
// values stay saved, and the later writes and the UI hand-off never run.
activity.settings.setAge(age);
activity.settings.setGender(gender);
activity.settings.setFitness(fitness);
activity.settings.setGlobalRhrMode(rhrMode);
activity.settings.setHrMaxMode(hrMaxMode);
activity.settings.setRestingHeartRate(restingHeartRate);
activity.settings.setHrMaxManualValue(hrMaxManual);
SettingsStore store = activity.settings;
// Holding the store's monitor makes the clamp, compare, write and timestamp reset one step for
// other code that synchronizes on the same store.
synchronized (store) {
	// The acute window stays between 3 and 14 days
	if (acuteWindowDays < 3) {
		acuteWindowDays = 3;
	}
	if (acuteWindowDays > 14) {
		acuteWindowDays = 14;
	}
	// For example, an input of 20 is clamped to 14. If 14 is already stored, nothing is written
	// and the timestamps are kept.
	if (acuteWindowDays != store.getRhrHrvAcuteWindow()) {
		store.putIntSetting(acuteWindowDays, "rhr_hrv_acute_window", "global");
		store.resetRhrHrvTimestamps();
	}
}
// The chronic window is stored without a clamp, and its change hook runs only when the value
// differs from the stored one.
if (chronicWindowDays != activity.settings.getRhrHrvChronicWindow()) {
	activity.settings.setRhrHrvChronicWindow(chronicWindowDays);
	activity.settings.resetRhrHrvTimestamps();
}
activity.settings.setManualProfileEnabled(manualEnabled);
activity.settings.setManualVt1(manualVt1);
activity.settings.setManualVt2(manualVt2);
activity.settings.setManualLactateRest(lactateRest);
activity.settings.setManualLactateVt1(lactateVt1);
activity.settings.setManualLactateVt2(lactateVt2);
activity.settings.setManualLactateMax(lactateMax);

// This is queued only after every setter above has returned, so the UI step runs after all values
// are saved.
activity.runOnUiThread(new GlobalSettingsTask(activity, 3));
	}
}
