package metrics;

/**
 * The zone analysis comparison: measured (30-day average resting HR, measured max HR) against
 * the stored values, with the resting HR text, the max HR text and the advice built from them.
 * A measured value of 0 means there was no data.
 */
public final class HealthMetrics {
    public final int measuredRestingHr;
    public final int restingHr;
    public final int measuredMaxHr;
    public final int maxHr;
    public final String restingHrText;
    public final String maxHrText;
    public final String advice;

    public HealthMetrics(int measuredRestingHr, int restingHr, int measuredMaxHr, int maxHr,
                         String restingHrText, String maxHrText, String advice) {
        this.measuredRestingHr = measuredRestingHr;
        this.restingHr = restingHr;
        this.measuredMaxHr = measuredMaxHr;
        this.maxHr = maxHr;
        this.restingHrText = restingHrText;
        this.maxHrText = maxHrText;
        this.advice = advice;
    }
}
