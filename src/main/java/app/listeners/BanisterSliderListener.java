/*
 * Reacts to user drags on the Banister screen's sliders, chosen by mode. Modes 0 and 1 show
 * resting or max heart rate in bpm, re-clamp the intensity range and refresh the threshold text
 * and chart. Mode 2 updates the percent label, mode 3 shows b with two decimals, and any other
 * mode feeds the test heart rate to the estimates and the chart.
 */
package app.listeners;

import com.google.android.material.slider.Slider;

import Z0.g;
import org.cydarel.paiesque.settings.BanisterSettingsActivity;

public final class BanisterSliderListener implements g
{
	public final BanisterSettingsActivity activity;
	public final int mode;

	public BanisterSliderListener(BanisterSettingsActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void b(Slider slider, float v, boolean fromUser)
	{
		switch (mode)
		{
			case 0:
			{
				int DEFAULT_FLAGS;
				if (fromUser)
				{
					// The value is truncated to int before display, so 62.6 shows as "62 bpm".
					activity.restingHrValue.setText((int)v + " bpm");
					activity.clampIntensityRange();
					activity.updateThresholdText();
					activity.updateChartConfig();
				}
				else
				{
					DEFAULT_FLAGS = BanisterSettingsActivity.DEFAULT_FLAGS;
				}
				break;
			}
			case 1:
			{
				if (fromUser)
				{
					activity.maxHrValue.setText((int)v + " bpm");
					activity.clampIntensityRange();
					activity.updateThresholdText();
					activity.updateChartConfig();
				}
				else
				{
					final int DEFAULT_FLAGS = BanisterSettingsActivity.DEFAULT_FLAGS;
				}
				break;
			}
			case 2:
			{
				final int DEFAULT_FLAGS = BanisterSettingsActivity.DEFAULT_FLAGS;
				if (fromUser)
				{
					activity.setPercentLabel((int)v);
					activity.updateChartConfig();
				}
				break;
			}
			case 3:
			{
				if (fromUser)
				{
					// Skipped while the activity's updatingSlider flag is set, leaving the text
					// and chart as the activity sets them.
					if (!activity.updatingSlider)
					{
						activity.bValue.setText(
								activity.twoDecimalFormat.format(v));
						activity.updateChartConfig();
					}
				}
				else
				{
					final int DEFAULT_FLAGS = BanisterSettingsActivity.DEFAULT_FLAGS;
				}
				break;
			}
			default:
			{
				final int DEFAULT_FLAGS = BanisterSettingsActivity.DEFAULT_FLAGS;
				if (fromUser)
				{
					int testHr = (int)v;
					activity.updateEstimates(testHr);

					if (activity.chartView != null)
						activity.chartView.setTestHr(testHr);
				}
			}
		}
	}
}
