package app.trends;

import java.time.LocalDate;

/**
 * Load settings of one device's date range (DataTaskCallable kind 1): the first and last day with
 * data, the acute window in days (sampleCount) and the chronic one (deviceId), whether the windows
 * are uncoupled (complete), the EWMA smoothing factor 2 / (acute + 1) (trimpScore), and the
 * intensity distribution's week and period lengths in days (lowSeconds, highSeconds).
 */
public final class SessionSummary {
    public int deviceId;
    public LocalDate startDate;
    public LocalDate endDate;
    public int sampleCount;
    public int lowSeconds;
    public int highSeconds;
    public double trimpScore;
    public boolean complete;
}
