package app.daterange;

/**
 * The host of a DateRangeDialog (the activity it is attached to) receives the chosen range on
 * Apply: the end date as YYYYMMDD, or 0 for today, and the duration in days.
 */
public interface DateRangeListener {
    void onDateRangeSelected(int endDate, int duration);
}
