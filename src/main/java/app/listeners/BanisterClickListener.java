/*
 * Dispatches the Banister TRIMP settings screen's clicks by an index fixed at construction.
 * Indexes 0, 2, 3 and 4 collapse or expand a row and flip its arrow. Index 1 clamps and saves the
 * heart-rate, fitness, b and threshold-method values, then closes the screen. Any other index
 * loads a sex-based b default into the slider and refreshes the chart. All state lives in the
 * activity's public views and its SettingsManager.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import app.log.AppLogger;
import org.cydarel.paiesque.settings.BanisterSettingsActivity;
import app.profile.SettingsManager;

public final class BanisterClickListener implements View.OnClickListener
{
	public final BanisterSettingsActivity activity;
	public final int index;

	public BanisterClickListener(BanisterSettingsActivity activity, int index)
	{
		this.index = index;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		int DEFAULT_FLAGS;
		switch (index)
		{
			case 0:
			{
				if (activity.maxHrRow.getVisibility() == View.GONE)
				{
					activity.maxHrRow.setVisibility(View.VISIBLE);
					activity.percentRowLabel.setText("▲");
				}
				else
				{
					activity.maxHrRow.setVisibility(View.GONE);
					activity.percentRowLabel.setText("▼");
				}
			}
			break;
			case 1:
			{
				DEFAULT_FLAGS = BanisterSettingsActivity.DEFAULT_FLAGS;

				try
				{
					int RHR = (int)activity.restingHrSlider.getValue();
					int maxHR = (int)activity.maxHrSlider.getValue();
					int restingPercentile = (int)activity.percentSlider.getValue();

					// Values are clamped rather than rejected, so the save always goes on: a
					// resting value of 90 is stored as 85 and a max of 110 as 120.
					RHR = Math.max(35, Math.min(85, RHR));
					maxHR = Math.max(120, Math.min(210, maxHR));
					restingPercentile = Math.max(0, Math.min(100, restingPercentile));

					activity.settings.setRestingHeartRate(RHR);

					activity.settings.setHrMaxManualValue(maxHR);
					activity.settings.setFitness(restingPercentile);

					// Saving from this screen switches both global heart-rate modes to manual,
					// matching the manual values just written.
					activity.settings.setGlobalRhrMode("manual");
					activity.settings.setGlobalHrmaxMode("manual");

					// b is stored as a double without any clamping. Its write and the timestamp
					// reset share one lock on the SettingsManager.
					double bValue = activity.bSlider.getValue();
					SettingsManager bSettings = activity.settings;
					synchronized (bSettings)
					{
						bSettings.putDouble("banister_b", bValue, "banister");
						bSettings.resetTrimpTimestamps();
					}

					// The method key comes from the activity's current selection and is saved
					// under the banister group.
					String selectedKey = activity.selectedMethodKey();
					SettingsManager methodSettings = activity.settings;
					synchronized (methodSettings)
					{
						methodSettings.putString("trimp_threshold_method_1", selectedKey, "banister");
						methodSettings.resetTrimpTimestamps();
					}

					Toast.makeText(activity, "Banister TRIMP settings saved", Toast.LENGTH_SHORT).show();

					activity.setResult(Activity.RESULT_OK);
					activity.finish();

				}
				catch (Exception e)
				{
					// A failure keeps the screen open, and writes made before the failing call
					// stay saved.
					AppLogger.error("BanisterSettingsActivity", "Error saving settings", e);
					Toast.makeText(activity,
						"Error saving settings: " + e.getMessage(),
						Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case 2:
			{
				if (activity.loadRow.getVisibility() == View.GONE)
				{
					activity.loadRow.setVisibility(View.VISIBLE);
					activity.sexRowLabel.setText("▲");
				}
				else
				{
					activity.loadRow.setVisibility(View.GONE);
					activity.sexRowLabel.setText("▼");
				}
				break;
			}
			case 3:
			{
				if (activity.thresholdRow.getVisibility() == View.GONE)
				{
					activity.thresholdRow.setVisibility(View.VISIBLE);
					activity.thresholdRowLabel.setText("▲");
				}
				else
				{
					activity.thresholdRow.setVisibility(View.GONE);
					activity.thresholdRowLabel.setText("▼");
				}
				break;
			}
			case 4:
			{
				if (activity.infoRow.getVisibility() == View.GONE)
				{
					activity.infoRow.setVisibility(View.VISIBLE);
					activity.infoRowLabel.setText("▲");
				}
				else
				{
					activity.infoRow.setVisibility(View.GONE);
					activity.infoRowLabel.setText("▼");
				}
				break;
			}
			default:
			{
				// Only the exact string "female" gets 1.67; any other value, including null, gets
				// 1.92. Nothing is saved until the save click.
				double genderDefault = "female".equals(activity.settings.getGender())
					? 1.67
					: 1.92;
				activity.setBValue(genderDefault);
				activity.updateChartConfig();
				Toast.makeText(activity, "Set to sex-based default", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
