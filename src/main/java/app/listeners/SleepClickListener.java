/*
 * Handles the clicks on a sleep settings screen, with the action code given at construction
 * choosing the behaviour. Codes 0 to 4 expand or collapse one info section each and swap its arrow
 * text. Code 5 reads the two time pickers, accepts only a window that ends at least three hours
 * after it starts on the same day, then stores the window and the sleep data mode through the
 * activity's settings manager and closes with RESULT_OK. Any other code resets the pickers and the
 * checkbox without saving anything. The listener works directly on public fields of the activity.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import org.cydarel.paiesque.settings.SleepSettingsActivity;
import sleep.SleepWindow;
import app.log.AppLogger;

public final class SleepClickListener implements View.OnClickListener {


    public final SleepSettingsActivity activity;
    /**
     * One listener per button; the code is set at construction and never changes.
     */
    public final int action;

    public SleepClickListener(SleepSettingsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // Tests for VISIBLE, so a row that is INVISIBLE as well as one that is GONE gets
                // expanded.
                if (activity.bedTimeInfoRow.getVisibility() == View.VISIBLE) {
                    activity.bedTimeInfoRow.setVisibility(View.GONE);
                    activity.bedTimeTitle.setText("▼");
                } else {
                    activity.bedTimeInfoRow.setVisibility(View.VISIBLE);
                    activity.bedTimeTitle.setText("▲");
                }
                break;
            }
            case 1: {
                if (activity.wakeTimeInfoRow.getVisibility() == View.VISIBLE) {
                    activity.wakeTimeInfoRow.setVisibility(View.GONE);
                    activity.wakeTimeTitle.setText("▼");
                } else {
                    activity.wakeTimeInfoRow.setVisibility(View.VISIBLE);
                    activity.wakeTimeTitle.setText("▲");
                }
                break;
            }
            case 2: {
                if (activity.recoveryInfoRow.getVisibility() == View.VISIBLE) {
                    activity.recoveryInfoRow.setVisibility(View.GONE);
                    activity.recoveryTitle.setText("▼");
                } else {
                    activity.recoveryInfoRow.setVisibility(View.VISIBLE);
                    activity.recoveryTitle.setText("▲");
                }
                break;
            }
            case 3: {
                if (activity.napInfoRow.getVisibility() == View.VISIBLE) {
                    activity.napInfoRow.setVisibility(View.GONE);
                    activity.napTitle.setText("▼");
                } else {
                    activity.napInfoRow.setVisibility(View.VISIBLE);
                    activity.napTitle.setText("▲");
                }
                break;
            }
            case 4: {
                if (activity.sourceInfoRow.getVisibility() == View.VISIBLE) {
                    activity.sourceInfoRow.setVisibility(View.GONE);
                    activity.sourceTitle.setText("▼");
                } else {
                    activity.sourceInfoRow.setVisibility(View.VISIBLE);
                    activity.sourceTitle.setText("▲");
                }
                break;
            }
            case 5: {
                try {
                    int startHour = activity.startTimePicker.getHour();
                    int startMinute = activity.startTimePicker.getMinute();
                    int endHour = activity.endTimePicker.getHour();
                    int endMinute = activity.endTimePicker.getMinute();
                    // Logs the raw picker values before validation, so rejected inputs show up in
                    // the log as well.
                    AppLogger.debug("SleepSettingsActivity",
                            "Saving sleep settings - Start: " + startHour + ":" + startMinute + ", End: " + endHour + ":"
                            + endMinute);
                    // Any hour outside 0 to 23 or minute outside 0 to 59 skips the save and falls
                    // through to the invalid-times toast.
                    if (startHour >= 0 && startHour <= 23 && endHour >= 0 && endHour <= 23 && startMinute >= 0
                            && startMinute <= 59 && endMinute >= 0 && endMinute <= 59) {
                        // Converts to minutes since midnight: 22:30 gives 22 * 60 + 30 = 1350.
                        int startMinutes = startHour * 60 + startMinute;
                        int endMinutes = endHour * 60 + endMinute;
                        // The window must end after it starts and last at least three hours
                        if (endMinutes > startMinutes && endMinutes - startMinutes >= 180) {
                            // The final argument 1 is passed through unchanged.
                            SleepWindow sleepWindow = new SleepWindow(startHour, startMinute, endHour, endMinute, 1);
                            activity.settingsManager.setSleepWindow(sleepWindow);
                            // Checked stores the mode "always_all", unchecked stores
                            // "same_as_training".
                            String mode = activity.alwaysAllCheckBox.isChecked() ? "always_all" : "same_as_training";
                            activity.settingsManager.setSleepDataMode(mode);
                            Toast.makeText(activity, "Sleep settings saved successfully", Toast.LENGTH_SHORT).show();
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            // Returning here keeps the success path from reaching the
                            // invalid-times toast below.
                            return;
                        }
                    }
                    // Reached when a field is out of range, when the end is not after the start,
                    // or when the window is under 180 minutes.
                    Toast.makeText(activity, "Invalid sleep times. Please check your inputs.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    AppLogger.error("SleepSettingsActivity", "Error saving sleep settings", e);
                    Toast.makeText(activity, "Error saving sleep settings", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                // The defaults 00:00 to 06:00 pass the save check, but they are only stored when
                // the user presses save.
                activity.startTimePicker.setHour(0);
                activity.startTimePicker.setMinute(0);
                activity.endTimePicker.setHour(6);
                activity.endTimePicker.setMinute(0);
                activity.alwaysAllCheckBox.setChecked(true);
                Toast.makeText(activity, "Reset to default sleep times", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
