// Stands for Health Connect's HeartRateVariabilityRmssdRecord (androidx.health.connect.client.records),
// named only as a record type whose write permission is asked for (ResultConsumer kind 1).
package app.records;

public final class SampleSet {
    private SampleSet() {
    }
}
