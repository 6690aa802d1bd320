package app.zones;

/** Low/moderate/high heart-rate zone limits for the settings charts and summaries. */
public final class DateUtils2 {
    private DateUtils2() {
    }

    /**
     * Returns {upper limit of low, upper limit of moderate}. With both manual thresholds set they
     * are VT1 and VT2; otherwise the lactate threshold is the upper limit of moderate and the lower
     * limit sits at 85% of it, as on the heart-rate chart. The sex does not change the limits.
     */
    public static int[] zoneBounds(int vt1, int vt2, double lt, boolean female) {
        if (vt1 > 0 && vt2 > vt1) {
            return new int[]{vt1, vt2};
        }
        int upper = lt > 0 || vt2 <= 0 ? (int) Math.round(lt) : vt2;
        int lower = (int) Math.round(upper * 0.85);
        return new int[]{lower, upper};
    }
}
