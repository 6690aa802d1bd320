/*
 * Sends the live-sharing summary in the background, doing nothing unless sharing is enabled in the
 * exporter's settings. It first copies the exporter's point list and participant set once, so
 * every target group receives the same data. It then loads the active groups and, for each one,
 * builds a SummaryUploadWriter with the tick's snapshot values and the session identity. Each
 * writer is passed to ThemeColors.uploadWithFallback, and a null result is logged as no server
 * reachable for that group.
 */
package app.device;

import android.location.Location;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.analysis.HeartRateSample;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.HealthSharingHelper;
import app.log.AppLogger;
import media.store.FileNames;
import app.theme.ThemeColors;

import org.cydarel.paiesque.recording.RecordingService;

/**
 * A sample upload task.
 */
public final class SampleUploadTask implements Runnable {
  /**
   * These values are captured by the sample tick when the task is created and are passed on
   * unchanged to each writer.
   */
  public final Location location;
  public final long timestamp;
  public final float totalDistance;
  public final float altitude;
  public final double distance;
  public final RecordingService service;

  public SampleUploadTask(RecordingService service, Location location, long timestamp, float totalDistance, float altitude, double distance) {
    this.service       = service;
    this.location      = location;
    this.timestamp     = timestamp;
    this.totalDistance = totalDistance;
    this.altitude      = altitude;
    this.distance      = distance;
  }

  @Override
  public final void run() {
    RecordingService service = this.service;
    Location location = this.location;
    long timestamp = this.timestamp;
    float totalDistance = this.totalDistance;
    float altitude = this.altitude;
    double distance = this.distance;

    HeartRateExporter exporter = service.sessionManager;

    if (!exporter.settings.isSharingEnabled())
      return;

    // These snapshots are taken once, before the loop, so all groups see the same points and
    // participants.
    ArrayList<HeartRateSample> devicesSnapshot =
        new ArrayList<>(exporter.devices);
    ArrayList<DeviceInfo2> participantsSnapshot =
        new ArrayList<>(
            exporter.service.participants);
    // lastTimestampMs is set to the session start when recording begins, so this is the session start
    // in seconds.
    long sessionStart = exporter.lastTimestampMs / 1000L;
    long sessionNow = exporter.lastTimestampMs;

    Pattern p = FileNames.PROFILE_PATTERN;
    // The id is the session start in whole seconds, written in base 36 and kept at 0 or above, so
    // 1,000,000 s gives "lfls".
    String sessionId = Long.toString(
        Math.max(0L, sessionNow / 1000L), 36);
    int intervalSec = exporter.settings.getSharingIntervalSec();

    String userName = HealthSharingHelper.getUserName(exporter.context);
    ArrayList<EntryKey> activeFiles = exporter.loadActiveGroups();

    for (EntryKey key : activeFiles) {
      ChatTarget target = key.target;
      // Only the FULL target is sent as private.
      boolean isPrivate = target == ChatTarget.FULL;

      SummaryUploadWriter writer = new SummaryUploadWriter(
          exporter,
          participantsSnapshot,
          isPrivate,
          userName,
          timestamp,
          location,
          distance,
          totalDistance,
          altitude,
          intervalSec,
          sessionStart,
          sessionId,
          devicesSnapshot);

      // A failed group is only logged, and the loop moves on to the next group.
      if (ThemeColors.uploadWithFallback(
          exporter.context, key, writer) == null)
        AppLogger.warn("SharingUploader", "status for " + key.name
            + ": no server reachable");
    }
  }
}
