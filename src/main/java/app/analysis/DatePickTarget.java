package app.analysis;

/** Which end of the range a calendar pick sets: 0 the start, anything else the end. */
public final class DatePickTarget {
    public final RangeCalendarDialogFragment dialog;
    public final int which;

    public DatePickTarget(RangeCalendarDialogFragment dialog, int which) {
        this.dialog = dialog;
        this.which = which;
    }
}
