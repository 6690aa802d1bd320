/*
 * Handles clicks in ITrimpSettingsActivity, with the kind field choosing the action. Four kinds
 * each toggle one collapsible section: GONE content becomes VISIBLE and shows "▲", and anything
 * else becomes GONE and shows "▼". Kind 3 reads the sliders, the selected threshold key and the
 * profile on the click thread. It passes them as plain values to a mode-0 TrimpSettingsTask run on
 * the AppExecutors executor.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import app.concurrent.AppExecutors;

// Clicks in ITrimpSettingsActivity: 0, 1, 2 and the default fold a section
// open or shut, 3 saves the settings in the background.
public final class ToggleClickListener implements View.OnClickListener {
	public final int kind;

	public final ITrimpSettingsActivity activity;

	public ToggleClickListener(ITrimpSettingsActivity activity, int kind) {
		super();

		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (kind) {
			case 0 : {
ITrimpSettingsActivity activity = this.activity;
// Any state other than GONE, INVISIBLE included, counts as open, so the click closes the section.
if (activity.zoneScienceContent.getVisibility() == View.GONE) {
	activity.zoneScienceContent.setVisibility(View.VISIBLE);
	activity.zoneIndicator.setText("▲");
} else {
	activity.zoneScienceContent.setVisibility(View.GONE);
	activity.zoneIndicator.setText("▼");
}
				break;
			}
			case 1 : {
ITrimpSettingsActivity activity = this.activity;
if (activity.comparisonContent.getVisibility() == View.GONE) {
	activity.comparisonContent.setVisibility(View.VISIBLE);
	activity.comparisonIndicator.setText("▲");
} else {
	activity.comparisonContent.setVisibility(View.GONE);
	activity.comparisonIndicator.setText("▼");
}
				break;
			}
			case 2 : {
ITrimpSettingsActivity activity = this.activity;
if (activity.referencesContent.getVisibility() == View.GONE) {
	activity.referencesContent.setVisibility(View.VISIBLE);
	activity.referencesIndicator.setText("▲");
} else {
	activity.referencesContent.setVisibility(View.GONE);
	activity.referencesIndicator.setText("▼");
}
				break;
			}
			case 3 : {
ITrimpSettingsActivity activity = this.activity;
// The int casts cut slider values toward zero, e.g. 62.7 becomes 62. Clamping happens later, in
// TrimpSettingsTask mode 0, not here.
int hrRest = (int) activity.hrRestSlider.getValue();
int hrMax = (int) activity.hrMaxSlider.getValue();
int fitness = (int) activity.fitnessSlider.getValue();
String threshold = activity.selectedThresholdKey();
String profile =
        activity.profileStore.getProfile();

// All view values are read above, on the UI thread, so the executor task works only with the
// copied numbers and strings.
AppExecutors.getInstance().executor.execute(
        new TrimpSettingsTask(
                activity, hrRest, hrMax, fitness, threshold, profile, 0)
);
				break;
			}
			default : {
ITrimpSettingsActivity activity = this.activity;
if (activity.whyFormulaContent.getVisibility() == View.GONE) {
	activity.whyFormulaContent.setVisibility(View.VISIBLE);
	activity.whyIndicator.setText("▲");
} else {
	activity.whyFormulaContent.setVisibility(View.GONE);
	activity.whyIndicator.setText("▼");
}
				break;
			}
		}
	}
}
