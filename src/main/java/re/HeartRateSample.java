package re;

/**
 * One day's resting heart rate: the value in bpm and the number of samples it was taken from.
 */
public final class HeartRateSample {
    public final int value;
    public final int sampleSize;

    public HeartRateSample(int value, int sampleSize) {
        this.value = value;
        this.sampleSize = sampleSize;
    }
}
