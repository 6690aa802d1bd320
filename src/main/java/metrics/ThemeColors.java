package metrics;

/** Polarization-Index of a low/moderate/high intensity distribution (Treff et al. 2019). */
public final class ThemeColors {
    private ThemeColors() {
    }

    /**
     * PI = log10(low / moderate × high), shares in percent. 75 / 8 / 17 % gives 2.20 and
     * 91 / 6 / 3 % gives 1.66; above 2.00 a distribution counts as polarized. A moderate share of
     * 0 counts as 1 %, as in Treff et al. Not defined (null) without low or high time or with more
     * high than low time.
     */
    public static Double polarizationIndex(double[] shares) {
        if (shares == null || shares.length < 3) {
            return null;
        }
        double low = shares[0];
        double moderate = shares[1] > 0 ? shares[1] : 1.0;
        double high = shares[2];
        if (low <= 0 || high <= 0 || high > low) {
            return null;
        }
        return Math.log10(low / moderate * high);
    }
}
