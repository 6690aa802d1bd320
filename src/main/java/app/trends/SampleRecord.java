/*
 * Bare mutable holder of a heart rate, timestamp and TrimpCalculator.
 */
package app.trends;

import intensity.TrimpCalculator;

public final class SampleRecord {
    public int heartRate;
    public TrimpCalculator zones;
    public long timestamp;
}
