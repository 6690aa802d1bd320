package se;

/**
 * Plausibility bounds for a night's resting heart rate, from the recent median: the median
 * itself, the margin a night may lie below it, the highest value taken as valid and the upper
 * limit for samples counted as resting.
 */
public final class RhrBounds {
    public final int median;
    public final int lowerMargin;
    public final int maxValue;
    public final int upperLimit;

    public RhrBounds(int median, int lowerMargin, int maxValue, int upperLimit) {
        this.median = median;
        this.lowerMargin = lowerMargin;
        this.maxValue = maxValue;
        this.upperLimit = upperLimit;
    }
}
