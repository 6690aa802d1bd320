package chart;

import java.time.LocalDate;

/**
 * Represents a value with associated date for chart display.
 */
public final class DatedValue {
    public final LocalDate date;
    public final double value;

    /**
     * One chart point: a value plotted against its date.
     */
    public DatedValue(LocalDate date, double value) {
        this.date = date;
        this.value = value;
    }
}
