package util

import app.math.ValueRounder

object Numbers {
    /** The PAI calibration factor of the hrr_exp method, rounded as the settings give it (getPaiCalibration). */
    @JvmStatic
    fun expScale(calibration: Double): Double = ValueRounder.round(calibration)
}
