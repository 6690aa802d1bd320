/*
 * Handles every click on the EWMA ACWR settings screen through one listener class, with the index
 * fixed at construction choosing the action. Indexes 0 to 3 collapse or expand a detail panel of
 * the activity and flip its arrow text. Index 4 puts the sliders and coupling radio back to 7 and
 * 28 days and coupled. Any other index validates the windows and saves them, with the coupling
 * mode, to the activity's SettingsManager, then closes the screen with RESULT_OK. It reads and
 * writes the activity's public view fields directly, so those views must exist before a click
 * arrives.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import app.log.AppLogger;
import org.cydarel.paiesque.settings.AcwrSettingsActivity;
import app.profile.SettingsManager;

public final class AcwrClickListener implements View.OnClickListener
{
	public final AcwrSettingsActivity activity;
	/**
	 * Chooses the onClick action: 0 to 3 toggle a panel, 4 resets, and any other value saves.
	 */
	public final int index;

	public AcwrClickListener(AcwrSettingsActivity activity, int index)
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
				// The panel's visibility is the toggle state: GONE opens it and shows ▲, while
				// VISIBLE or INVISIBLE hides it and shows ▼.
				if (activity.uncoupledOption.getVisibility() == View.GONE)
				{
					activity.uncoupledOption.setVisibility(View.VISIBLE);
					activity.acuteHelpText.setText("▲");
				}
				else
				{
					activity.uncoupledOption.setVisibility(View.GONE);
					activity.acuteHelpText.setText("▼");
				}
				break;
			}
			case 1:
			{
				if (activity.acuteDetailLayout.getVisibility() == View.GONE)
				{
					activity.acuteDetailLayout.setVisibility(View.VISIBLE);
					activity.chronicHelpText.setText("▲");
				}
				else
				{
					activity.acuteDetailLayout.setVisibility(View.GONE);
					activity.chronicHelpText.setText("▼");
				}
				break;
			}
			case 2:
			{
				if (activity.chronicDetailLayout.getVisibility() == View.GONE)
				{
					activity.chronicDetailLayout.setVisibility(View.VISIBLE);
					activity.chronicDetailHelpText.setText("▲");
				}
				else
				{
					activity.chronicDetailLayout.setVisibility(View.GONE);
					activity.chronicDetailHelpText.setText("▼");
				}
				break;
			}
			case 3:
			{
				if (activity.couplingDetailLayout.getVisibility() == View.GONE)
				{
					activity.couplingDetailLayout.setVisibility(View.VISIBLE);
					activity.couplingValueText.setText("▲");
				}
				else
				{
					activity.couplingDetailLayout.setVisibility(View.GONE);
					activity.couplingValueText.setText("▼");
				}
				break;
			}
			case 4:
			{
				// The labels are updated by hand because AcwrSliderListener only refreshes them
				// when fromUser is true, and these setValue calls are programmatic.
				activity.acuteSlider.setValue(7);
				activity.chronicSlider.setValue(28);
				activity.coupledRadio.setChecked(true);

				activity.updateAcuteLabels(7);
				activity.updateChronicLabels(28);

				Toast.makeText(activity, "Reset to scientific defaults", Toast.LENGTH_SHORT).show();
				break;
			}
			default:
			{
				final int DEFAULT_FLAGS = AcwrSettingsActivity.DEFAULT_FLAGS;

				try
				{
					// Slider floats are truncated to int, so 7.9 becomes 7.
					int acuteWindow = (int)activity.acuteSlider.getValue();
					int chronicWindow = (int)activity.chronicSlider.getValue();
					String couplingMode = activity.coupledRadio.isChecked()
						? "coupled"
						: "uncoupled";

					// An out-of-range window aborts before any write. The accepted ranges are 3 to
					// 9 days for the acute window and 14 to 35 for the chronic window.
					if (acuteWindow < 3 || acuteWindow > 9)
					{
						Toast.makeText(activity, "Acute window out of range", Toast.LENGTH_SHORT).show();
						return;
					}
					if (chronicWindow < 14 || chronicWindow > 35)
					{
						Toast.makeText(activity, "Chronic window out of range", Toast.LENGTH_SHORT).show();
						return;
					}

					SettingsManager acuteSettings = activity.settings;
					// Each write is paired with resetTrimpTimestamps under one lock on the shared
					// SettingsManager, so the timestamps are reset after every changed key.
					synchronized (acuteSettings)
					{
						acuteSettings.putInt(acuteWindow, "acwr_acute_window", "acwr");
						acuteSettings.resetTrimpTimestamps();
					}

					SettingsManager chronicSettings = activity.settings;
					synchronized (chronicSettings)
					{
						chronicSettings.putInt(chronicWindow, "acwr_chronic_window", "acwr");
						chronicSettings.resetTrimpTimestamps();
					}

					SettingsManager couplingSettings = activity.settings;
					synchronized (couplingSettings)
					{
						couplingSettings.putString("acwr_coupling_mode", couplingMode, "acwr");
						couplingSettings.resetTrimpTimestamps();
					}

					Toast.makeText(activity, "EWMA ACWR settings saved", Toast.LENGTH_SHORT).show();
					// The code only reaches RESULT_OK and finish when all three writes returned
					// without throwing.
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
				catch (Exception ex)
				{
					// Any failure keeps the screen open and shows the exception message. Writes
					// made earlier in the block stay saved.
					AppLogger.error("AcwrSettingsActivity", "Error saving settings", ex);
					Toast.makeText(activity, "Error saving settings: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			break;
			}
		}
	}
}
