/*
 * Builds a date-range picker from fragment arguments: one slider picks the end date as a day
 * offset from minDate, the other picks the duration on a log scale, and text views show the
 * result. Dates travel as YYYYMMDD int keys, with 0 meaning today, and toLocalDate and toDateKey
 * convert them. The public fields are shared state that HistorySliderListener, DialogRef and
 * DateLabelFormatter read and write while the user drags. onAttach binds the host as listener
 * before onCreateDialog runs, as the fragment lifecycle orders them.
 */
package app.daterange;

import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.Slider;

import android.content.Context;

import formatters.SliderLabelFormatter;

import handlers.ApplyClickListener;

import app.listeners.PAISliderListener;

import app.log.AppLogger;

import org.cydarel.paiesque.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class DateRangeDialog extends DialogFragment {
    /**
     * Package-private so the package's listeners log under the same tag.
     */
    static final String TAG = "DateRangeDialog";
    public static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * YYYYMMDD key of the first selectable day; history slider position 0 maps to it.
     */
    public int minDate;
    /**
     * Days from minDate to maxDate, held as a float because slider bounds are floats; it is the
     * history slider's top position.
     */
    public float totalDays;
    /**
     * ln(1) = 0, so the duration slider's lowest position means one day.
     */
    public static final double logMinValue = Math.log(1);
    /**
     * The duration slider's top, ln(maxDuration); 31 days give about 3.43.
     */
    public double logMax;
    public int currentEndDate; // YYYYMMDD or 0 for "TODAY"
    public int currentDuration; // days
    public int maxDuration;
    public int maxDate;
    /**
     * Three-slot ring buffer of recent history-slider values and their timestamps, written by
     * HistorySliderListener to estimate drag speed.
     */
    public final float[] valueHistory = new float[3];
    public final long[] timeHistory = new long[3];
    public int historyIndex = 0;
    /**
     * Cleared by DialogRef when a touch starts or stops, so speed is never measured across two
     * drags.
     */
    public boolean historyStarted = false;
    public DateRangeListener listener;
    /** The dialog's content view, which the duration slider's listener updates. */
    public View dialogView;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseBundle args = getArguments();
        // With no arguments, the default dialog is returned and no field or view is set up.
        if (args == null) {
            AppLogger.warn(TAG, "No arguments provided");
            return super.onCreateDialog(savedInstanceState);
        }

        // Bundle.getInt yields 0 for an absent key, so a missing end date means today and a
        // missing duration takes the default below.
        minDate = args.getInt("minDate");
        maxDate = args.getInt("maxDate");
        currentEndDate = args.getInt("currentEndDate");
        currentDuration = args.getInt("currentDuration");

        final LocalDate today = LocalDate.now();
        final int todayDate = toDateKey(today);

        AppLogger.debug(TAG, String.format("Dialog opened - minDate=%d (%s), maxDate=%d (%s), currentEndDate=%d (%s), currentDuration=%d, today=%d (%s)",
                minDate, toLocalDate(minDate),
                maxDate, toLocalDate(maxDate),
                currentEndDate, currentEndDate == 0 ? "TODAY" : toLocalDate(currentEndDate),
                currentDuration, todayDate, today));

        // Əgər currentEndDate = 0 (TODAY), xüsusi flag kimi istifadə edirik
        if (currentEndDate == 0) {
            AppLogger.debug(TAG, "currentEndDate is 0 (TODAY), will preserve this special value");
        }

        // Zero would put the duration slider at ln 0, which is minus infinity.
        if (currentDuration == 0) currentDuration = 30;

        F0.e_2 builder = new F0.e_2(requireContext());
        e.b params = (e.b) builder.d;

        params.d = "Select Date Range";

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_date_range, null);
        params.n = view;
        dialogView = view;

        Slider historySlider = view.findViewById(R.id.endDateSlider);
        Slider durationSlider = view.findViewById(R.id.durationSlider);
        TextView rangeText = view.findViewById(R.id.rangeText);
        TextView endDateText = view.findViewById(R.id.endDateValue);
        TextView daysText = view.findViewById(R.id.durationText);

        // The count excludes the end day, so equal min and max give 0.
        totalDays = daysBetween(toLocalDate(minDate), toLocalDate(maxDate));
        AppLogger.debug(TAG, "Total days between min and max: " + totalDays);

        // Xüsusi hal: min və max date eynidir (yalnız bir gün var)
        if (totalDays == 0) {
            AppLogger.debug(TAG, "Only one day available, disabling sliders");

            // History slider-ı disable et
            historySlider.setValueFrom(0);
            // A Material Slider needs valueFrom below valueTo, so the disabled sliders get a
            // nominal 0..1 range.
            historySlider.setValueTo(1);
            historySlider.setValue(0);
            historySlider.setEnabled(false);
            historySlider.setStepSize(1);
            historySlider.setLabelFormatter(new DateLabelFormatter(this, 0));

            // Duration slider-ı disable et və dəyəri 1 et
            durationSlider.setValueFrom(0);
            durationSlider.setValueTo(1);
            // The slider is linear here, so 1 stands for the single day; neither slider gets a
            // change listener in this branch.
            durationSlider.setValue(1);
            durationSlider.setEnabled(false);
            durationSlider.setStepSize(1);
            durationSlider.setLabelFormatter(new SliderLabelFormatter(3));

            // currentDuration və currentEndDate avtomatik təyin et
            currentDuration = 1;
            currentEndDate = maxDate == todayDate ? 0 : maxDate; // 0 only when the single day is today
        } else {
            historySlider.setValueFrom(0);
            historySlider.setValueTo(totalDays);
            historySlider.setStepSize(1);

            float historyValue;
            // currentEndDate 0 (TODAY) olduqda, slider max dəyərini göstərsin
            if (currentEndDate == 0) {
                historyValue = totalDays; // TODAY max value göstərir
                AppLogger.debug(TAG, "currentEndDate=0 (TODAY), setting history slider to max: " + totalDays);
            } else {
                // Offset of the stored end date from minDate; an unparsable key resolves to
                // today's offset.
                historyValue = daysBetween(toLocalDate(minDate), toLocalDate(currentEndDate));
                AppLogger.debug(TAG, "currentEndDate=" + currentEndDate + ", setting history slider to: " + historyValue);
            }

            // Set before the listeners are added, so none of them fires, and
            // HistorySliderListener's constructor takes it as its starting lastValue.
            historySlider.setValue(historyValue);
            historySlider.setLabelFormatter(new DateLabelFormatter(this, 1));

            historySlider.addOnChangeListener(new HistorySliderListener(this, historySlider));
            DialogRef dialogRef = new DialogRef(this);
            historySlider.addOnSliderTouchListener(dialogRef);

            // Inclusive day count, which is the longest possible range: 30 days between min and
            // max allow 31.
            maxDuration = (int) totalDays + 1;
            logMax = Math.log(maxDuration);

            // Continuous log scale with day count d at ln d: with maxDuration 31, the first half
            // of the track covers 1 to about 5.6 days, giving short ranges finer control.
            durationSlider.setValueFrom((float) logMinValue);
            durationSlider.setValueTo((float) logMax);
            durationSlider.setStepSize(0);

            // For example, the 30-day default sits at ln 30, about 3.40.
            double currentLogValue = Math.log(currentDuration);
            durationSlider.setValue((float) currentLogValue);

            AppLogger.debug(TAG, "Duration slider (logarithmic): maxDuration=" + maxDuration +
                    ", logMax=" + logMax + ", currentLog=" + currentLogValue +
                    ", currentValue=" + currentDuration);
            durationSlider.setLabelFormatter(new SliderLabelFormatter(4));

            durationSlider.addOnChangeListener(new PAISliderListener(1, this));
        }

        // Filled after the single-day branch may have overridden the end date and duration.
        updateRangeText(rangeText, currentEndDate, currentDuration);
        updateEndDateText(endDateText, currentEndDate);
        updateDaysText(daysText, currentDuration);

        ApplyClickListener onClickListener = new ApplyClickListener(1, this);
        params.g = "Apply";
        params.h = onClickListener;
        CancelClickListener onClickListener1 = new CancelClickListener();
        params.i = "Cancel";
        params.j = onClickListener1;

        return builder.a();
    }

    public static void updateDaysText(TextView daysText, int currentDuration) {
        daysText.setText("Days: " + currentDuration);
    }

    public static void updateEndDateText(TextView endDateText, int currentEndDate) {
        LocalDate endDate = currentEndDate == 0 ? LocalDate.now() : toLocalDate(currentEndDate);
        endDateText.setText("End date: " + endDate.format(dateFormatter));
    }

    public static void updateRangeText(TextView rangeText, int currentEndDate, int currentDuration) {
        LocalDate endDate = currentEndDate == 0 ? LocalDate.now() : toLocalDate(currentEndDate);
        // Both ends count: a 1-day range starts on its end day, and a 30-day range starts 29 days
        // earlier.
        LocalDate startDate = endDate.minusDays(currentDuration - 1);
        rangeText.setText(String.format("From %s to %s (%d days)", startDate.format(dateFormatter), endDate.format(dateFormatter), currentDuration));
    }

    /** The label updates under the names the duration slider's listener (PAISliderListener) calls. */
    public static void updateDaysLabel(TextView daysText, int currentDuration) {
        updateDaysText(daysText, currentDuration);
    }

    public static void updateEndDateLabel(TextView endDateText, int currentEndDate) {
        updateEndDateText(endDateText, currentEndDate);
    }

    public static void updateRangeLabel(TextView rangeText, int currentEndDate, int currentDuration) {
        updateRangeText(rangeText, currentEndDate, currentDuration);
    }

    /**
     * Counts whole days with the end excluded, so the same day gives 0; the long result is
     * narrowed to int.
     */
    public static int daysBetween(LocalDate start, LocalDate end) {
        return (int) ChronoUnit.DAYS.between(start, end);
    }

    public static LocalDate toLocalDate(int dateKey) {
        try {
            // Integer division splits the key: the top digits are the year, then two digits for
            // the month and two for the day.
            int year = dateKey / 10000;
            int month = (dateKey % 10000) / 100;
            int day = dateKey % 100;
            return LocalDate.of(year, month, day);
        } catch (Exception e) {
            AppLogger.error(TAG, "Error parsing date: " + dateKey, e);
            return LocalDate.now();
        }
    }

    public static int toDateKey(LocalDate date) {
        return date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
    }

    /**
     * A host that is not a DateRangeListener fails the cast, which is rethrown naming the host and
     * aborts the attach.
     */
    @Override
    public final void onAttach(Context host) {
        super.onAttach(host);
        try {
            listener = (DateRangeListener) host;
            AppLogger.debug(TAG, "Listener attached via context");
        } catch (ClassCastException e) {
            AppLogger.warn(TAG, "Parent activity must implement DateRangeListener");
            throw new ClassCastException(host.toString() + " must implement DateRangeListener");
        }
    }
}
