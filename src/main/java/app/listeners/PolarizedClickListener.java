/*
 * Handles the clicks on a settings screen for polarized training zone targets, with the action
 * code given at construction choosing what each click does. Action 0 puts the two-thumb range
 * slider back to its default positions. Action 1 turns the thumbs into low, moderate and high zone
 * percentages, checks each against its allowed range, writes them through the activity's settings
 * manager and closes the screen with RESULT_OK. Actions 2 to 4 expand or collapse a zone's info
 * row, and any other code does the same for the range info row. All state lives in public fields
 * of the activity, which the listener reads and changes directly.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.profile.SettingsManager;
import org.cydarel.paiesque.settings.PolarizedSettingsActivity;
import app.log.AppLogger;

public final class PolarizedClickListener implements View.OnClickListener {


    public final PolarizedSettingsActivity activity;
    /**
     * Fixed for the life of the listener, so each button gets its own instance with its own code.
     */
    public final int action;

    public PolarizedClickListener(PolarizedSettingsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Thumbs at 70 and 80 give low 70, moderate 80 - 70 = 10 and high 100 - 80 = 20,
                // the split named in the toast.
                activity.rangeSlider.setValues(Float.valueOf(70.0F), Float.valueOf(80.0F));
                Toast.makeText(activity, "Reset to scientific defaults (70/10/20)", Toast.LENGTH_SHORT).show();
                break;
            case 1: {
                try {
                    List<Float> values = activity.rangeSlider.getValues();
                    // Two thumbs are needed to derive three zones, so with fewer nothing is saved
                    // and the screen stays open.
                    if (values.size() < 2) {
                        Toast.makeText(activity, "Invalid slider values", Toast.LENGTH_SHORT).show();
                    } else {
                        float lowerValue = values.get(0).floatValue();
                        float upperValue = values.get(1).floatValue();
                        // Zone shares in percent: low below the lower thumb, moderate between, high above
                        double low = lowerValue;
                        // Example: thumbs at 75 and 85 give low 75, moderate 10 and high 15, and
                        // the three always add up to 100.
                        double moderate = upperValue - lowerValue;
                        double high = 100.0F - upperValue;
                        // The accepted ranges are inclusive: low 50 to 90, moderate 0 to 30, high
                        // 5 to 40. The checks are nested low, then moderate, then high, so only
                        // the first zone out of range is reported. With thumbs at 60 and 98, high
                        // is 2 and is rejected.
                        if (!(low < 50.0) && !(low > 90.0)) {
                            if (!(moderate < 0.0) && !(moderate > 30.0)) {
                                if (!(high < 5.0) && !(high > 40.0)) {
                                    // Each key is set and saved in its own block locked on the
                                    // settings manager, so there are three saves, and an exception
                                    // on a later key leaves the keys already saved in place.
                                    SettingsManager lowSettings = activity.settingsManager;
                                    synchronized (lowSettings) {
                                        lowSettings.setDouble("polarized_target_low", low, "global");
                                        lowSettings.save();
                                    }
                                    SettingsManager moderateSettings = activity.settingsManager;
                                    synchronized (moderateSettings) {
                                        moderateSettings.setDouble("polarized_target_moderate", moderate, "global");
                                        moderateSettings.save();
                                    }
                                    SettingsManager highSettings = activity.settingsManager;
                                    synchronized (highSettings) {
                                        highSettings.setDouble("polarized_target_high", high, "global");
                                        highSettings.save();
                                    }
                                    Toast.makeText(activity, "Polarized targets saved", Toast.LENGTH_SHORT).show();
                                    // Reached only when all three ranges pass; RESULT_OK tells the
                                    // calling screen that targets were stored before this one
                                    // closes.
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity, "High zone target out of range: "
                                            + activity.percentFormat.format(high) + "%", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, "Moderate zone target out of range: "
                                        + activity.percentFormat.format(moderate) + "%", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Low zone target out of range: "
                                    + activity.percentFormat.format(low) + "%", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from reading the slider, validating or saving ends up here; it
                    // is logged and shown, and the screen stays open.
                    AppLogger.error("PolarizedSettingsActivity", "Error saving settings", e);
                    Toast.makeText(activity, "Error saving settings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                // Only a row that is GONE is expanded; a row that is VISIBLE or INVISIBLE is
                // collapsed to GONE, and the arrow text always follows the new state.
                if (activity.zone1InfoRow.getVisibility() == View.GONE) {
                    activity.zone1InfoRow.setVisibility(View.VISIBLE);
                    activity.zone1Title.setText("▲");
                } else {
                    activity.zone1InfoRow.setVisibility(View.GONE);
                    activity.zone1Title.setText("▼");
                }
                break;
            }
            case 3: {
                if (activity.zone2InfoRow.getVisibility() == View.GONE) {
                    activity.zone2InfoRow.setVisibility(View.VISIBLE);
                    activity.zone2Title.setText("▲");
                } else {
                    activity.zone2InfoRow.setVisibility(View.GONE);
                    activity.zone2Title.setText("▼");
                }
                break;
            }
            case 4: {
                if (activity.zone3InfoRow.getVisibility() == View.GONE) {
                    activity.zone3InfoRow.setVisibility(View.VISIBLE);
                    activity.zone3Title.setText("▲");
                } else {
                    activity.zone3InfoRow.setVisibility(View.GONE);
                    activity.zone3Title.setText("▼");
                }
                break;
            }
            default: {
                // Reached for every action code other than 0 to 4, negative codes included.
                if (activity.rangeInfoRow.getVisibility() == View.GONE) {
                    activity.rangeInfoRow.setVisibility(View.VISIBLE);
                    activity.rangeTitle.setText("▲");
                } else {
                    activity.rangeInfoRow.setVisibility(View.GONE);
                    activity.rangeTitle.setText("▼");
                }
                break;
            }
        }
    }
}
