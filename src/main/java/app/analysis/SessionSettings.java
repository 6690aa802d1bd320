package app.analysis;

/**
 * The training settings a shared device's summary is built with (AppUtils.buildSummary), under
 * the names the summary code reads them by. They come from the device's track profile (see
 * SharedRecordingRepository.getTrackProfile for the JSON key of each StyleFunctionSpec field).
 */
public final class SessionSettings {
    /** TRIMP method 1..4 (method). */
    public final int mode;
    /** The method's name (method_name); empty or null marks no usable profile. */
    public final String profileId;
    public final int restingHr;
    public final int maxHr;
    /** Lactate threshold heart rate (lactate_threshold). */
    public final double thresholdHr;
    /** VT1 and VT2 heart rates. */
    public final double lowerThresholdHr;
    public final double upperThresholdHr;
    /** Banister a and b (banister_a, banister_b). */
    public final double trimpFactor;
    public final double trimpExponent;
    /** PAI base method and calibration (pai_base_method, pai_calibration). */
    public final String intensityModel;
    public final double intensityCoefficient;
    /** The method's activity threshold (activity_threshold_bpm). */
    public final int baselineHr;
    /** Ascent dead bands for barometer and GPS altitude, and the conservative ascent flag. */
    public final double lowerLimit;
    public final double upperLimit;
    public final boolean filterEnabled;
    /** Distance step in metres and minimum interval in seconds. */
    public final float weight;
    public final int windowSize;
    /** Lactate curve model (lactate_model). */
    public final String zoneScheme;
    /** Lactate at rest, VT1, VT2 and HRmax in mM (lactate_rest, _vt1, _vt2, _max). */
    public final double curveA;
    public final double curveB;
    public final double curveC;
    public final double curveD;

    public SessionSettings(StyleFunctionSpec profile) {
        this.mode = profile.stopIndex;
        this.profileId = profile.name;
        this.restingHr = profile.count;
        this.maxHr = profile.size;
        this.thresholdHr = profile.minValue;
        this.lowerThresholdHr = profile.maxValue;
        this.upperThresholdHr = profile.baseValue;
        this.trimpFactor = profile.step;
        this.trimpExponent = profile.threshold;
        this.intensityModel = profile.key;
        this.intensityCoefficient = profile.exponent;
        this.baselineHr = profile.minimum;
        this.lowerLimit = profile.lowerBound;
        this.upperLimit = profile.upperBound;
        this.filterEnabled = profile.enabled;
        this.weight = profile.scale;
        this.windowSize = profile.mode;
        this.zoneScheme = profile.type;
        this.curveA = profile.offsetX;
        this.curveB = profile.offsetY;
        this.curveC = profile.pivotX;
        this.curveD = profile.pivotY;
    }
}
