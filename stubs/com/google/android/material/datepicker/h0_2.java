package com.google.android.material.datepicker;

import java.util.Calendar;
import java.util.TimeZone;

/** Stands for the material date picker's UtcDates.getTodayCalendar. */
public final class h0_2 {
    private h0_2() {
    }

    public static Calendar d() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
