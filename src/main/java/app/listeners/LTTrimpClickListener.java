/*
 * Handles the button clicks of the LT-TRIMP settings screen, with the action code fixed at
 * construction choosing the behaviour. Codes 1 to 3 and any unlisted code toggle an info panel and
 * its arrow label. Code 0 clamps the resting HR, max HR and fitness sliders, stores them with both
 * modes set to manual, stores the chosen zone method under an LT-TRIMP key, and closes the screen
 * with RESULT_OK.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;

import app.log.AppLogger;
import app.profile.SettingsManager;

import org.cydarel.paiesque.settings.LTTrimpSettingsActivity;

/**
 * Action codes: 0 save, 1 resting HR info, 2 max HR info, 3 intensity info, and any other value
 * the zones info panel.
 */
public final class LTTrimpClickListener implements View.OnClickListener {
    public final int action;
    public final LTTrimpSettingsActivity activity;

    public LTTrimpClickListener(LTTrimpSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LTTrimpSettingsActivity a = activity;
        // The default label sits before case 0, but Java matches case labels by value, so code 0
        // still reaches the save branch.
        switch (action) {
            case 1:
                // Only GONE counts as closed; a panel in any other state is set to GONE and gets
                // the down arrow.
                if (a.restingHrInfoPanel.getVisibility() == View.GONE) {
                    a.restingHrInfoPanel.setVisibility(View.VISIBLE);
                    a.restingHrInfoText.setText("▲");
                } else {
                    a.restingHrInfoPanel.setVisibility(View.GONE);
                    a.restingHrInfoText.setText("▼");
                }
                break;
            case 2:
                if (a.maxHrInfoPanel.getVisibility() == View.GONE) {
                    a.maxHrInfoPanel.setVisibility(View.VISIBLE);
                    a.maxHrInfoText.setText("▲");
                } else {
                    a.maxHrInfoPanel.setVisibility(View.GONE);
                    a.maxHrInfoText.setText("▼");
                }
                break;
            case 3:
                if (a.intensityInfoPanel.getVisibility() == View.GONE) {
                    a.intensityInfoPanel.setVisibility(View.VISIBLE);
                    a.intensityInfoText.setText("▲");
                } else {
                    a.intensityInfoPanel.setVisibility(View.GONE);
                    a.intensityInfoText.setText("▼");
                }
                break;
            default:
                if (a.zonesInfoPanel.getVisibility() == View.GONE) {
                    a.zonesInfoPanel.setVisibility(View.VISIBLE);
                    a.zonesInfoText.setText("▲");
                } else {
                    a.zonesInfoPanel.setVisibility(View.GONE);
                    a.zonesInfoText.setText("▼");
                }
                break;
            case 0:
                try {
                    // Read values from universal sliders
                    int restingHR = (int) a.restingHrSlider.getValue();
                    int maxHR = (int) a.maxHrSlider.getValue();
                    int fitness = (int) a.intensitySlider.getValue();

                    // Validate
                    restingHR = Math.max(35, Math.min(85, restingHR));
                    // Slider values outside the accepted ranges are clamped, not rejected: a
                    // resting HR of 90 is saved as 85, and a max HR of 115 as 120.
                    maxHR = Math.max(120, Math.min(210, maxHR));
                    fitness = Math.max(0, Math.min(100, fitness));

                    // Save universal values
                    a.profile.setRestingHeartRate(restingHR);
                    a.profile.setHrMaxManualValue(maxHR);
                    a.profile.setFitness(fitness);
                    a.profile.setGlobalRhrMode("manual");
                    a.profile.setGlobalHrmaxMode("manual");

                    // Save LT-TRIMP-specific zone method
                    String method = a.selectedMethodKey();
                    SettingsManager profile = a.profile;
                    // The zone method write and the timestamp reset share one lock on the settings
                    // object, so they happen as a pair.
                    synchronized (profile) {
                        profile.putString(
                                "trimp_threshold_method_3", method, "lt_trimp");
                        profile.resetTrimpTimestamps();
                    }

                    android.widget.Toast.makeText(
                        a, "LT-TRIMP settings saved", android.widget.Toast.LENGTH_SHORT)
                            .show();
                    // Reached only when every write succeeded; an exception jumps to the catch,
                    // which logs it, shows its message in a toast and keeps the screen open.
                    a.setResult(Activity.RESULT_OK);
                    a.finish();

                } catch (Exception e) {
                    AppLogger.error("LTTrimpSettingsActivity", "Error saving settings", e);
                    android.widget.Toast.makeText(
                        a,
                        "Error saving settings: " + e.getMessage(),
                        android.widget.Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }
}
