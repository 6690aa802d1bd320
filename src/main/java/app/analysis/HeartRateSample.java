package app.analysis;

/**
 * One recorded point: time, GPS position and altitude, speed, heart rate with its RMSSD and
 * last RR interval, and the recording (userId), device and group it belongs to. The cumulative
 * distance and the altitude source (1 barometer, 0 GPS) are set after construction.
 */
public final class HeartRateSample {
    public final long timestamp;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public float speed;
    public final int heartRate;
    public final int rmssd;
    public final int rrInterval;
    public final String deviceName;
    public final long userId;
    public final long deviceId;
    public final long groupId;
    public float distanceKm;
    public int altitudeSource;
    /** GPS accuracy in metres, 0 when unknown. */
    public float accuracy;

    public HeartRateSample(long timestamp, double latitude, double longitude, double altitude, float speed,
            int heartRate, int rmssd, int rrInterval, String deviceName, long userId, long deviceId, long groupId) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.heartRate = heartRate;
        this.rmssd = rmssd;
        this.rrInterval = rrInterval;
        this.deviceName = deviceName;
        this.userId = userId;
        this.deviceId = deviceId;
        this.groupId = groupId;
    }
}
