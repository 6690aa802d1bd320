package intensity;

/**
 * One day's TRIMP result for one method: the score, the seconds spent in the low, moderate and
 * high zones, and the score earned in each zone.
 */
public final class MetricSummary {
    public final double trimpScore;
    public final double timeLowSeconds;
    public final double timeModerateSeconds;
    public final double timeHighSeconds;
    public final double scoreLow;
    public final double scoreModerate;
    public final double scoreHigh;

    public MetricSummary(double trimpScore, double timeLowSeconds, double timeModerateSeconds, double timeHighSeconds,
                         double scoreLow, double scoreModerate, double scoreHigh) {
        this.trimpScore = trimpScore;
        this.timeLowSeconds = timeLowSeconds;
        this.timeModerateSeconds = timeModerateSeconds;
        this.timeHighSeconds = timeHighSeconds;
        this.scoreLow = scoreLow;
        this.scoreModerate = scoreModerate;
        this.scoreHigh = scoreHigh;
    }
}
