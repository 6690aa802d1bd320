/*
 * Routes a radio change on one of four settings screens to that screen's refresh methods. It casts
 * host according to the mode fixed at construction: 0 for Banister, 1 for ITrimp, 2 for LTTrimp
 * and any other value for PAI.
 */
package app.listeners;

import android.widget.RadioGroup;

import org.cydarel.paiesque.settings.BanisterSettingsActivity;
import org.cydarel.paiesque.settings.ITrimpSettingsActivity;
import org.cydarel.paiesque.settings.LTTrimpSettingsActivity;
import org.cydarel.paiesque.settings.PAISettingsActivity;

public final class ModeRadioListener implements RadioGroup.OnCheckedChangeListener
{
	public final e.g host;
	public final int mode;

	public ModeRadioListener(e.g host, int mode)
	{
		this.mode = mode;
		this.host = host;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (mode)
		{
			case 0:
			{
				final int DEFAULT_FLAGS = BanisterSettingsActivity.DEFAULT_FLAGS;

				// The cast throws ClassCastException if the mode does not match host's real class,
				// so each constructor call has to pair them correctly.
				BanisterSettingsActivity activity = (BanisterSettingsActivity)host;
				activity.updateThresholdText();
				activity.updateChartConfig();
				break;
			}
			case 1:
			{
				final int DEFAULT_INDEX = ITrimpSettingsActivity.DEFAULT_INDEX;

				ITrimpSettingsActivity activity = (ITrimpSettingsActivity)host;
				// The threshold description is refreshed before the chart is rebuilt.
				activity.updateThresholdDescription();
				activity.rebuildChart();
				break;

			}
			case 2:
			{
				final int DEFAULT_INDEX = LTTrimpSettingsActivity.DEFAULT_INDEX;

				LTTrimpSettingsActivity activity = (LTTrimpSettingsActivity)host;
				activity.updateThresholdDescription();
				activity.rebuildChart();
				break;
			}
			default:
			{
				final int defaultIndex = PAISettingsActivity.defaultIndex;

				PAISettingsActivity activity = (PAISettingsActivity)host;
				// The PAI screen only refreshes its threshold info and makes no chart call.
				activity.updateThresholdInfo();
			}
		}
	}
}
