package app.device;

import java.util.LinkedList;

/**
 * Offset between GPS altitude and barometric altitude, taken from the first five GPS fixes that
 * come with a barometer reading. Each offset (GPS minus barometer) is weighted by 1/accuracy², so a
 * 4 m fix counts four times as much as an 8 m fix. baseline stays null until five samples exist.
 */
public final class AltitudeCalibrator {
    public static final int SAMPLES_NEEDED = 5;

    /** Entries are {offset, weight}. */
    public final LinkedList<double[]> samples = new LinkedList<>();
    public volatile Double baseline;

    public synchronized void addSample(double gpsAltitude, double baroAltitude, float accuracy) {
        if (baseline != null || accuracy <= 0f) return;
        samples.add(new double[]{gpsAltitude - baroAltitude, 1.0 / ((double) accuracy * accuracy)});
        if (samples.size() >= SAMPLES_NEEDED) {
            double sum = 0, weights = 0;
            for (double[] s : samples) {
                sum += s[0] * s[1];
                weights += s[1];
            }
            baseline = sum / weights;
        }
    }
}
