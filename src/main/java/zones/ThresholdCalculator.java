package zones;

/**
 * The TRIMP intensity threshold for a threshold-method key, the same rule as
 * AppUtils.computeHeartZones in app/healthconnect.
 */
public final class ThresholdCalculator {
    private ThresholdCalculator() {
    }

    /** Rest 60 and max 180: 30_hrr gives 96, 45_hrr 114, 50_hrr 120, 50_hrmax 90, hrrest 60. */
    public static int threshold(int rest, int max, String mode) {
        if (mode == null) {
            return rest;
        }
        switch (mode) {
            case "50_hrmax":
                return (int) Math.round(max * 0.5);
            case "30_hrr":
                return rest + (int) Math.round((max - rest) * 0.3);
            case "45_hrr":
                return rest + (int) Math.round((max - rest) * 0.45);
            case "50_hrr":
                return rest + (int) Math.round((max - rest) * 0.5);
            default:
                return rest;
        }
    }
}
