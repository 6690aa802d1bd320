/*
 * Immutable pair of an epoch-millisecond time and an integer heart rate variability value, used
 * while HRV pages are grouped per device; equality and hashing cover both fields.
 */
package app.healthconnect;

public final class HrvSample {

    public HrvSample(long a, int h) { this.timestamp = a; this.hrvValue = h; }
   public  final   long timestamp; public final int hrvValue;

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HrvSample)) return false;
        HrvSample other = (HrvSample) o;
        if (timestamp != other.timestamp) return false;
        return hrvValue == other.hrvValue;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(hrvValue)+Long.hashCode(timestamp) * 31;
    }

    @Override
    public final String toString() {
        return "HrvSample(timestamp=" + timestamp + ", hrvValue=" +
                hrvValue + ")";
    }
}
