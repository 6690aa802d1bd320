/*
 * Handles clicks on the Banister settings screen, with the action fixed by mode at construction.
 * Mode 0 resets the b value to a sex-based default and redraws the chart. Mode 1 reads the
 * sliders, the chosen threshold key and the manual profile's lactate model, then hands them to a
 * BanisterUiUpdater in mode 0 on the background executor. That updater saves the values and then
 * closes the screen. Modes 2 to 4, and every mode above 4, each toggle one collapsible section
 * between shown and hidden.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import app.concurrent.AppExecutors;

/** Unified lambda replacement for BanisterSettingsActivity. */
public final class BanisterClickListener implements View.OnClickListener {
    public final int mode;
    public final BanisterSettingsActivity activity;

    public BanisterClickListener(BanisterSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // Only "female" gives 1.67; any other gender, including null, gives 1.92.
                activity.setBValue(
                    "female".equals(activity.settings.getGender())
                        ? 1.67
                        : 1.92);
                activity.rebuildChart();
                break;
            }
            case 1: {
                BanisterSettingsActivity activity = this.activity;
                // Slider values are cast to int, which truncates, so 61.7 becomes 61; b stays a
                // float widened to double. Saving runs on the background executor, and
                // BanisterUiUpdater clamps the values again before writing.
                AppExecutors.getInstance().background.execute(
                    new BanisterUiUpdater(activity,
                        (int) activity.hrRestSlider.getValue(),
                        (int) activity.hrMaxSlider.getValue(),
                        (int) activity.fitnessSlider.getValue(),
                        activity.bSlider.getValue(),
                        activity.getSelectedThresholdKey(),
                        activity.manualProfileController.getProfile(),
                        0));
                break;
            }
            case 2: {
                BanisterSettingsActivity activity = this.activity;
                // A section counts as hidden only when its visibility is GONE; a VISIBLE or
                // INVISIBLE section is set to GONE. The indicator shows an up-pointing triangle
                // when the section is open and a down-pointing one when it is closed.
                if (activity.whyContent.getVisibility() == View.GONE) {
                    activity.whyContent.setVisibility(View.VISIBLE);
                    activity.whyIndicator.setText("\u25B2");
                } else {
                    activity.whyContent.setVisibility(View.GONE);
                    activity.whyIndicator.setText("\u25BC");
                }
                break;
            }
            case 3: {
                BanisterSettingsActivity activity = this.activity;
                if (activity.zoneContent.getVisibility() == View.GONE) {
                    activity.zoneContent.setVisibility(View.VISIBLE);
                    activity.zoneIndicator.setText("\u25B2");
                } else {
                    activity.zoneContent.setVisibility(View.GONE);
                    activity.zoneIndicator.setText("\u25BC");
                }
                break;
            }
            case 4: {
                BanisterSettingsActivity activity = this.activity;
                if (activity.comparisonContent.getVisibility() == View.GONE) {
                    activity.comparisonContent.setVisibility(View.VISIBLE);
                    activity.comparisonIndicator.setText("\u25B2");
                } else {
                    activity.comparisonContent.setVisibility(View.GONE);
                    activity.comparisonIndicator.setText("\u25BC");
                }
                break;
            }
            // Every mode above 4 toggles the references section.
            default: {
                BanisterSettingsActivity activity = this.activity;
                if (activity.referencesContent.getVisibility() == View.GONE) {
                    activity.referencesContent.setVisibility(View.VISIBLE);
                    activity.referencesIndicator.setText("\u25B2");
                } else {
                    activity.referencesContent.setVisibility(View.GONE);
                    activity.referencesIndicator.setText("\u25BC");
                }
                break;
            }
        }
    }
}
