package org.cydarel.paiesque.settings;

import java.time.LocalDate;

/**
 * Plain mutable holder for one date's min and max heart rate plus heart-rate and TRIMP value
 * arrays.
 */
public final class DayMetrics {
    public LocalDate date;
    public int minHr;
    public int maxHr;
    public double[] hrValues;
    public double[] trimpValues;
}
