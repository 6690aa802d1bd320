/*
 * Computes two constant ratios once at class load from fixed three-entry tables, each as the ratio
 * of two dwell-weighted means over the same dwell times.
 */
package intensity;

public abstract class WeightedRatios {
    private static final int[] POST_INTERVALS_HR = {
            212, 436, 317
    };
    private static final int[] POST_INTERVALS_HR_1 = {
            53, 160, 80
    };
    private static final double[] POST_INTERVALS_HR_2 = {
            133.0, 143.0, 150.0
    };
    private static final double[] POST_INTERVALS_HR_3 = {
            138.0, 145.0, 152.0
    };
    private static final double[] POST_INTERVALS_HR_4 = {
            162.0, 170.0, 175.0
    };
    private static final double[] POST_INTERVALS_HR_5 = {
            164.0, 169.0, 176.0
    };
    public static final double ratioFirst;
    public static final double ratioSecond;

    static {
        ratioFirst = weightedRatio(POST_INTERVALS_HR, POST_INTERVALS_HR_2, POST_INTERVALS_HR_4);
        ratioSecond = weightedRatio(POST_INTERVALS_HR_1, POST_INTERVALS_HR_3, POST_INTERVALS_HR_5);
    }

    /**
     * The dwell total cancels, so the result is sum(a·t)/sum(b·t); e.g. dwell {1, 3}, a {10, 20},
     * b {5, 10} gives 70/35 = 2.0. Zero total dwell, including empty arrays, yields NaN.
     */
    public static double weightedRatio(int[] dwellSeconds, double[] workRates, double[] powerSeries) {
        // Weighted means of both series, then their ratio.
        double totalW = 0, totalD = 0, totalT = 0;
        for (int i = 0; i < dwellSeconds.length; i++) {
            double t = dwellSeconds[i];
            totalT += t;
            totalW += workRates[i] * t;
            totalD += powerSeries[i] * t;
        }
        double avgWork = totalW / totalT;
        double avgSpeed = totalD / totalT;
        return avgWork / avgSpeed;
    }
}
