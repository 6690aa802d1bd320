package app.trends;

import java.time.LocalDate;

/**
 * Load settings of one device's date range: the first and last day with data, the acute window in
 * days (sampleCount) and the chronic one (deviceId), whether the recovery windows are uncoupled
 * (complete), the EWMA smoothing factor 2 / (acute + 1) (trimpScore), and the intensity
 * distribution's week and period lengths in days (lowSeconds, highSeconds).
 */
public final class TrimpSettings {
    public LocalDate startDate;
    public LocalDate endDate;
    public int sampleCount;
    public int deviceId;
    public boolean complete;
    public double trimpScore;
    public int lowSeconds;
    public int highSeconds;
}
