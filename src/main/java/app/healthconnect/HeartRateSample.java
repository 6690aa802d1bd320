/*
 * Immutable pair of a sample time in epoch milliseconds and a heart rate in beats per minute, used
 * while heart rate pages are grouped per device before insertion. Two samples are equal only when
 * both time and rate match.
 */
package app.healthconnect;

/**
 * Helper data class to store heart rate values for deduplication
 */
public final class HeartRateSample {

    public HeartRateSample(long a, int h) { this.timestamp = a; this.heartRate = h; }
    public final   long timestamp; public final int heartRate;

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HeartRateSample)) return false;
        HeartRateSample other = (HeartRateSample) o;
        if (timestamp != other.timestamp) return false;
        return heartRate == other.heartRate;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(heartRate)+Long.hashCode(timestamp) * 31;
    }

    @Override
    public final String toString() {
        return "HeartRateSample(timestamp=" + timestamp + ", heartRate=" + heartRate + ")";
    }
}
