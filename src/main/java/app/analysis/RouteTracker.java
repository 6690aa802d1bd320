/*
 * Adds travelled distance to totalKm from position fixes, using the haversine great-circle
 * distance between consecutive accepted points. When stepMeters is positive, distance is credited
 * in whole steps and the remainder is carried in pendingMeters. Fixes are expected in timestamp
 * order.
 */
package app.analysis;

public final class RouteTracker {
    public int minIntervalSeconds;
    public float stepMeters;
    public double lastLatitude;
    public double lastLongitude;
    public long lastTimestamp;
    public double totalKm;
    public double pendingMeters;
    public double currentSpeed;
    public float accuracyLimit;
    public int pointCount;

    public void addPoint(double latitude, double longitude, long timestamp) {
        // Skips distance when there is no usable previous point (NaN after a reset, 0.0 before the
        // first fix) or the new point has a zero coordinate; the point is still stored.
        if (!Double.isNaN(lastLatitude)
                && lastLatitude != 0.0
                && lastLongitude != 0.0
                && latitude != 0.0
                && longitude != 0.0) {
            long dt = timestamp - lastTimestamp;
            // A gap over 120000 ms breaks the track: the previous point is cleared and this fix is
            // not stored, so the next fix only seeds a new track.
            if (dt > 120000L) {
                lastLatitude = Double.NaN;
                lastLongitude = Double.NaN;
                lastTimestamp = 0L;
                pendingMeters = 0.0;
                return;
            }
            if (minIntervalSeconds > 0 && dt < (long) minIntervalSeconds * 1000L) {
                return;
            }

            // Haversine distance between the previous and the new point
            double sinHalfLat = Math.sin(Math.toRadians(latitude - lastLatitude) / 2.0);
            double sinHalfLon = Math.sin(Math.toRadians(longitude - lastLongitude) / 2.0);
            double h = sinHalfLon * (sinHalfLon
                    * (Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lastLatitude))))
                    + sinHalfLat * sinHalfLat;
            double km = Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h)) * 2.0 * 6371.0;
            double meters = km * 1000.0;
            if (meters > 0.0) {
                pendingMeters += meters;
                if (stepMeters <= 0.0f) {
                    totalKm += km;
                    pendingMeters = 0.0;
                } else {
                    // Example: stepMeters 10, 3 m pending and a 25 m hop give 28 m, crediting 0.02
                    // km and leaving 8 m pending.
                    while (pendingMeters >= stepMeters) {
                        totalKm += stepMeters / 1000.0;
                        pendingMeters -= stepMeters;
                    }
                }
            }
        }
        lastLatitude = latitude;
        lastLongitude = longitude;
        lastTimestamp = timestamp;
    }
}
