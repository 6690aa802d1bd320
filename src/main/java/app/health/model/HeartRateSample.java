package app.health.model;

/** One stored heart-rate reading: time in ms, the device row id and the value in bpm. */
public final class HeartRateSample {
    public final long timestamp;
    public final long deviceId;
    public final int value;

    public HeartRateSample(long timestamp, long deviceId, int value) {
        this.timestamp = timestamp;
        this.deviceId = deviceId;
        this.value = value;
    }
}
