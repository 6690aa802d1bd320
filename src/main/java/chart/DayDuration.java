/*
 * Holds one day's sleep, deep and REM seconds and derives totalHours from their sum.
 */
package chart;

import java.time.LocalDate;

/**
 * Represents data for a single day including total sleep hours.
 */
public final class DayDuration {
    public final LocalDate date;
    public final double sleepSeconds;
    public final double deepSeconds;
    public final double remSeconds;
    public final double totalHours;

    public DayDuration(LocalDate date, double sleepSeconds, double deepSeconds, double remSeconds) {
        this.date = date;
        this.sleepSeconds = sleepSeconds;
        this.deepSeconds = deepSeconds;
        this.remSeconds = remSeconds;
        date.format(ChartDataRepository.DATE_FORMAT);
        // Seconds become hours by dividing by 3600: 3600 + 1800 + 1800 seconds gives 7200 / 3600 =
        // 2.0 hours.
        this.totalHours = (sleepSeconds + deepSeconds + remSeconds) / 3600.0;
    }
}
