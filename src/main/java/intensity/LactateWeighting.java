/*
 * Supplies the lactate-excess weight z·e^(6.14z), which is zero for z ≤ 0, and a normalizer fixed
 * once at class load from the weights at 0.75 and 0.85; TrimpCalculator uses both for its fourth
 * weight row.
 */
package intensity;

public abstract class LactateWeighting {
    public static final int ZERO_INDEX = 0;
    /** Scales excessWeight so that excessWeight(0.75) * 60 + excessWeight(0.85) * 40
     *  comes to 200. */
    public static final double LACTATE_NORMALIZER;

    public static double excessWeight(double z) {
        if (z <= 0.0) {
            return 0.0;
        } else {
            return z * Math.exp(6.14 * z);
        }
    }

    static {
        double wLt = excessWeight(0.75);
        double wPeak = excessWeight(0.85);
        double contribLt = wLt * 60.0;
        double contribPeak = wPeak * 40.0;
        LACTATE_NORMALIZER = 200.0 / (contribLt + contribPeak);
    }
}
