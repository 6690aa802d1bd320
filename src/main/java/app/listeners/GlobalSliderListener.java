/*
 * Mirrors the global screen's slider values into their labels, chosen by mode. Mode 0 handles
 * fitness, 1 resting heart rate and 2 max heart rate, while 3 and any other mode handle the
 * RHR/HRV acute and chronic windows in days.
 */
package app.listeners;

import com.google.android.material.slider.Slider;

import Z0.g;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;

public final class GlobalSliderListener implements g
{
	public final GlobalSettingsActivity activity;
	public final int mode;

	public GlobalSliderListener(GlobalSettingsActivity activity, int mode)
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
				final int DEFAULT_FLAGS = GlobalSettingsActivity.DEFAULT_FLAGS;

				// The fitness label updates on programmatic changes too. Only user drags refresh
				// the description and, in app-calculated mode, reload the resting rate from the
				// database.
				activity.updateFitnessLabel((int)v);

				if (fromUser)
				{
					activity.updateFitnessDescription();
					if (activity.appCalculatedRadio.isChecked())
						activity.loadRestingHrFromDb();
				}
				break;
			}
			case 1:
			{
				// While the activity's updatingRhr flag is set, the slider does not write back
				// into the text field.
				if (!activity.updatingRhr && fromUser)
					activity.rhrValue.setText(String.valueOf((int)v));
				break;
			}
			case 2:
			{
				if (!activity.updatingMaxHr && fromUser)
					activity.maxHrValue.setText(String.valueOf((int)v));
				break;
			}
			case 3:
			{
				if (fromUser)
					activity.bannerValue.setText((int)v + " days");
				else
				{
					final int DEFAULT_FLAGS = GlobalSettingsActivity.DEFAULT_FLAGS;
				}
				break;
			}
			default:
			{
				if (fromUser)
					activity.thresholdValue.setText((int)v + " days");
				else
				{
					final int DEFAULT_FLAGS = GlobalSettingsActivity.DEFAULT_FLAGS;
				}
			}
		}

	}
}
