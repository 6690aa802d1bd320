/*
 * Runs one of four jobs for a RecordingService, chosen by kind. Kind 0 prepares a session: it
 * loads the repository, fills the participant set from the selected devices or a phone-only GPS
 * device, starts the recording row, then runs kind 2 on the main thread. Kind 2 marks the session
 * live, starts the foreground notification, timers, wake lock and GPS, builds a fresh
 * SampleCollector, and schedules kind 3 as a repeating sample tick. Kind 1 exports each
 * participant's samples since session start to GPX and CSV files. All jobs share state only
 * through fields on the service, so kind 2 relies on the repository and participants set by kind
 * 0, and the tick relies on the state built by kind 2.
 */
package app.device;

import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.analysis.HeartRateSample;
import app.analysis.RouteTracker;
import app.chat.ChatSyncManager;
import app.core.SessionExporter;
import app.core.SettingsStore;
import app.concurrent.AppExecutors;
import app.health.PrefsProvider;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.runnables.DispatchRunnable;
import app.task.LabelFormatter;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * A task for the recording service.
 */
public final class RecordingTask2 implements Runnable {

  /**
   * Zero prepares a session, 1 exports it, 2 begins recording, and any other value is the periodic
   * sample tick.
   */
  public final int kind;
  public final RecordingService service;

