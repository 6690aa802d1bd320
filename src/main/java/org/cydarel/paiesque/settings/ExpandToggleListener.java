/*
 * Handles clicks on the PAI settings screen and picks its action from the type fixed at
 * construction. Types 0 and 3 to 6 each show or hide one collapsible section and swap its arrow,
 * and so does any number outside 0 to 6. Type 1 resets the calibration to 1.0 and redraws the
 * chart. Type 2 turns the slider value into a factor and saves it on the shared background
 * executor. Everything it touches is a public field of the activity.
 */
package org.cydarel.paiesque.settings;

import android.view.View;
import android.widget.Toast;

import app.concurrent.AppExecutors;
import app.log.AppLogger;
import app.math.ValueRounder;

/**
 * Click handler for PAISettingsActivity. The type selects the action: toggling
 * an expandable section and its indicator arrow, restoring the default
 * calibration, or saving the calibration in the background.
 */
public final class ExpandToggleListener implements View.OnClickListener {

    public final int type;
    public final PAISettingsActivity settingsActivity;

    public ExpandToggleListener(PAISettingsActivity settingsActivity, int type) {
        this.type = type;
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View v) {
        PAISettingsActivity a = this.settingsActivity;
        switch (this.type) {
            case 0:
                // Only the section layout has to be non-null. A missing arrow text view is
                // skipped, so the section still toggles without one. A section that is INVISIBLE
                // counts as shown.
                if (a.intensityContentLayout.getVisibility() == View.GONE) {
                    a.intensityContentLayout.setVisibility(View.VISIBLE);
                    if (a.intensityIndicatorText != null) a.intensityIndicatorText.setText("▲");
                } else {
                    a.intensityContentLayout.setVisibility(View.GONE);
                    if (a.intensityIndicatorText != null) a.intensityIndicatorText.setText("▼");
                }
                break;
            case 1: {
                int i = PAISettingsActivity.ZERO_VALUE;
                // Any exception from setCalibration or refreshChart is logged and swallowed, so
                // this click cannot crash the screen. If setCalibration throws, the chart is not
                // redrawn.
                try {
                    a.setCalibration(1.0);
                    a.refreshChart();
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error in use defaults", e);
                }
                break;
            }
            case 2:
                // Without a settings store the save is refused with a toast before any work is
                // queued.
                if (a.settings == null) {
                    Toast.makeText(a, "Settings manager unavailable", Toast.LENGTH_SHORT).show();
                } else {
                    // The slider works on a log scale and exp turns its value into the factor
                    // before rounding. A slider value of 0 gives exp(0) = 1.0, and 0.5 gives about
                    // 1.6487.
                    double factor = ValueRounder.round(
                            Math.exp(a.calibrationSlider.getValue()));
                    AppExecutors.getInstance().executor
                            .execute(new PaiCalibrationSaver(a, factor));
                }
                break;
            case 3:
                if (a.whyContentLayout.getVisibility() == View.GONE) {
                    a.whyContentLayout.setVisibility(View.VISIBLE);
                    if (a.whyIndicatorText != null) a.whyIndicatorText.setText("▲");
                } else {
                    a.whyContentLayout.setVisibility(View.GONE);
                    if (a.whyIndicatorText != null) a.whyIndicatorText.setText("▼");
                }
                break;
            case 4:
                if (a.comparisonContentLayout.getVisibility() == View.GONE) {
                    a.comparisonContentLayout.setVisibility(View.VISIBLE);
                    if (a.comparisonIndicatorText != null) a.comparisonIndicatorText.setText("▲");
                } else {
                    a.comparisonContentLayout.setVisibility(View.GONE);
                    if (a.comparisonIndicatorText != null) a.comparisonIndicatorText.setText("▼");
                }
                break;
            case 5:
                if (a.referencesContentLayout.getVisibility() == View.GONE) {
                    a.referencesContentLayout.setVisibility(View.VISIBLE);
                    if (a.referencesIndicatorText != null) a.referencesIndicatorText.setText("▲");
                } else {
                    a.referencesContentLayout.setVisibility(View.GONE);
                    if (a.referencesIndicatorText != null) a.referencesIndicatorText.setText("▼");
                }
                break;
            case 6:
                if (a.behaviorContentLayout.getVisibility() == View.GONE) {
                    a.behaviorContentLayout.setVisibility(View.VISIBLE);
                    if (a.behaviorIndicatorText != null) a.behaviorIndicatorText.setText("▲");
                } else {
                    a.behaviorContentLayout.setVisibility(View.GONE);
                    if (a.behaviorIndicatorText != null) a.behaviorIndicatorText.setText("▼");
                }
                break;
            // The default branch serves the target section, so any type other than 0 to 6 toggles
            // it.
            default:
                if (a.targetContentLayout.getVisibility() == View.GONE) {
                    a.targetContentLayout.setVisibility(View.VISIBLE);
                    if (a.targetIndicatorText != null) a.targetIndicatorText.setText("▲");
                } else {
                    a.targetContentLayout.setVisibility(View.GONE);
                    if (a.targetIndicatorText != null) a.targetIndicatorText.setText("▼");
                }
                break;
        }
    }
}
