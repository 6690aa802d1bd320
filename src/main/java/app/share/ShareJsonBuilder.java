/*
 * Builds JSON metadata for sharing from a SettingsStore, and saves and loads chart settings
 * through the same store. buildPublicMeta writes identity, recording state and the latest sample.
 * It then nests the TRIMP profile (which appends lactate fields), polarized targets, ascent config
 * and distance config. Each builder catches its own exceptions and logs or ignores them, so a
 * failing read leaves a partly filled object rather than throwing. Chart settings are written key
 * by key and read back in one batch, with a default for each key.
 */
package app.share;

import app.device.LastSample;
import app.core.SettingsStore;
import app.log.AppLogger;
import app.trends.PaiesqueDbManager;
import app.util.AppUtil;
import intensity.TrimpCalculator;

import java.util.HashMap;

import org.json.JSONObject;

public final class ShareJsonBuilder {

    private static final String TAG = "ShareJsonBuilder";

    /**
     * The store also serves as the lock object around chart setting reads and writes.
     */
    public final SettingsStore store;

    public ShareJsonBuilder(SettingsStore store) {
        this.store = store;
    }

    /**
     * Check whether thresholds can be derived from the resting and maximum heart rate settings.
     */
    public boolean hasThresholds() {
        // Thresholds are derivable exactly when findThresholds returns non-null for the current
        // resting and maximum heart rate.
        return TrimpCalculator.findThresholds(store.getRestingHeartRateSetting(), store.getHrMax(), store) != null;
    }

    /**
     * Add lactate threshold fields, using the manual values when all four are set.
     */
    public void addLactateFields(JSONObject meta) {
        try {
            double[] thresholds = store.getManualPhysiologicalValues();
            // Manual values are used only when there are exactly four (rest, vt1, vt2, max). A
            // null array or any other length falls through to derived values.
            if (thresholds != null && thresholds.length == 4) {
                meta.put("lactate_rest", thresholds[0]);
                meta.put("lactate_vt1", thresholds[1]);
                meta.put("lactate_vt2", thresholds[2]);
                meta.put("lactate_max", thresholds[3]);
            } else {
                // Derive from global fitness
                double[] calculated = AppUtil.interpolateTrimpCurve(store.getGlobalFitness());
                // The derived curve supplies three values, mapped to rest, vt2 and max, and vt1 is
                // written as 0.0. A shorter array throws, and the outer catch logs it, keeping any
                // keys already put.
                meta.put("lactate_rest", calculated[0]);
                meta.put("lactate_vt1", 0.0);
                meta.put("lactate_vt2", calculated[1]);
                meta.put("lactate_max", calculated[2]);
            }
            // Written after either branch, so an exception above leaves lactate_model out.
            meta.put("lactate_model", store.getLactateModel());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Error adding lactate fields", e);
        }
    }

    /**
     * Build ascent config JSON object.
     */
    public JSONObject buildAscentConfig() {
        JSONObject ascent = new JSONObject();
        try {
            ascent.put("baro_threshold_m", store.getAscentBaroThreshold());
            ascent.put("gps_threshold_m", store.getAscentGpsThreshold());
            ascent.put("conservative", store.isConservativeAscent());
        } catch (Exception ignored) {}
        return ascent;
    }

    /**
     * Build distance config JSON object.
     */
    public JSONObject buildDistanceConfig() {
        JSONObject distanceConfig = new JSONObject();
        try {
            distanceConfig.put("step_m", store.getDistanceStepMeters());
            distanceConfig.put("min_interval_sec", store.getDistanceMinIntervalSec());
        } catch (Exception ignored) {}
        return distanceConfig;
    }

    /**
     * Build polarized targets JSON object.
     */
    public JSONObject buildPolarizedTargets() {
        JSONObject targets = new JSONObject();
        try {
            targets.put("low", store.getPolarizedTargetLow());
            targets.put("moderate", store.getPolarizedTargetModerate());
            targets.put("high", store.getPolarizedTargetHigh());
        } catch (Exception ignored) {}
        return targets;
    }

