package app.trends;

import app.codec.CodecHub;
import app.share.HealthMetricsStore;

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
}
