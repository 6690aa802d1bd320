/*
 * Saves the chosen speed source and smoothing multiplier, then pushes both into a running
 * service's GPS tracker. The settings are written first, so they are stored even when no service
 * is running and the early return skips the live update.
 */
package app.device;

import app.log.AppLogger;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class SpeedSourceUpdater implements Runnable {
      
    public final RecordingActivity activity;
    public final String speedSource;
    public final float smoothingMultiplier;

    public SpeedSourceUpdater(RecordingActivity activity, String speedSource, float smoothingMultiplier) {
        this.activity = activity;
        this.speedSource = speedSource;
        this.smoothingMultiplier = smoothingMultiplier;
    }

    @Override
    public final void run() {
        final RecordingActivity self = this.activity;
        self.settings.putStringSetting("recording_speed_source", speedSource, "general");
	    // The multiplier is stored as text, so 1.5F is saved as "1.5".
	    self.settings.putStringSetting("recording_speed_smoothing_multiplier", String.valueOf(smoothingMultiplier), "general");
    
        RecordingService s = self.recordingService;
        if (s == null) return;
    
        // Apply smoothing immediately
        if (s.gpsTracker != null) {
            s.gpsTracker.smoothingFactor = smoothingMultiplier;
        }
    
        // Only the exact string "location" enables the tracker. Any other value, including null,
        // disables it.
        boolean enabled = "location".equals(speedSource);
        if (s.gpsTracker != null) {
            s.gpsTracker.enabled = enabled;
            AppLogger.debug("GpsTracker", "Speed source set to " + (enabled ? "location\u2011based" : "GPS chip"));
        }
    }
}
