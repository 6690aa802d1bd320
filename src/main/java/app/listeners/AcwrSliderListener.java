/*
 * Refreshes the ACWR screen's day labels while the user drags a slider. Mode 0 feeds the acute
 * labels and any other mode the chronic ones, with the float value truncated to an int.
 */
package app.listeners;

import com.google.android.material.slider.Slider;

import Z0.g;
import org.cydarel.paiesque.settings.AcwrSettingsActivity;

public final class AcwrSliderListener implements g
{
	public final AcwrSettingsActivity activity;
	public final int mode;

	public AcwrSliderListener(AcwrSettingsActivity activity, int mode)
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
				final int DEFAULT_FLAGS = AcwrSettingsActivity.DEFAULT_FLAGS;
				// Programmatic changes are ignored, which is why the reset click updates the
				// labels itself.
				if (fromUser)
				{
					int displayValue = (int)v;
					activity.updateAcuteLabels(displayValue);
				}
				break;
			}
			default:
			{
				final int DEFAULT_FLAGS = AcwrSettingsActivity.DEFAULT_FLAGS;
				if (fromUser)
				{
					int displayValue = (int)v;
					activity.updateChronicLabels(displayValue);
				}
			}
		}
	}
}
