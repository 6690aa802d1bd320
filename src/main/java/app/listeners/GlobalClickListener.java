/*
 * Handles the global settings screen's clicks by an index fixed at construction. Indexes 0 to 2
 * flip one of the activity's boolean flags and show or hide the matching row with a ▼ or ▶ arrow.
 * Any other index validates the age, then saves age, sex, fitness, the resting and max heart-rate
 * modes and values, and the RHR/HRV windows. It then calls resetMethodParameters and closes the
 * screen with RESULT_OK.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import app.log.AppLogger;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;
import app.profile.SettingsManager;

public final class GlobalClickListener implements View.OnClickListener
{
	public final GlobalSettingsActivity activity;
	public final int index;

	public GlobalClickListener(GlobalSettingsActivity activity, int index)
	{
		this.index = index;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		switch (index)
		{
			case 0:
			{
				// The flag, not the row's visibility, is the toggle state, so it has to start in
				// step with the row's initial visibility.
				activity.updatingAge = !activity.updatingAge;
				activity.sexRow.setVisibility(activity.updatingAge
					? View.VISIBLE
					: View.GONE);
				activity.rhrLabel.setText(activity.updatingAge
					? "▼"
					: "▶");
				break;
			}
			case 1:
			{
				activity.updatingFitness = !activity.updatingFitness;
				activity.maxRow.setVisibility(activity.updatingFitness
					? View.VISIBLE
					: View.GONE);
				activity.maxLabel.setText(activity.updatingFitness
					? "▼"
					: "▶");
				break;
			}
			case 2:
			{
				activity.updatingFormula = !activity.updatingFormula;
				activity.formulaRow.setVisibility(activity.updatingFormula
					? View.VISIBLE
					: View.GONE);
				activity.formulaLabel.setText(activity.updatingFormula
					? "▼"
					: "▶");
				break;
			}
			default:
			{
				final int DEFAULT_FLAGS = GlobalSettingsActivity.DEFAULT_FLAGS;
				try
				{
					int age;

					try
					{
						// Empty or non-numeric text throws NumberFormatException and aborts with a
						// prompt. Ages such as 17 or 101 also abort, and both cases stop before
						// any write.
						age = Integer.parseInt(activity.ageInput.getText().toString());
						if (age < 18 || age > 100)
						{
							Toast.makeText(activity,
								"Age must be between 18 and 100",
								Toast.LENGTH_SHORT).show();
							return;
						}
					}
					catch (NumberFormatException nfe)
					{
						Toast.makeText(activity,
							"Please enter a valid age",
							Toast.LENGTH_SHORT).show();
						return;
					}

					SettingsManager ageSettings = activity.settings;
					synchronized (ageSettings)
					{
						ageSettings.putInt(age, "global_age", "global");
						ageSettings.resetTrimpTimestamps();
					}

					// resource id of the female toggle button
					String gender = activity.sexToggle.getCheckedButtonId() ==
						2131296362
						? "female"
						: "male";
					SettingsManager genderSettings = activity.settings;
					synchronized (genderSettings)
					{
						genderSettings.putString("global_gender", gender, "global");
						genderSettings.resetTrimpTimestamps();
					}

					int fitness = (int)activity.fitnessSlider.getValue();
					activity.settings.setFitness(fitness);

					// The manual resting value is stored even when app-calculated mode is chosen.
					String rhrMode = activity.appCalculatedRadio.isChecked()
						? "app_calculated"
						: "manual";
					activity.settings.setGlobalRhrMode(rhrMode);
					int manualRHR = (int)activity.rhrSlider.getValue();
					activity.settings.setRestingHeartRate(manualRHR);

					String hrmaxMode;
					// The radios are tested in this order and the first checked one wins. If none
					// of the four is checked, the mode falls back to "fox".
					if (activity.manualMaxRadio.isChecked())
						hrmaxMode = "manual";
					else if (activity.tanakaRadio.isChecked())
						hrmaxMode = "shargal";
					else if (activity.foxRadio.isChecked())
						hrmaxMode = "tanaka";
					else if (activity.huntRadio.isChecked())
						hrmaxMode = "hunt";
					else
						hrmaxMode = "fox";
					activity.settings.setGlobalHrmaxMode(hrmaxMode);

					// The manual max value is saved whatever mode was chosen.
					int maxHr = (int)activity.maxHrSlider.getValue();
					activity.settings.setHrMaxManualValue(maxHr);

					SettingsManager acuteSettings = activity.settings;
					int acute = (int)activity.bannerSlider.getValue();
					synchronized (acuteSettings)
					{
						// The window is clamped into 4 to 14 days, so 3 becomes 4 and 20 becomes
						// 14. These keys reset the RHR/HRV timestamps, not the TRIMP ones.
						acute = Math.max(4, acute);
						acute = Math.min(14, acute);
						acuteSettings.putInt(acute, "rhr_hrv_acute_window", "global");
						acuteSettings.resetRhrHrvTimestamps();
					}

					SettingsManager chronicSettings = activity.settings;
					int chronic = (int)activity.thresholdSlider.getValue();
					synchronized (chronicSettings)
					{
						// The window is clamped into 21 to 60 days, so 90 is stored as 60.
						chronic = Math.max(21, chronic);
						chronic = Math.min(60, chronic);
						chronicSettings.putInt(chronic, "rhr_hrv_chronic_window", "global");
						chronicSettings.resetRhrHrvTimestamps();
					}

					activity.settings.resetMethodParameters();

					Toast.makeText(activity,
						"Settings saved successfully",
						Toast.LENGTH_SHORT).show();
					activity.setResult(Activity.RESULT_OK);
					activity.finish();

				}
				catch (Exception ex)
				{
					// A failure part way through leaves the earlier keys saved and the screen
					// open.
					AppLogger.error("GlobalSettingsActivity", "Error saving settings", ex);
					Toast.makeText(activity,
						"Error saving settings: " + ex.getMessage(),
						Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
}
