/*
 * Copies the day picked in a Material date picker into the fragment's start or end calendar. The
 * calendar keeps its own hour and minute. It then asks the fragment to refresh its time labels and
 * recount the matching samples.
 */
package app.heartrate.ui;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.util.Calendar;
import java.util.TimeZone;

public final class DatePickerSelection implements MaterialPickerOnPositiveButtonClickListener<Long> {
    public final DeleteHeartRateFragment fragment;
    public final Calendar calendar;
    public final boolean isStart;

    public DatePickerSelection(DeleteHeartRateFragment fragment, Calendar calendar, boolean isStart) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.isStart = isStart;
    }

    @Override
    public void onPositiveButtonClick(Long selection) {
        /* The picker reports the chosen day as UTC midnight */
        Calendar selected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        selected.setTimeInMillis(selection);
        // Only year, month and day are copied, so a start time of 00:00 stays at midnight. Reading
        // the fields in UTC keeps the picked day from moving back one day in zones west of UTC.
        this.calendar.set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                selected.get(Calendar.DAY_OF_MONTH));
        this.fragment.updateTimeLabels();
        this.fragment.countSamples();
    }
}
