package app.health2;

import java.time.LocalDate;

/**
 * The readings the health summary is built from, gathered by ChartTask for one day. Boxed values
 * are null when missing or not usable; HealthText classifies them as UNKNOWN then.
 */
public final class DayReadingSink {
    public LocalDate today;
    public boolean paiMode;
    public String methodName;
    public boolean needsLabProfile;
    public String gender;
    public boolean uncoupled;
    public int acuteWindow;
    public int chronicWindow;
    /** Nights averaged for the recent value, and the baseline length in days. */
    public int recoveryAcuteDays;
    public int recoveryBaselineDays;

    public Double todayScore;
    /** Seconds in the low, moderate and high zone today. */
    public double[] todayZoneSeconds;

    public LocalDate loadDate;
    public Double chronicLoad;
    public Double loadRatio;
    public Double chronicLoadBefore;

    public LocalDate rhrDate;
    public Double restingHeartRate;
    public Double rhrRecent;
    public Double rhrRangeLow;
    public Double rhrRangeHigh;
    public LocalDate hrvDate;
    public Double hrvValue;
    public Double hrvRecent;
    public Double hrvRangeLow;
    public Double hrvRangeHigh;
    public int nightsCounted;
    public int nightsNeeded;

    public LocalDate paiDate;
    public Double paiWeekly;
    public int paiWeeksCounted;
    public int paiWeeksReached;

    public double[] zoneTargets;
    public boolean periodWindow;
    public int intensityDays;
    public LocalDate zoneDate;
    public double[] zoneShares;
    public Double polarizationIndex;
    /** Epoch seconds of the newest heart-rate sample, 0 when there is none. */
    public long latestDataTime;
}
