package app.device;

import app.core.SettingsStore;

/**
 * Runnable: persist the new HRV settings to the settings store.
 */
public final class HrvWindowSettingsTask implements Runnable {

    public final SettingsStore settings;
    public final int windowSeconds;
    public final double gapFraction;

    /**
     *
     * @param prefs  settings store
     * @param seconds the new HRV window duration in seconds
     * @param fraction gap fraction; negative disables gap detection
     */
    public HrvWindowSettingsTask(SettingsStore prefs, int seconds, double fraction) {
        this.settings = prefs;
        this.windowSeconds = seconds;
        this.gapFraction = fraction;
    }

    @Override
    public void run()  {
        // The value comes before the key in this call.
        settings.putGeneralInt(this.windowSeconds, "hrv_window_seconds");

        // A negative fraction disables gap detection.
        if (this.gapFraction < 0) {
            settings.putGeneralBoolean("hrv_gap_detection_enabled", false);
            // The stored fraction is reset to 0.2 so a later enable reads a usable value.
            settings.putDoubleSetting("hrv_gap_fraction", 0.2, "general");
        } else {
            settings.putGeneralBoolean("hrv_gap_detection_enabled", true);
            settings.putDoubleSetting("hrv_gap_fraction", this.gapFraction, "general");
        }
    }
}
