/*
 * Immutable pair of a calendar date and a double value, both fixed at construction.
 */
package app.chart2;

import java.time.LocalDate;

public final class DatedValue {
    public final LocalDate date;
    public final double value;

    public DatedValue(LocalDate localDate, double d) {
        this.date = localDate;
        this.value = d;
    }
}
