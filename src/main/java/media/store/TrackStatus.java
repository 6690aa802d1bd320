package media.store;

import org.json.JSONObject;

/**
 * The status a sharing device publishes on its channel (the payload TrainingUtils encodes and
 * decodes): share kind ("track", "location" or "browser"), whether it is recording, who and what
 * device it is, the last position, and for tracks the heart rate, HRV, start time and training
 * profile. The field names are the shrinker's; the comments give the JSON key each one carries.
 */
public final class TrackStatus {
    /** format_version */
    public int version = 1;
    /** share_kind */
    public String kind;
    /** recording_active */
    public boolean dirty;
    /** user_name */
    public String trackId;
    /** device_display_name */
    public String title;
    /** device_manufacturer */
    public String sourceId;
    /** device_model */
    public String type;
    /** timestamp (ms) */
    public long startTime;
    public double latitude;
    public double longitude;
    public double altitude;
    /** speed_kmh */
    public float accuracy;
    /** distance_km */
    public float speed;
    /** accuracy_m */
    public float heading;
    /** heart_rate */
    public int zoom;
    /** hrv */
    public int sampleRate;
    /** recording_start_time_epoch */
    public long duration;
    /** publisher_interval_sec */
    public int count;
    /** trimp_profile */
    public JSONObject trimpProfile;
    /** polarized_targets */
    public JSONObject polarizedTargets;
    /** ascent_config */
    public JSONObject ascentConfig;
    /** distance_config */
    public JSONObject distanceConfig;
    /** summary */
    public JSONObject extraConfig;

    /** Rejects a decoded status whose position or time cannot be real. */
    public void validate() {
        if (Double.isNaN(latitude) || latitude < -90.0 || latitude > 90.0
                || Double.isNaN(longitude) || longitude < -180.0 || longitude > 180.0) {
            throw new IllegalStateException("position out of range: " + latitude + "," + longitude);
        }
        if (startTime < 0) {
            throw new IllegalStateException("negative timestamp " + startTime);
        }
    }
}
