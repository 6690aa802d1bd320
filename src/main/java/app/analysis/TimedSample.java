package app.analysis;

/**
 * Simple timestamp+sample pairing for tick scheduling.
 */
public final class TimedSample {
    public final HeartRateSample sample;
    /**
     * Kept alongside the sample rather than read from it.
     */
    public final long epochTs;

    public TimedSample(HeartRateSample sample, long epochTs) {
        this.sample = sample;
        this.epochTs = epochTs;
    }
}
