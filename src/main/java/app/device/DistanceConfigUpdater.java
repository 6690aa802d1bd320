/*
 * Saves a new distance step and minimum interval to the activity's settings and applies them to a
 * running distance tracker. The values are fixed at construction and applied when run() executes.
 * Each setting is written inside a lock on the settings object, with negative values stored as
 * zero.
 */
package app.device;

import app.analysis.RouteTracker;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class DistanceConfigUpdater implements Runnable {
    public final RecordingActivity activity;
    public final float distanceStep;
    public final int minInterval;

     public DistanceConfigUpdater(RecordingActivity activity, float distanceStep, int minInterval) {
        this.activity = activity;
        this.distanceStep = distanceStep;
        this.minInterval = minInterval;
    }

    @Override
    public final void run() {
        final RecordingActivity self = this.activity;
        // Stored settings are clamped to non-negative values
        synchronized (self.settings) {
            self.settings.putStringSetting("distance_step_m", String.valueOf(distanceStep < 0.0F ? 0.0F : distanceStep), "general");
        }
        synchronized (self.settings) {
    	    self.settings.putIntSetting(minInterval < 0 ? 0 : minInterval, "distance_min_interval_sec", "general");
        }
    
        RecordingService s = self.recordingService;
        // The live update is skipped when no recording service or no service state exists, and
        // then only the stored settings change.
        if (s != null && s.state != null) {
            RouteTracker rt = s.state.distanceTracker;
            rt.stepMeters = distanceStep;
            rt.minIntervalSeconds = minInterval;
            // Clearing the last fix, the timestamp and both accumulators restarts distance
            // counting, so distance counted under the old step does not carry over into the new
            // one.
            rt.lastLatitude = Double.NaN;
            rt.lastLongitude = Double.NaN;
            rt.lastTimestamp = 0;
            rt.totalKm = 0.0;
            rt.pendingMeters = 0.0;
        }
    }
}
