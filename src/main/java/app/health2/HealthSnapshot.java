/*
 * Holds mutable health figures as public fields with no behaviour of its own: day counts, dates,
 * series arrays and values for resting heart rate, HRV and training load. The boxed Double fields
 * can be null to mark a figure as absent, whereas the int and double fields default to 0.
 */
package app.health2;

import java.time.LocalDate;

/** Health figures gathered for the summary text. */
public final class HealthSnapshot {
    public int rhrDays;
    public int hrvDays;
    public LocalDate rhrTrendDate;
    public Double rhrTrend;
    public int rhrTrendDays;
    public int hrvTrendDays;
    public LocalDate hrvTrendDate;
    public double[] rhrSeries;
    public int seriesDays;
    public boolean isComplete;
    public Double hrvTrend;
    public double[] hrvSeries;
    public long timestampMillis;
    /** The newest day of the data; recency checks count back from it. */
    public LocalDate referenceDate;
    public boolean hasRhr;
    public String rhrNote;
    public boolean hasHrv;
    public String hrvNote;
    public boolean flagged;
    public int dayCount;
    public int windowStart;
    /** Number of days the figures cover. */
    public int windowDays;
    public int streakDays;
    public Double sessionLoad;
    public double[] loadSeries;
    public LocalDate loadDate;
    public Double loadToday;
    public Double loadUsualLow;
    public Double loadUsualHigh;
    public LocalDate rhrDate;
    public Double rhrBaseline;
    public Double rhrToday;
    public Double rhrUsualLow;
    public Double rhrUsualHigh;
    public LocalDate hrvDate;
    public Double hrvBaseline;
    public Double hrvToday;
    public Double hrvUsualLow;
    public Double hrvUsualHigh;
}
