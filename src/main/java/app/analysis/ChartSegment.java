package app.analysis;

import java.util.ArrayList;

/**
 * A run of samples with no gap over 90 s, and where it sits on the chart's compressed timeline
 * (offsetSec from the start of the first segment, gutters included).
 */
public final class ChartSegment {
    public ArrayList<HeartRateSample> samples;
    public long startMs;
    public long endMs;
    public long durationMs;
    public double offsetSec;
}
