package app.chart;

import java.time.LocalDate;

/**
 * Mean and normal range of one value on one day.
 */
public final class DailyValues {

    /**
     * The values are boxed, so each of mean, lower and upper can hold null.
     */
    public final LocalDate date;
    public final Double mean;
    public final Double lower;
    public final Double upper;

    public DailyValues(LocalDate date, Double mean, Double lower, Double upper) {
        this.date = date;
        this.mean = mean;
        this.lower = lower;
        this.upper = upper;
    }
}
