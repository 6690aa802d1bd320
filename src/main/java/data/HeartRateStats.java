package data;

/**
 * Resting and maximum heart rate worked out from a device's recorded data. A has-flag is false
 * when there was not enough data for that value.
 */
public final class HeartRateStats {
    public boolean hasRestingHr;
    public int restingHr;
    public boolean hasMaxHr;
    public int maxHr;
}
