/*
 * Immutable record of one day's low, moderate and high zone times in seconds, with their sum
 * converted to hours at construction.
 */
package app.chart2;

import java.time.LocalDate;

/**
 * Daily time per zone in seconds, with the total in hours.
 */
public final class PeriodZoneHours {

    public final LocalDate date;
    public final double lowSeconds;
    public final double moderateSeconds;
    public final double highSeconds;
    public final double totalHours;

    public PeriodZoneHours(LocalDate date, double lowSeconds, double moderateSeconds, double highSeconds) {
        this.date = date;
        date.format(ChartDataRepository.DATE_FORMAT);
        this.lowSeconds = lowSeconds;
        this.moderateSeconds = moderateSeconds;
        this.highSeconds = highSeconds;
        // Example: 1800 + 1800 + 3600 seconds give 2.0 hours.
        this.totalHours = (lowSeconds + moderateSeconds + highSeconds) / 3600.0;
    }
}
