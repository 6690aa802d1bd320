package app.analysis;

import java.util.ArrayList;

/**
 * LoadCalculator's running ascent total. Altitudes wait in a short buffer (bufferWindowMs) so
 * each one can be checked against its next neighbour for spikes; committed values rise the total
 * once they climb a band above the baseline (bandForSourceOne for barometer altitudes,
 * bandForOtherSources for GPS). With subtractBand the band itself is not counted.
 */
public final class AscentState {
    public final double bandForSourceOne;
    public final double bandForOtherSources;
    public final boolean subtractBand;
    public final long bufferWindowMs;
    public final ArrayList<HeartRateSample> buffer = new ArrayList<>();

    /** Committed ascent in metres. */
    public double total;
    /** Preview of the samples still buffered, recomputed while dirty. */
    public double pendingTotal;
    public boolean dirty;
    public boolean initialized;

    public double baseline = Double.NaN;
    public int lastSource = -1;
    public double lastSmoothed = Double.NaN;
    public double lastRaw = Double.NaN;
    public long lastRawTime;
    public double previousValue = Double.NaN;
    public long previousTime;
    /** Speed of the previous committed sample in m/s. */
    public double previousSpeed;

    public AscentState(double bandForSourceOne, double bandForOtherSources, boolean subtractBand, long bufferWindowMs) {
        this.bandForSourceOne = bandForSourceOne;
        this.bandForOtherSources = bandForOtherSources;
        this.subtractBand = subtractBand;
        this.bufferWindowMs = bufferWindowMs;
    }
}
