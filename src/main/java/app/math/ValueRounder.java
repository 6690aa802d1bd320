package app.math;

/** Rounds the PAI calibration factor to the two decimals the settings screen shows. */
public final class ValueRounder {
    private ValueRounder() {
    }

    /** 1.1052 gives 1.11, 0.5488 gives 0.55. */
    public static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
