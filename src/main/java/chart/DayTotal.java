/*
 * Holds one day's HRV, RHR and ACWR values with their plain sum as total.
 */
package chart;

import java.time.LocalDate;

/**
 * Represents data for a single day including total value.
 */
public final class DayTotal {
    public final LocalDate date;
    public final double hrv;
    public final double rhr;
    public final double acwr;
    public final double total;

    /**
     * Arguments arrive as hrv, acwr, rhr, not in field order.
     */
    public DayTotal(LocalDate date, double hrv, double acwr, double rhr) {
        this.date = date;
        this.hrv = hrv;
        this.rhr = rhr;
        this.acwr = acwr;
        date.format(ChartDataRepository.DATE_FORMAT);
        this.total = hrv + rhr + acwr;
    }
}
