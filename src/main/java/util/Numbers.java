package util;

import app.math.ValueRounder;

public final class Numbers {
    private Numbers() {
    }

    /** The PAI calibration factor of the hrr_exp method, rounded as the settings give it (getPaiCalibration). */
    public static double expScale(double calibration) {
        return ValueRounder.round(calibration);
    }
}
