/*
 * Keeps the global screen's manual inputs in step with its two radio groups. Mode 0 handles
 * resting heart rate and any other mode max heart rate, enabling the slider and value field only
 * while the manual radio is checked.
 */
package app.listeners;

import android.widget.RadioGroup;

import org.cydarel.paiesque.settings.GlobalSettingsActivity;

public final class GlobalRadioListener implements RadioGroup.OnCheckedChangeListener
{
	public final GlobalSettingsActivity activity;
	public final int mode;

	public GlobalRadioListener(GlobalSettingsActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (mode)
		{
			case 0:
			{
				final int DEFAULT_FLAGS = GlobalSettingsActivity.DEFAULT_FLAGS;
				boolean isManual = activity.manualRestingRadio.isChecked();
				activity.rhrSlider.setEnabled(isManual);
				activity.rhrValue.setEnabled(isManual);

				// In a non-manual mode the label is refreshed from the activity. One specific
				// radio also reloads the stored resting rate.
				if (!isManual)
					activity.updateRhrLabel();

				// this radio triggers reloading the resting heart rate
				if (checkedId == 2131296751)
					activity.loadRestingHrFromDb();
				break;
			}
			default:
			{
				final int DEFAULT_FLAGS = GlobalSettingsActivity.DEFAULT_FLAGS;
				boolean isManual = activity.manualMaxRadio.isChecked();
				activity.maxHrSlider.setEnabled(isManual);
				activity.maxHrValue.setEnabled(isManual);

				// every radio except this one recomputes the max heart rate
				if (checkedId != 2131296748)
					activity.updateMaxHrFromAge();
				break;
			}
		}
	}
}
