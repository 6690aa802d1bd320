/*
 * Keeps the heart-rate controls of GlobalSettingsActivity in step with their radio groups. On each
 * change, the manual slider and its value view are enabled only while the manual button is
 * checked. For resting HR, leaving manual or picking the app-calculated button asks for a refresh.
 * For HR max, the fitness value is recomputed from the slider, and any non-manual choice applies
 * its preset.
 */
package org.cydarel.paiesque.settings;

import android.widget.RadioGroup;

import org.cydarel.paiesque.R;

// 0 = resting HR source group, 1 = HR max mode group.
public final class RadioStateListener implements RadioGroup.OnCheckedChangeListener {
	public final int kind;

	public final GlobalSettingsActivity activity;

	public RadioStateListener(GlobalSettingsActivity activity, int kind) {
		super();

		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checked) {
		switch (kind) {
			case 0 : {
boolean manual = activity.rhrManualButton.isChecked();

activity.rhrManualSlider.setEnabled(manual);
activity.rhrManualValueView.setEnabled(manual);

if (!manual) {
	activity.scheduleRefresh();
}

if (checked == R.id.rb_rhr_app_calculated) {
	activity.scheduleRefresh();
}
				break;
			}
			default : {
boolean manual = activity.hrmaxManualButton.isChecked();

activity.hrmaxManualSlider.setEnabled(manual);
activity.hrmaxManualValueView.setEnabled(manual);

activity.updateFitnessValue((int) activity.fitnessSlider.getValue());

if (checked != R.id.rb_hrmax_manual) {
	activity.applyHrmaxPreset();
}
				break;
			}
		}
	}
}
