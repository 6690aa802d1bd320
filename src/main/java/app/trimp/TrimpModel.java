package app.trimp;

/**
 * Blood-lactate curve over heart rate, used by the lactate TRIMP and drawn on the method settings
 * screens. The curve runs through anchor points (heart rate, lactate mM): rest, VT1 (when known),
 * the lactate threshold and HRmax. The model name picks how the anchors are joined: "piecewise"
 * (straight segments), "exponential" (one exponential through rest and the threshold) or "spline"
 * (a monotone cubic through all anchors).
 */
public final class TrimpModel {
    public final String model;
    public final double[] anchorHr;
    public final double[] anchorLactate;

    private TrimpModel(String model, double[] anchorHr, double[] anchorLactate) {
        this.model = model;
        this.anchorHr = anchorHr;
        this.anchorLactate = anchorLactate;
    }

    /**
     * a, b, c, d are the lactate values at rest, VT1, the threshold and HRmax. A b of 0 (the
     * fitness-based curve, which gives no VT1 value) or a VT1 not between rest and the threshold
     * leaves the VT1 anchor out.
     */
    public static TrimpModel create(String model, int restHr, double ltHr, int vt1Hr, int maxHr,
                                    double a, double b, double c, double d) {
        boolean withVt1 = b > 0 && vt1Hr > restHr && vt1Hr < ltHr;
        double[] hr = withVt1 ? new double[]{restHr, vt1Hr, ltHr, maxHr} : new double[]{restHr, ltHr, maxHr};
        double[] la = withVt1 ? new double[]{a, b, c, d} : new double[]{a, c, d};
        return new TrimpModel(model == null ? "piecewise" : model, hr, la);
    }

    /** Lactate in mM at the given heart rate; flat outside the rest..HRmax range. */
    public double lactateAt(double hr) {
        double[] x = anchorHr;
        double[] y = anchorLactate;
        int n = x.length;
        if (hr <= x[0]) {
            return y[0];
        }
        if (hr >= x[n - 1]) {
            return y[n - 1];
        }
        if ("exponential".equals(model)) {
            int t = n - 2;
            double x0 = x[0], y0 = Math.max(0.1, y[0]), yt = Math.max(y0, y[t]);
            double k = x[t] > x0 ? Math.log(yt / y0) / (x[t] - x0) : 0.0;
            return y0 * Math.exp(k * (hr - x0));
        }
        int i = 0;
        while (i < n - 2 && hr > x[i + 1]) {
            i++;
        }
        double h = x[i + 1] - x[i];
        if (h <= 0) {
            return y[i + 1];
        }
        double t = (hr - x[i]) / h;
        if (!"spline".equals(model)) {
            return y[i] + t * (y[i + 1] - y[i]);
        }
        // Fritsch-Carlson slopes keep the cubic from overshooting between anchors.
        double m0 = slope(i), m1 = slope(i + 1);
        double t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * y[i] + (t3 - 2 * t2 + t) * h * m0
                + (-2 * t3 + 3 * t2) * y[i + 1] + (t3 - t2) * h * m1;
    }

    private double slope(int k) {
        double[] x = anchorHr;
        double[] y = anchorLactate;
        int n = x.length;
        if (k == 0) {
            return (y[1] - y[0]) / (x[1] - x[0]);
        }
        if (k == n - 1) {
            return (y[n - 1] - y[n - 2]) / (x[n - 1] - x[n - 2]);
        }
        double d0 = (y[k] - y[k - 1]) / (x[k] - x[k - 1]);
        double d1 = (y[k + 1] - y[k]) / (x[k + 1] - x[k]);
        if (d0 * d1 <= 0) {
            return 0.0;
        }
        return 2.0 / (1.0 / d0 + 1.0 / d1);
    }

    /** Lactate above the activity threshold, max(0, La(hr) - La(threshold)), per minute. */
    public double weight(int hr, int thresholdHr) {
        return Math.max(0.0, lactateAt(hr) - lactateAt(thresholdHr));
    }

    public double loadWeight(int hr, int thresholdHr) {
        return weight(hr, thresholdHr);
    }
}
