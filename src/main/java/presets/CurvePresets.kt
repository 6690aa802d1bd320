package presets

import app.util.AppUtil

/**
 * The lactate curve anchors (rest, LT2, HRmax in mM) for a fitness level 0..100, as
 * AppUtil.interpolateTrimpCurve gives them.
 */
object CurvePresets {
    @JvmStatic
    fun coefficientsFor(fitness: Int): DoubleArray = AppUtil.interpolateTrimpCurve(fitness.toDouble())
}
