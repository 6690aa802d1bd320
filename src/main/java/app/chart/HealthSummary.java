/*
 * Carries one day's or several days' chart numbers as public mutable fields, with no logic of its
 * own. Whatever fills them and whatever reads them share the same instance. InsightSupplier reads
 * restingDays, nightCount, sleepWindow, acuteDays, chronicDays, ewmaWeighted, dayLabel,
 * minutesWithData, minMinute, maxMinute, showBands and showLabels to build its section texts. The
 * boxed Double fields can be null. The int, long, boolean and double fields start at 0 or false,
 * so an unset primitive cannot be told apart from a real zero.
 */
package app.chart;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Numbers of one day that the chart info texts are built from.
 */
public final class HealthSummary {

    public Double restingHrMean;
    public int sleepStartMinute;
    public int sleepEndMinute;
    public int restingDays;
    public int nightCount;
    public String sleepWindow;
    public int baselineNights;
    public int baselineDays;
    public Double restingHrBaseline;
    public Double rmssdBaseline;
    public Double peakHr;
    public int acuteDays;
    public int chronicDays;
    /**
     * Only forwarded to Explanations.windowDefinitions by InsightSupplier kind 1; it does not
     * change the section's own text.
     */
    public boolean ewmaWeighted;
    public Double acwrValue;
    public long[] sampleTimes;
    public int[] zoneMinutes;
    public int minutesWithData;
    public int[] sampleZones;
    public String dayLabel;
    /**
     * Raw type: elements are not type-checked, so a reader must cast each one, and a wrong element
     * fails only at that cast.
     */
    public ArrayList infoRows;
    public List dailyValues;
    public boolean hasSleepData;
    public LocalDate date;
    public int sampleCount;
    public String loadMethod;
    public boolean hasLoad;
    public Double lnRmssdMean;
    public double[] hrSamples;
    /**
     * Raw map; LinkedHashMap keeps insertion order, so iteration follows the order entries were
     * put in.
     */
    public LinkedHashMap valuesByDate;
    public boolean hasHrv;
    public double[] rmssdSamples;
    public double[] loadSamples;
    public Double acuteLoad;
    public Double chronicLoad;
    public int minMinute;
    public int maxMinute;
    public boolean showBands;
    public double[] dailyLoads;
    public boolean showLabels;
    public Double trainingLoad;
    public Double restingHrLow;
    public Double restingHrHigh;
    public Double rmssdLow;
    public Double rmssdHigh;
    public Double vt1;
    public Double vt2;

    // The day or days the day detail loads (ChartDataLoader): the dates, the shown method with the
    // per-method averages, zone hours, breakdowns, trend, profile and sleep window, and for one day
    // its night values and heart-rate samples; for several days one DailyValues each.
    public List dates;
    public List days;
    public boolean singleDay;
    public LocalDate lastDate;
    public String deviceLabel;
    public int method;
    public String methodKey;
    public String methodDescription;
    public boolean methodLocked;
    public boolean methodThreeLocked;
    /**
     * Typed, unlike the raw collections above, and iterated in insertion order.
     */
    public LinkedHashMap<String, Double> methodValues;
    public Double value;
    public double[] zoneHours;
    public double[] breakdown;
    public double[] cumulativeBreakdown;
    public Double total;
    public Double cumulativeTotal;
    public Double trendValue;
    public Double trendLower;
    public Double trendUpper;
    public double zoneTotal;
    public int userMaxHeartRate;
    public int userRestingHeartRate;
    public int userAge;
    public String userSex;
    public double[] zoneBounds;
    public double polarizedLow;
    public double polarizedHigh;
    public boolean polarizedByVolume;
    public boolean restWindowEnabled;
    public String restWindowMode;
    /** Minutes since midnight. */
    public int restWindowStart;
    public int restWindowEnd;
    public String restWindowText;
    public Double restingHr;
    public Double restingHrLower;
    public Double restingHrUpper;
    public Double hrv;
    public Double hrvBaseline;
    public Double hrvLower;
    public Double hrvUpper;
    /** -1 when unknown. */
    public int rhrSampleSize;
    public int hrvSampleSize;
    public long[] heartRateTimes;
    public int[] heartRates;
    public int heartRateMinutes;
}
