package zones

import app.trimp.TrimpModel

/**
 * The lactate curve of a shared profile (AppUtils.buildSummary), built as TrimpModel.create builds
 * it from the settings; the profile carries VT1 as a decimal, which is rounded like the profile's
 * zone bounds.
 */
object HeartRateZones {
    @JvmStatic
    fun create(
        model: String?, restHr: Int, thresholdHr: Double, vt1Hr: Double, maxHr: Int,
        rest: Double, atVt1: Double, atThreshold: Double, atMax: Double
    ): TrimpModel {
        return TrimpModel.create(model, restHr, thresholdHr, Math.round(vt1Hr).toInt(), maxHr, rest, atVt1, atThreshold, atMax)
    }
}
