package re;

/**
 * One night's HRV: the mean RMSSD of the readings in the sleep window and how many there were.
 */
public final class HrvSample {
    public final double average;
    public final int sampleSize;

    public HrvSample(double average, int sampleSize) {
        this.average = average;
        this.sampleSize = sampleSize;
    }
}