    /**
     * Build public metadata JSON object with sensor/location data.
     *
     * @param userName           User name to share
     * @param deviceDisplayName  Device display name
     * @param deviceManufacturer Device manufacturer
     * @param deviceModel        Device model
     * @param recordingActive    Recording state
     * @param locationShare      Whether this is a location-only share
     * @param lastSample         Latest GPS + sensor snapshot
     */
    public JSONObject buildPublicMeta(
            String userName,
            String deviceDisplayName,
            String deviceManufacturer,
            String deviceModel,
            boolean recordingActive,
            boolean locationShare,
            LastSample lastSample) {

        JSONObject meta = new JSONObject();
        try {
            meta.put("format_version", 1);
            // Null strings become "", so these keys are present instead of being dropped by put.
            meta.put("user_name", userName != null ? userName : "");
            meta.put("device_display_name", deviceDisplayName != null ? deviceDisplayName : "");
            meta.put("device_manufacturer", deviceManufacturer != null ? deviceManufacturer : "");
            meta.put("device_model", deviceModel != null ? deviceModel : "");
            meta.put("recording_active", recordingActive);
            meta.put("share_kind", locationShare ? "location" : "track");
            // A null lastSample throws here. The catch below then returns meta with only the
            // identity and state keys and none of the nested objects.
            meta.put("latitude", lastSample.latitude);
            meta.put("longitude", lastSample.longitude);
            meta.put("altitude", lastSample.altitude);
            meta.put("speed_kmh", lastSample.speed);
            meta.put("distance_km", lastSample.distanceKm);
            // Accuracy is a fixed 0.0 and does not come from the sample.
            meta.put("accuracy_m", 0.0);
            meta.put("timestamp", lastSample.timestamp);
            meta.put("heart_rate", lastSample.heartRate);
            meta.put("hrv", lastSample.hrv);

            // Each nested object is built fresh from the store on every call.
            meta.put("trimp_profile", buildTrimpProfile());
            meta.put("polarized_targets", buildPolarizedTargets());
            meta.put("ascent_config", buildAscentConfig());
            meta.put("distance_config", buildDistanceConfig());

        } catch (Exception e) {
            AppLogger.warn(TAG, "Error building public meta", e);
        }
        return meta;
    }

    /**
     * Activity threshold for the given TRIMP method; other methods use the resting HR.
     */
    private int getMethodThreshold(int method, int restingHr, TrimpCalculator calc) {
        // Methods 1 to 4 map to the minimum heart rate of the matching zone. For example, method 2
        // returns zone2MinHr. Any other value, such as 0 or 5, returns the resting heart rate.
        switch (method) {
            case 1: return calc.zone1MinHr; // Lactate
            case 2: return calc.zone2MinHr; // Banister
            case 3: return calc.zone3MinHr; // iTRIMP
            case 4: return calc.zone4MinHr; // PAI
            default: return restingHr;
        }
    }

    /**
     * Build TRIMP profile JSON object.
     */
    public JSONObject buildTrimpProfile() {
        JSONObject profile = new JSONObject();
        try {
            int method = store.getChartTrimpMethod();
            int restingHr = store.getRestingHeartRateSetting();
            int maxHr = store.getHrMax();
            TrimpCalculator calc = new TrimpCalculator(restingHr, maxHr, store);

            String methodName;
            // Any method outside 1 to 4 is named "TRIMP", which matches the resting-rate default
            // in getMethodThreshold.
            switch (method) {
                case 1: methodName = "Lactate"; break;
                case 2: methodName = "Banister"; break;
                case 3: methodName = "iTRIMP"; break;
                case 4: methodName = "PAI"; break;
                default: methodName = "TRIMP"; break;
            }

            profile.put("method", method);
            profile.put("method_name", methodName);
            profile.put("resting_hr", restingHr);
            profile.put("max_hr", maxHr);

            profile.put("lactate_threshold", calc.lactateThresholdHr);
            profile.put("lt_percent", calc.ltPercent);
            profile.put("vt1", calc.vt1);
            profile.put("vt2", calc.vt2);

            profile.put("banister_a", calc.hrrLinearA);
            profile.put("banister_b", calc.hrrExpB);

            profile.put("pai_base_method", "hrr_exp");
            profile.put("pai_calibration", store.getPaiCalibration());

            // The threshold follows the chart's TRIMP method, so changing that setting changes the
            // exported threshold.
            profile.put("activity_threshold_bpm", getMethodThreshold(method, restingHr, calc));

            profile.put("fitness", store.getGlobalFitness());

            profile.put("threshold_method_1", store.getTrimpThresholdMethod1());
            profile.put("threshold_method_2", store.getTrimpThresholdMethod2());
            profile.put("threshold_method_3", store.getTrimpThresholdMethod3());
            profile.put("threshold_method_4", store.getTrimpThresholdMethod4());

            // Lactate fields go into this profile object, not the top-level meta. addLactateFields
            // catches its own errors, so a failure there keeps the profile keys already written.
            addLactateFields(profile);

        } catch (Exception e) {
            AppLogger.warn(TAG, "Error building trimp_profile", e);
        }
        return profile;
    }

