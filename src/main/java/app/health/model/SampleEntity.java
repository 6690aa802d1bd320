package app.health.model;

/** A heart-rate row as written to heart_rate_samples: time in ms, device row id, bpm. */
public final class SampleEntity {
    public final long timestamp;
    public final long deviceId;
    public final int value;

    public SampleEntity(long timestamp, long deviceId, int value) {
        this.timestamp = timestamp;
        this.deviceId = deviceId;
        this.value = value;
    }
}