  public RecordingTask2(RecordingService service, int kind) {
    this.kind = kind;
    this.service = service;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        RecordingService service = this.service;
        // The selected devices keyed by id; their values become this session's participants.
        final ConcurrentHashMap<Long, DeviceInfo2> sourceDevices = service.pendingHeartRates;
        final ConcurrentHashMap.KeySetView<DeviceInfo2, ?> devices = service.participants;
        try {
          final RecordingRepository repository = service.repository =
              ((PaiesqueApplication) service.getApplication())
                  .dataManager.getRepository();
          // This value is later handed to the SampleCollector built in kind 2.
          service.lastSampleTime = 1;
          repository.ensureUserExists();

          // Clearing first keeps participants from an earlier session out of this one.
          devices.clear();
          if (!sourceDevices.isEmpty()) {
            devices.addAll(sourceDevices.values());
            app.log.AppLogger.info("RecordingService", "Recording with " + devices.size() + " selected device(s)");
          } else {
            String rawModel = Build.MODEL;
            String rawMfr   = Build.MANUFACTURER;
            String phoneName = rawModel != null && !rawModel.isEmpty() ? rawModel : "Phone GPS";
            String phoneMfr = "Unknown";

            if (rawMfr != null && !rawMfr.isEmpty()) {
              // Only the first letter is raised, so "samsung" becomes "Samsung"; a one-character
              // maker is upper-cased whole.
              rawMfr = rawMfr.length() == 1
                  ? rawMfr.toUpperCase(Locale.ROOT)
                  : Character.toUpperCase(rawMfr.charAt(0)) + rawMfr.substring(1);
              phoneMfr = rawMfr;
            }

            DeviceInfo2 phoneDevice = new DeviceInfo2();
            // With id -999 and no BLE address, the phone is told apart from real sensors.
            phoneDevice.deviceId = -999L;
            phoneDevice.name = phoneName;
            phoneDevice.alias = phoneName;
            phoneDevice.manufacturer = phoneMfr;
            phoneDevice.model = rawModel;
            phoneDevice.bleAddress = null;

            devices.add(phoneDevice);
            repository.ensureVirtualDevice(phoneName, phoneMfr);

            AppLogger.info("RecordingService", "No device selected – recording with GPS only as: "
                + phoneName + " (" + phoneMfr + ")");
          }

          long deviceId = devices.iterator().next().deviceId;
          repository.startRecording();
          Handler mainHandler = new Handler(Looper.getMainLooper());
          RecordingTask2  beginRecording = new RecordingTask2(service, 2);
          // Kind 2 creates main-looper handlers and calls startForeground, so it runs at once when
          // already on the main thread and is posted there otherwise.
          if (Looper.myLooper() == Looper.getMainLooper()) {
            beginRecording.run();
          } else {
            mainHandler.post(beginRecording);
          }

        } catch (Exception e) {
          AppLogger.error("RecordingService", "startRecording failed", e);
          // Clearing the starting flag lets a later start be tried again after this failure.
          service.starting.set(false);
          Handler mainHandler = new Handler(Looper.getMainLooper());
          // The error is passed on as a kind-10 DispatchTask, run on the main thread the same way
          // kind 2 is.
          DispatchTask newRunnable = new DispatchTask(service, 10, e);
          if (Looper.myLooper() == Looper.getMainLooper()) {
            newRunnable.run();
          } else { mainHandler.post(newRunnable); }
        }

        break;
      }
      case 1: {
        // Exports each participant's samples of this session to local GPX and CSV files.
        SessionExporter exporter = service.syncScheduler;
        // A snapshot, so the export loop works on a fixed list while the participant set may
        // change.
        ArrayList<DeviceInfo2> devices1 = new ArrayList<>(service.participants);
        long sessionStart = service.startTime;

        Uri folderUri = null;
        // An empty setting means no folder was chosen; a parse failure also leaves folderUri null,
        // which the log reports as the Documents fallback.
        String uriString = service.getSettings().getStringOrDefault("export_folder_uri", "");
        if (!uriString.isEmpty()) {
          try {
            folderUri = Uri.parse(uriString);
          } catch (Exception ignored) {}
        }

        String userUuid = service.repository.getUserUuid();

        exporter.getClass();
        app.log.AppLogger.info("SessionExporter",
            "Local export started: devices=" + devices1.size()
                + ", folderUri=" + (folderUri != null ? folderUri.toString() : "null (fallback to Documents)"));

        if (devices1.isEmpty()) {
          app.log.AppLogger.warn("SessionExporter", "Local export skipped: no devices to export");
        } else {
          // One end time for all devices, so each export covers the same range from session start
          // to now.
          long exportEndMs = System.currentTimeMillis();

          for (DeviceInfo2 device : devices1) {
            app.log.AppLogger.info("SessionExporter",
                "Exporting device: " + device.name
                    + " (id=" + device.deviceId
                    + ", manufacturer=" + device.manufacturer
                    + ", model=" + device.model + ")");

            // The try sits inside the loop, so one device's failure is logged and the remaining
            // devices are still exported.
            try {
              java.util.ArrayList<app.analysis.HeartRateSample> samples =
                  exporter.repository.getSamplesInRange(device.deviceId,
                      sessionStart, exportEndMs);

              if (samples.isEmpty()) {
                app.log.AppLogger.warn("SessionExporter", "No samples for device " + device.name + " – skipping export");
              } else {
                String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new java.util.Date(sessionStart));
                // Every non-alphanumeric character becomes an underscore, so "Polar H10" becomes
                // "Polar_H10", followed by the session start time.
                String filename = "Paiesque_Recording_" + device.getDisplayName().replaceAll("[^a-zA-Z0-9]", "_") + "_" + timestamp;

                app.log.AppLogger.info("SessionExporter", "Exporting GPX and CSV for " + device.name + " with " + samples.size() + " samples");
                // GPX and CSV share one base filename, so a device's two files pair up.
                exporter.exportGpx(samples, device, filename, folderUri, userUuid);
                exporter.exportCsv(samples, device, filename, folderUri, userUuid);
              }
            } catch (Exception e) {
              app.log.AppLogger.error("SessionExporter", "Export failed for device " + device.name, e);
            }
          }
          app.log.AppLogger.info("SessionExporter", "Local export finished");
        }
        break;
      }
      case 2: {
        boolean wasActive = RecordingService.recordingActive;
        RecordingService.recordingActive = true;
        service.sessionActive = true;
        service.paused        = false;
        // Start time is reset here, after kind 0; the tick and the exporter both count from this
        // value.
        service.startTime  = System.currentTimeMillis();
        service.totalPausedMillis   = 0;

        // The notification id 2001 ties this foreground notification to the service while
        // recording.
        service.startForeground(2001,
            service.buildNotification());

        // The tick loop is created only when none exists, so running kind 2 again does not start a
        // second loop.
        if (service.tickHandler == null) {
          service.tickHandler  = new Handler(Looper.getMainLooper());
          service.tickRunnable = new PeriodicTask(service, 1);
          service.tickHandler.postDelayed(service.tickRunnable, 1000L);
        }

        if (service.wakeLock == null) {
          PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
          if (pm != null) {
            service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Paiesque::Recording");
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            service.wakeLock.setReferenceCounted(false);
          }
        }
        if (service.wakeLock != null && !service.wakeLock.isHeld()) {
          // The timeout is 24 × 60 × 60 × 1000 = 86,400,000 ms, so the lock lapses after a day
          // even if never released.
          service.wakeLock.acquire(24 * 60 * 60 * 1000L);
        }

        // The gpsStarted flag keeps GPS from being started twice.
        if (!service.gpsStarted) {
          service.gpsTracker.start2();
          service.gpsStarted = true;
        }
        // Unparseable or negative values fall back to 1.0; 0 ("Off") disables smoothing.
        String speedStr = service.getSettings()
            .getStringSetting("recording_speed_smoothing_multiplier", "1.0");
        float multiplier = 1.0f;
        try {
          multiplier = Float.parseFloat(speedStr);
          if (multiplier < 0) multiplier = 1.0f;
        } catch (NumberFormatException ignored) {}

        service.gpsTracker.smoothingFactor = multiplier;
        // Reset to 0 first, so this stays 0 if reading the accuracy threshold throws.
        service.gpsTracker.sampleCounter = 0;
        try {
          service.gpsTracker.sampleCounter = service.getSettings()
              .getRecordingGpsAccuracyThreshold();
        } catch (Exception ignored) {}

        boolean gpsAlwaysOn = ((SettingsStore) ((PaiesqueApplication)  service
            .getApplication()).dataManager
            .settings).getBooleanSetting("battery_saver_gps", false);

        // With battery_saver_gps off, GPS updates every second. With it on, GPS updates every
        // second only while the screen is interactive; otherwise it uses the sample interval, so 5
        // gives 5000 ms.
        if (!gpsAlwaysOn) {
          service.gpsTracker.setUpdateInterval(1000);
        } else {
          PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
          if (pm != null && pm.isInteractive()) {
            service.gpsTracker.setUpdateInterval(1000);
          } else {
            int sec = 1;
            try {
              sec = service.getSettings().getRecordingSampleInterval();
            } catch (Exception ignored) {}
            service.gpsTracker.setUpdateInterval(TimeUnit.SECONDS.toMillis(sec));
          }
        }

        service.gpsTracker.getClass();
        if(service.state != null) service.state.getClass();
        // Each start builds a new collector over the shared heart-rate store, GPS tracker and
        // participant set, so no counts from an earlier session remain.
        service.state =
            new SampleCollector(service.heartRateStore,
                service.gpsTracker, service.getSettings(),
                service.participants, service.lastSampleTime);
        // The baseline pressure becomes the altitude offset only once a baseline is set; otherwise
        // the offset is 0.
        if (service.baselineSet) {
          service.state.altitudeOffset = service.baselinePressure;
        } else {
          service.state.altitudeOffset = 0.0;
        }

        SampleCollector state = service.state;
        float stepMeters    = service.getSettings().getDistanceStepMeters();
        int minIntervalSec  = service.getSettings().getDistanceMinIntervalSec();
        RouteTracker dt = state.distanceTracker;
        dt.stepMeters   = stepMeters;
        dt.minIntervalSeconds  = minIntervalSec;
        // NaN coordinates and a zero timestamp mean there is no previous fix, so the first new fix
        // is not measured against a point from a past session.
        dt.lastLatitude  = Double.NaN;
        dt.lastLongitude  = Double.NaN;
        dt.lastTimestamp   = 0L;
        dt.totalKm       = 0.0;
        dt.pendingMeters = 0.0;

        // NaN altitudes likewise mean no reading yet, so smoothing and the dead-band start fresh.
        state.smoothedAltitude       = Double.NaN;
        state.firstAltitudeLogged    = false;
        state.lastAcceptedAltitude        = Double.NaN;
        state.lastRawAltitude         = Double.NaN;
        state.lastSampleTime       = 0L;

        SettingsStore altSettings = service.getSettings();
        // The barometer check here only decides which dead-band threshold is logged.
        boolean hasBarometer = service.sensorManager != null
            && service.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
        if (hasBarometer) {
          app.log.AppLogger.info("RecordingService", "Altitude source: barometer "
              + "– dead-band: " + altSettings.getAscentBaroThreshold() + " m");
        } else {
          app.log.AppLogger.info("RecordingService", "Altitude source: GPS only "
              + "– dead-band: " + altSettings.getAscentGpsThreshold() + " m");
        }

        state.serviceHolder = new LabelFormatter(12, service);

        HeartRateExporter exporter = service.sessionManager;
        String userUuid   = service.repository.getUserUuid();
        long   sessStart  = service.startTime;
        java.util.concurrent.CopyOnWriteArrayList<app.analysis.HeartRateSample> sessionPoints =
            service.sharedPoints;
        exporter.getClass();
        // The session start is stored here; SampleUploadTask later reads this field to derive the
        // session start and session id.
        exporter.lastTimestampMs = sessStart;
        // The exporter gets the service's shared point list itself, not a copy, so points added
        // later are visible to it.
        exporter.devices = sessionPoints;
        ((ConcurrentHashMap.KeySetView) exporter.cache.entries).clear();

        service.healthUploader.devices = service.pendingHeartRates;

        // Any running scheduler is stopped before a new one is made, so only one sample loop ever
        // runs.
        if (service.scheduler != null && !service.scheduler.isShutdown())
          service.scheduler.shutdownNow();
        service.shutdownScheduler();
        service.scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        int sampleSec   = 1;
        try { sampleSec = service.getSettings().getRecordingSampleInterval(); }
        catch (Exception ignored) {}
        // With fixed delay, the first tick runs at once and each later one starts sampleMs after
        // the previous tick ends; 5 s gives 5000 ms.
        long sampleMs = java.util.concurrent.TimeUnit.SECONDS.toMillis(sampleSec);
        service.scheduler.scheduleWithFixedDelay(
            new RecordingTask2(service, 3),
            0, sampleMs, java.util.concurrent.TimeUnit.MILLISECONDS);

        HealthConnectUploader huc = service.healthUploader;
        huc.running = true;
        // The Health Connect flush first runs 60,000 ms (one minute) after recording starts.
        huc.compatFlag = new DispatchRunnable(28, huc);
        ((Handler) huc.handler).postDelayed((DispatchRunnable) huc.compatFlag, 60_000L);
        app.log.AppLogger.debug("HealthConnectUploader", "Health Connect flush timer started");

        service.notifyListeners(true, false);

        // Like the tick handler, the resume loop is created only once per service.
        if (service.resumeHandler == null) {
          service.resumeHandler  = new Handler(Looper.getMainLooper());
          service.resumeRunnable = new PeriodicTask(service, 0);
          service.resumeHandler.post(service.resumeRunnable);
        }

        app.log.AppLogger.info("RecordingService", "Recording started, session "
            + (String) service.repository.sessionId);
        break;
      }
      default: {
        boolean wasActive = RecordingService.recordingActive;
        try {
          // The scheduler keeps firing while paused or stopped; each tick simply returns here.
          if (!service.sessionActive || service.paused) return;

          // Without a barometric baseline, the collector is given altitude 0.0.
          double alt = service.baselineSet ? service.estimateAltitude() : 0.0;
          service.state.recordAltitude(alt);

          Location last2 = service.gpsTracker.lastLocation;
          long now = System.currentTimeMillis();
          int gpsAccuracyThreshold = 0;
          try {
            gpsAccuracyThreshold = service.getSettings()
                .getRecordingGpsAccuracyThreshold();
          } catch (Exception ignored) {}
          // rawPressure holds the fix's accuracy in metres. hasPressure marks a fix worse than the
          // threshold, so threshold 20 with accuracy 35 gives true; a threshold of 0 never sets
          // it.
          if (last2 != null && last2.hasAccuracy()) {
            service.rawPressure = last2.getAccuracy();
            service.hasPressure = gpsAccuracyThreshold > 0
                && service.rawPressure > gpsAccuracyThreshold;
          } else {
            service.rawPressure = 0f;
            service.hasPressure  = false;
          }

          // A fix is kept when the threshold is 0 or the accuracy is within it. Latitude and
          // longitude are saved as raw double bits in longs, because SharedPreferences has no
          // double type.
          if (last2 != null && (gpsAccuracyThreshold == 0
              || (last2.hasAccuracy() && last2.getAccuracy() <= gpsAccuracyThreshold))) {
            service.lastLocation = last2;
            service.lastLocationPrefs.edit()
                .putLong("last_lat", Double.doubleToLongBits(last2.getLatitude()))
                .putLong("last_lon", Double.doubleToLongBits(last2.getLongitude()))
                .apply();
          }

          int shareIntervalSec = service.getSettings().getSharingIntervalSec();
          long shareIntervalMs = java.util.concurrent.TimeUnit.SECONDS.toMillis(shareIntervalSec);

          // Sharing runs at most once per interval, so 30 s gives 30,000 ms. The gate counts from
          // lastSharedTime, which is updated only inside this block.
          if (now - service.lastSharedTime >= shareIntervalMs) {
            // These values are read on this tick so the background task uploads a consistent
            // snapshot.
            float distKm = (float) service.state.distanceTracker.totalKm;
            double altSnapshot = service.state.lastAltitude;

            SampleUploadTask uploadTask = new SampleUploadTask(service, last2, now,
                service.gpsTracker.speedKmh, distKm, altSnapshot);
            AppExecutors.getInstance().backgroundExecutor.execute(uploadTask);

            if (service.getSettings().isPublicLiveSharingEnabled()
                && !service.participants.isEmpty()
                && !service.sharedPoints.isEmpty()) {

              // Filtering works on a copy, so points added by other threads during the loop do not
              // affect it.
              ArrayList<HeartRateSample> pointsCopy =
                  new ArrayList<>(service.sharedPoints);
              final String userUuid2  = service.repository.getUserUuid();
              final String userNameSnapshot = service.getSettings().getStringOrDefault("sharing_user_name", "");
              final String roomCode   = PrefsProvider.getRoomCode(service);

              for (DeviceInfo2 device : (java.util.Set<DeviceInfo2>) service.participants) {
                // Placeholder devices are not uploaded for live sharing.
                if (device.isPlaceholderId()) continue;
                final String deviceName = device.getDisplayName();
                // add returns false when the name is already in the set, so a device with an
                // upload still in flight is skipped this tick.
                if (!service.pendingUploads.add(deviceName)) continue;

                ArrayList<HeartRateSample> deviceSamples = new ArrayList<>();
                for (HeartRateSample p : pointsCopy)
                  if (p.deviceId == device.deviceId) deviceSamples.add(p);
                if (deviceSamples.isEmpty()) {
                  // The name is released again when there is nothing to send, so the next tick can
                  // try.
                  service.pendingUploads.remove(deviceName);
                  continue;
                }

                AppExecutors.getInstance().backgroundExecutor.execute(new ActionTask(
                    service, deviceSamples, device,
                    userUuid2, userNameSnapshot, roomCode, deviceName));
              }
            }

            if (service.getSettings().isSharingEnabled()) {
              ChatSyncManager.getInstance(service)
                  .sync(null);
            }
            service.lastSharedTime = now;
          }

        } catch (Exception e) {
          app.log.AppLogger.error("RecordingService",
              "Unhandled exception in sample timer loop", e);
        }
        break;
      }
    }

  }
}
