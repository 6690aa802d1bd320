package zones;

/**
 * Defaults of the intensity-distribution targets (% of heart-rate time in the low, moderate and
 * high zone) and the example splits of Treff et al. (2019) offered as presets.
 */
public final class ChartDefaults {
    private ChartDefaults() {
    }

    public static final double DEFAULT_TARGET_LOW = 70.0;
    public static final double DEFAULT_TARGET_MODERATE = 20.0;
    public static final double DEFAULT_TARGET_HIGH = 10.0;

    /** The same default targets in the order the trend chart reads them (high, moderate, low). */
    public static final double highBound = DEFAULT_TARGET_HIGH;
    public static final double moderateBound = DEFAULT_TARGET_MODERATE;
    public static final double lowBound = DEFAULT_TARGET_LOW;

    public static final double[] PYRAMIDAL_SPLIT = {70.0, 20.0, 10.0};
    public static final double[] POLARIZED_SPLIT = {80.0, 5.0, 15.0};
    public static final double[] THRESHOLD_SPLIT = {45.0, 45.0, 10.0};
    public static final double[] HIGH_INTENSITY_SPLIT = {50.0, 10.0, 40.0};
}
