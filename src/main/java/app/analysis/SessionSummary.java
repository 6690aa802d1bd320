package app.analysis;

/**
 * Totals of one session or visible window, built by LoadCalculator: the load by the chosen
 * method (NaN when the method has no total), seconds in the low, moderate and high zones, heart
 * rate average and maximum, distance, ascent, average speed and the method's name.
 */
public final class SessionSummary {
    public final double trimp;
    public final double lowZoneSeconds;
    public final double modZoneSeconds;
    public final double highZoneSeconds;
    public final double avgHeartRate;
    public final int maxHeartRate;
    public final float distanceKm;
    public final float ascentMeters;
    public final float avgSpeedKmh;
    public final String trimpMethod;

    public SessionSummary(double trimp, double lowZoneSeconds, double modZoneSeconds, double highZoneSeconds,
            double avgHeartRate, int maxHeartRate, float distanceKm, float ascentMeters, float avgSpeedKmh,
            String trimpMethod) {
        this.trimp = trimp;
        this.lowZoneSeconds = lowZoneSeconds;
        this.modZoneSeconds = modZoneSeconds;
        this.highZoneSeconds = highZoneSeconds;
        this.avgHeartRate = avgHeartRate;
        this.maxHeartRate = maxHeartRate;
        this.distanceKm = distanceKm;
        this.ascentMeters = ascentMeters;
        this.avgSpeedKmh = avgSpeedKmh;
        this.trimpMethod = trimpMethod;
    }
}
