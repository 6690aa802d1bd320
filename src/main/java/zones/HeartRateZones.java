package zones;

import app.trimp.TrimpModel;

/**
 * The lactate curve of a shared profile (AppUtils.buildSummary), built as TrimpModel.create builds
 * it from the settings; the profile carries VT1 as a decimal, which is rounded like the profile's
 * zone bounds.
 */
public final class HeartRateZones {
    private HeartRateZones() {
    }

    public static TrimpModel create(String model, int restHr, double thresholdHr, double vt1Hr, int maxHr,
                                    double rest, double atVt1, double atThreshold, double atMax) {
        return TrimpModel.create(model, restHr, thresholdHr, (int) Math.round(vt1Hr), maxHr, rest, atVt1, atThreshold, atMax);
    }
}
