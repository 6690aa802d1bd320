/*
 * Handles every button click on the iTRIMP settings screen through one listener class, with the
 * integer action fixed at construction selecting what a click does. Most actions toggle an info
 * panel between GONE and VISIBLE and flip its arrow label to match. One action resets the b
 * exponent from the fitness slider and redraws the chart. Another clamps the heart-rate and
 * fitness sliders, writes them with the exponent and zone method to the shared profile, and closes
 * the screen. All state read or changed lives on the activity passed in.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;

import app.log.AppLogger;
import app.profile.SettingsManager;

import org.cydarel.paiesque.settings.ITrimpSettingsActivity;

/**
 * Action codes: 0 max HR info, 1 intensity info, 2 exponent info, 3 reset exponent, 4 save, and
 * any other value the resting HR info panel.
 */
public final class ITrimpClickListener implements View.OnClickListener {
    public final int action;
    public final ITrimpSettingsActivity activity;

    public ITrimpClickListener(ITrimpSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ITrimpSettingsActivity a = activity;
        switch (action) {
            case 0:
                // A panel that is GONE opens and shows the up arrow; any other visibility,
                // including INVISIBLE, closes it to GONE with the down arrow.
                if (a.maxHrInfoPanel.getVisibility() == View.GONE) {
                    a.maxHrInfoPanel.setVisibility(View.VISIBLE);
                    a.maxHrInfoText.setText("▲");
                } else {
                    a.maxHrInfoPanel.setVisibility(View.GONE);
                    a.maxHrInfoText.setText("▼");
                }
                break;
            case 1:
                if (a.intensityInfoPanel.getVisibility() == View.GONE) {
                    a.intensityInfoPanel.setVisibility(View.VISIBLE);
                    a.intensityInfoText.setText("▲");
                } else {
                    a.intensityInfoPanel.setVisibility(View.GONE);
                    a.intensityInfoText.setText("▼");
                }
                break;
            case 2:
                if (a.exponentInfoPanel.getVisibility() == View.GONE) {
                    a.exponentInfoPanel.setVisibility(View.VISIBLE);
                    a.exponentInfoText.setText("▲");
                } else {
                    a.exponentInfoPanel.setVisibility(View.GONE);
                    a.exponentInfoText.setText("▼");
                }
                break;
            case 3:
                // The slider value is truncated to an int before scaling, so 60.7 becomes 0.6; the
                // exponent then runs linearly from 1.5 at fitness 0 to 4.0 at fitness 100, e.g.
                // 0.6 gives 1.5 + 1.5 = 3.0.
                double intensity = (int) a.intensitySlider.getValue() / 100.0;
                a.setExponent(1.5 + (intensity * 2.5));
                a.rebuildChart();
                android.widget.Toast.makeText(
                    a, "Set to fitness-based default", android.widget.Toast.LENGTH_SHORT)
                        .show();
                break;
            case 4:
                try {
                    // Read values from universal sliders
                    int restingHR = (int) a.restingHrSlider.getValue();
                    int maxHR = (int) a.maxHrSlider.getValue();
                    int fitness = (int) a.intensitySlider.getValue();

                    // Validate
                    restingHR = Math.max(35, Math.min(85, restingHR));
                    // Out-of-range values are pulled to the nearest bound instead of being
                    // rejected: a resting HR of 30 is saved as 35 and a max HR of 220 as 210.
                    maxHR = Math.max(120, Math.min(210, maxHR));
                    fitness = Math.max(0, Math.min(100, fitness));

                    // Save universal values
                    a.profile.setRestingHeartRate(restingHR);
                    a.profile.setHrMaxManualValue(maxHR);
                    a.profile.setFitness(fitness);
                    a.profile.setGlobalRhrMode("manual");
                    a.profile.setGlobalHrmaxMode("manual");

                    // Save iTRIMP-specific b exponent
                    double b = a.exponentSlider.getValue();
                    SettingsManager profile = a.profile;
                    // Each write and the timestamp reset after it happen under the profile's lock,
                    // so other code synchronizing on the same object sees them as a pair; the same
                    // pattern repeats for the zone method below.
                    synchronized (profile) {
                        profile.putDouble("itrimp_b", b, "itrimp");
                        profile.resetTrimpTimestamps();
                    }

                    // Save zone method
                    String method = a.selectedMethodKey();
                    profile = a.profile;
                    synchronized (profile) {
                        profile.putString(
                                "trimp_threshold_method_2", method, "itrimp");
                        profile.resetTrimpTimestamps();
                    }

                    android.widget.Toast.makeText(
                        a, "iTRIMP settings saved", android.widget.Toast.LENGTH_SHORT)
                            .show();
                    // RESULT_OK and finish are reached only if every write above succeeded; any
                    // exception skips them, logs the error and leaves the screen open with a
                    // toast.
                    a.setResult(Activity.RESULT_OK);
                    a.finish();

                } catch (Exception e) {
                    AppLogger.error("ITrimpSettingsActivity", "Error saving settings", e);
                    android.widget.Toast.makeText(
                        a,
                        "Error saving settings: " + e.getMessage(),
                        android.widget.Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                if (a.restingHrInfoPanel.getVisibility() == View.GONE) {
                    a.restingHrInfoPanel.setVisibility(View.VISIBLE);
                    a.restingHrInfoText.setText("▲");
                } else {
                    a.restingHrInfoPanel.setVisibility(View.GONE);
                    a.restingHrInfoText.setText("▼");
                }
                break;
        }
    }
}
