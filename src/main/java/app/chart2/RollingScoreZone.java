/*
 * Immutable per-day row of rolling low, moderate and high scores, as built by
 * ChartDataRepository.getRollingScoreZones, with their total fixed at construction.
 */
package app.chart2;

import java.time.LocalDate;

/**
 * Daily rolling scores per zone and their sum.
 */
public final class RollingScoreZone {

    public final LocalDate date;
    public final double lowValue;
    public final double moderateValue;
    public final double highValue;
    public final double totalValue;

    public RollingScoreZone(LocalDate date, double lowValue, double moderateValue, double highValue) {
        this.date = date;
        date.format(ChartDataRepository.DATE_FORMAT);
        this.lowValue = lowValue;
        this.moderateValue = moderateValue;
        this.highValue = highValue;
        // Example: scores of 10, 5 and 2 give a total of 17.
        this.totalValue = lowValue + moderateValue + highValue;
    }
}
