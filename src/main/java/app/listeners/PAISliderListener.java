/*
 * Serves two unrelated sliders through one class, with the action code deciding how the untyped
 * target is cast. Code 0 treats the target as the PAI settings activity and shows the linear
 * factor for its log-scale slider. Any other code treats the target as a date range dialog. It
 * converts the dialog's log-scale duration slider to days, moves the end date forward if the range
 * would start before the earliest date, and refreshes the dialog's labels.
 */
package app.listeners;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

import java.time.LocalDate;

import app.daterange.DateRangeDialog;
import app.log.AppLogger;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.settings.PAISettingsActivity;

public final class PAISliderListener implements Z0.g {
    public final int action;
    /**
     * Cast to PAISettingsActivity for action 0 and to DateRangeDialog otherwise; a target of the
     * other type fails the cast.
     */
    public final Object target;

    public PAISliderListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void b(Slider slider, float value, boolean fromUser) {
        switch (action) {
            case 0: {
                PAISettingsActivity a = (PAISettingsActivity) target;
                if (fromUser) {
                    try {
                        // Convert log to linear for display
                        double factor = Math.exp(value);
                        // A slider value of 0 displays 1.0, and about 0.693 (ln 2) displays 2.0;
                        // only the text changes here.
                        a.factorValueText.setText(a.valueFormat.format(factor));
                    } catch (Exception e) {
                        AppLogger.error("PAISettingsActivity", "Error in slider listener", e);
                    }
                }
                break;
            }
            default: {
                DateRangeDialog dialog = (DateRangeDialog) target;
                if (fromUser) {
                    // The duration slider works on a log scale
                    int newDuration = (int) Math.round(Math.exp(value));
                    // Rounding exp of the value gives whole days, e.g. 3.4 gives exp of about
                    // 29.96, which rounds to 30. The result is then kept between 1 and the
                    // dialog's maxDuration.
                    newDuration = Math.max(1, Math.min(dialog.maxDuration, newDuration));

                    // A value that rounds to the current duration skips all work, including labels
                    // and logging.
                    if (newDuration != dialog.currentDuration) {
                        dialog.currentDuration = newDuration;
                        AppLogger.info(
                                "DateRangeDialog",
                                "Duration slider changed to: " + dialog.currentDuration);

                        // When currentEndDate is 0 the start check is skipped and only the labels
                        // below are refreshed.
                        if (dialog.currentEndDate != 0) {
                            // The range includes both ends, hence duration - 1: with a duration of
                            // 30, the start is 29 days before the end date.
                            LocalDate calculatedStart =
                                    DateRangeDialog.toLocalDate(dialog.currentEndDate)
                                            .minusDays(dialog.currentDuration - 1);
                            LocalDate minDateObj = DateRangeDialog.toLocalDate(dialog.minDate);

                            // If that start falls before minDate, the end moves to minDate plus
                            // duration - 1 days so the whole range fits. The end date slider is
                            // then set to that end's day offset from minDate, and its label is
                            // redrawn.
                            if (calculatedStart.isBefore(minDateObj)) {
                                LocalDate newEnd =
                                        minDateObj.plusDays(
                                                dialog.currentDuration - 1);
                                dialog.currentEndDate = DateRangeDialog.toDateKey(newEnd);

                                Slider _endDateSlider =
                                        dialog.dialogView.findViewById(R.id.endDateSlider);
                                _endDateSlider.setValue(
                                        (float)
                                                DateRangeDialog.daysBetween(
                                                        DateRangeDialog.toLocalDate(
                                                                dialog.minDate),
                                                        DateRangeDialog.toLocalDate(
                                                                dialog.currentEndDate)));
                                TextView endDateValue =
                                        dialog.dialogView.findViewById(R.id.endDateValue);
                                DateRangeDialog.updateEndDateLabel(
                                        endDateValue, dialog.currentEndDate);

                                AppLogger.info(
                                        "DateRangeDialog",
                                        "Adjusted end date to "
                                                + dialog.currentEndDate
                                                + " ("
                                                + newEnd.format(DateRangeDialog.dateFormatter)
                                                + ") due to duration");
                            }
                        }

                        // The range and day labels are refreshed after every accepted duration
                        // change, whether or not the end date moved.
                        TextView rangeText =
                                dialog.dialogView.findViewById(R.id.rangeText);
                        TextView durationText =
                                dialog.dialogView.findViewById(R.id.durationText);

                        DateRangeDialog.updateRangeLabel(
                                rangeText, dialog.currentEndDate, dialog.currentDuration);
                        DateRangeDialog.updateDaysLabel(
                                durationText, dialog.currentDuration);
                    }
                }
                break;
            }
        }
    }
}
