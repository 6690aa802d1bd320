package presets;

import app.util.AppUtil;

/**
 * The lactate curve anchors (rest, LT2, HRmax in mM) for a fitness level 0..100, as
 * AppUtil.interpolateTrimpCurve gives them.
 */
public final class CurvePresets {
    private CurvePresets() {
    }

    public static double[] coefficientsFor(int fitness) {
        return AppUtil.interpolateTrimpCurve(fitness);
    }
}
