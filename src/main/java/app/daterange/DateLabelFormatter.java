package app.daterange;

import Z0.e_2;

import java.time.LocalDate;

// Mode 0 always shows the minimum date; any other mode shows the date at the slider value
public final class DateLabelFormatter implements e_2 {
    /**
     * Mode 0 ignores the value because the one-day dialog pins the slider at 0.
     */
    public final int mode;
    public final DateRangeDialog dialog;

    public DateLabelFormatter(DateRangeDialog dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final String a(float value) {
        if (mode == 0) {
            return DateRangeDialog.toLocalDate(dialog.minDate).format(DateRangeDialog.dateFormatter);
        } else {
            // Special case: if slider is near maximum, show "Today"
            if (value >= dialog.totalDays - 0.5f) return "Today";
            // Truncates toward zero, so a value of 9.7 labels minDate plus 9 days.
            LocalDate date = DateRangeDialog.toLocalDate(dialog.minDate).plusDays((long) value);
            return date.format(DateRangeDialog.dateFormatter);
        }
    }
}
