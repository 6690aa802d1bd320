package app.chart;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Numbers of one day that the chart info texts are built from.
 */
public final class HealthSummary {

    /**
     * No constructor sets these fields, so references start null, numbers 0 and flags false.
     * InsightSupplier concatenates sleepWindow and dayLabel into its text, so an unset one appears
     * there as "null".
     */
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
    public boolean ewmaWeighted;
    public Double acwrValue;
    public long[] sampleTimes;
    public int[] zoneMinutes;
    public int minutesWithData;
    public int[] sampleZones;
    public String dayLabel;
    /**
     * These are raw collection types, so element types are not checked when compiling.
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
}
