package app.trends;

import java.time.LocalDate;

/**
 * A plain mutable record; fields stay zero, null or false until assigned.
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
