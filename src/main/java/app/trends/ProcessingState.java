package app.trends;

import app.codec.CodecHub;
import app.share.HealthMetricsStore;
import intensity.TrimpCalculator;

/**
 * A plain mutable holder; counts start at zero and nothing here keeps them consistent.
 */
public final class ProcessingState {
    public CodecHub profile;
    public int total;
    public int processed;
    public int skipped;
    public int failed;
    public HealthMetricsStore trimpRepository;
    // TRIMP role (TrimpTask): last processed timestamp, first day to process (yyyymmdd) and the
    // zone calculator.
    public long timestamp;
    public int heartRate;
    public TrimpCalculator zones;
}