    /**
     * Writes each chart setting under the store lock, one write per block. Other code that
     * synchronizes on the store may run between these writes, so the save as a whole is not
     * atomic. The putIntSetting arguments are value, key, section.
     */
    public void saveChartSettings(ChartSettings settings) {
        synchronized (store) {
            store.putIntSetting(settings.trimpMethod, "chart_trimp_method", "general");
        }
        synchronized (store) {
            store.putIntSetting(settings.dateRangeEnd, "chart_date_range_end", "general");
        }
        synchronized (store) {
            // Duration is at least 1
            store.putIntSetting(settings.duration < 1 ? 1 : settings.duration, "chart_duration", "general");
        }
        // The TRIMP flag is read once and drives both the 7-day clear below and the value passed
        // to setLayer7Day.
        boolean layerTrimp = settings.layerTrimp;
        synchronized (store) {
            store.putBooleanSetting("layer_trimp", "general", layerTrimp);
            // setLayer7Day runs further down, after this write, and keeps the 7-day layer off here.
            if (layerTrimp) {
                // Turning the TRIMP layer on clears the 7-day layer
                store.putBooleanSetting("layer_7day", "general", false);
            }
        }
        synchronized (store) {
            store.putBooleanSetting("layer_acwr_pol", "general", settings.layerAcwrPol);
        }
        synchronized (store) {
            store.putBooleanSetting("layer_intensity", "general", settings.layerIntensity);
        }
        // With layer7Day true and layerTrimp true this stores false. With layerTrimp false, the
        // requested value is stored.
        store.setLayer7Day(settings.layer7Day && !layerTrimp);
        // These setters run outside any lock on the store.
        store.setLayerRhrDaily(settings.layerRhrDaily);
        store.setLayerRhrTrends(settings.layerRhrTrends);
        store.setLayerHrvDaily(settings.layerHrvDaily);
        store.setLayerHrvTrends(settings.layerHrvTrends);
        store.setShowPaiTimeLine(settings.showPaiTimeLine);
    }

    /**
     * Reads every chart setting in one locked batch and applies a default to each missing or
     * unparseable value. The defaults are method 2, range end 0, duration 30, TRIMP layer on, PAI
     * time line on and all other layers off. Unlike the save path, no minimum is applied to the
     * duration.
     */
    public ChartSettings loadChartSettings() {
        String[] keys = {"chart_trimp_method", "chart_date_range_end", "chart_duration", "layer_trimp",
                "layer_acwr_pol", "layer_intensity", "layer_7day", "layer_rhr_daily", "layer_rhr_trends",
                "layer_hrv_daily", "layer_hrv_trends", "show_pai_time_line"};
        HashMap values;
        synchronized (store) {
            // Assumes store.store is a PaiesqueDbManager; any other type throws
            // ClassCastException.
            values = ((PaiesqueDbManager) store.store).getSettings(keys);
        }

        // Each value is cast to String, and a missing key yields null, which leads to the
        // fallback.
        int trimpMethod = parseIntSetting((String) values.get("chart_trimp_method"), 2);
        int dateRangeEnd = parseIntSetting((String) values.get("chart_date_range_end"), 0);
        int duration = parseIntSetting((String) values.get("chart_duration"), 30);
        boolean layerTrimp = parseBooleanSetting((String) values.get("layer_trimp"), true);
        boolean layerAcwrPol = parseBooleanSetting((String) values.get("layer_acwr_pol"), false);
        boolean layerIntensity = parseBooleanSetting((String) values.get("layer_intensity"), false);

        boolean layer7Day = parseBooleanSetting((String) values.get("layer_7day"), false);
        boolean layerRhrDaily = parseBooleanSetting((String) values.get("layer_rhr_daily"), false);
        boolean layerRhrTrends = parseBooleanSetting((String) values.get("layer_rhr_trends"), false);
        boolean layerHrvDaily = parseBooleanSetting((String) values.get("layer_hrv_daily"), false);
        boolean layerHrvTrends = parseBooleanSetting((String) values.get("layer_hrv_trends"), false);
        boolean showPaiTimeLine = parseBooleanSetting((String) values.get("show_pai_time_line"), true);

        return new ChartSettings(trimpMethod, dateRangeEnd, duration,
                layerTrimp, layerAcwrPol, layerIntensity,
                layer7Day, layerRhrDaily, layerRhrTrends, layerHrvDaily, layerHrvTrends, showPaiTimeLine);
    }

    /**
     * Parse a trimmed integer; missing, empty or invalid values give the fallback.
     */
    private static int parseIntSetting(String value, int fallback) {
        // For example, " 7 " gives 7, while "", "   " and "abc" give the fallback.
        if (value == null) return fallback;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return fallback;
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean parseBooleanSetting(String value, boolean fallback) {
        // Only null yields the fallback. Any other string is true only if it equals "true"
        // ignoring case, so "" or "yes" gives false even when the fallback is true.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }
}
