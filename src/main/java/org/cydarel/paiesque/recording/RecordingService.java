/*
 * Keeps a recording session running in the background and reports it through an ongoing
 * notification and bound clients. onStartCommand dispatches the START, PAUSE, RESUME, STOP and
 * DISCARD actions; PAUSE, RESUME and STOP also come from the notification's buttons. START is
 * guarded by the starting flag and handed to RecordingTask2 on a shared executor, while the other
 * actions change sessionActive, paused and the time fields directly. Elapsed time is now minus
 * startTime minus totalPausedMillis, less any pause in progress, in both buildNotification and
 * formatElapsed. onCreate wires the repository, heart-rate, GPS, upload and sharing helpers and
 * registers the pressure sensor and screen receiver that onDestroy releases.
 */
package org.cydarel.paiesque.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.camera.UiUpdateTask;
import app.comparators.DeviceComparator;
import app.compat.NotificationAction;
import app.compat.NotificationBuilder;
import app.compat.NotificationStyle;
import app.core.ContentHelper;
import app.core.SessionExporter;
import app.core.SettingsStore;
import app.device.ActivityTaskRunnable;
import app.device.BleHeartRateManager;
import app.device.DeviceInfo2;
import app.device.GpsTracker;
import app.device.GpsTracker2;
import app.device.HeartRateExporter;
import app.device.HealthConnectUploader;
import app.device.PeriodicTask;
import app.device.RecordingBinder;
import app.device.RecordingRepository;
import app.device.RecordingTask2;
import app.device.RepositoryTask;
import app.device.SampleCollector;
import app.device.SampleListener;
import app.device.SmoothingSensorListener;
import app.concurrent.AppExecutors;
import java.util.concurrent.Executor;
import app.health.PrefsProvider;
import app.log.AppLogger;
import app.receivers.ScreenReceiver;
import app.runnables.DispatchRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

public class RecordingService extends Service {
    /**
     * Fixed id, so each updateNotification call replaces the previous notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 2001;

    public SessionExporter syncScheduler;

    public Sensor pressureSensor;

    /**
     * Main-thread tick task; cancelTickTask removes it and nulls both fields.
     */
    public Handler tickHandler;
    public PeriodicTask tickRunnable;

    public HeartRateExporter sessionManager;

    public SensorManager sensorManager;

    public RecordingRepository repository;
    public BleHeartRateManager heartRateStore;
    public GpsTracker2 gpsTracker;
    public PowerManager.WakeLock wakeLock;
    public ScheduledExecutorService scheduler;

    /**
     * Returned by every onBind call; one instance for the service's lifetime.
     */
    public final RecordingBinder binder = new RecordingBinder(this);

    public final SmoothingSensorListener pressureListener = new SmoothingSensorListener(this);
    public HealthConnectUploader healthUploader;

    /**
     * Raw list of SampleListener; copy-on-write means notifyListeners iterates a snapshot, so
     * adding a listener from another thread during a callback does not disturb the loop.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    public ContentHelper beaconSender;

    /**
     * resumeHandler and resumeRunnable are both null when no periodic update is posted; RESUME
     * posts a new one only in that case, which keeps a second copy from running.
     */
    public Handler resumeHandler;
    public PeriodicTask resumeRunnable;

    /**
     * Static, so it can be read without a service instance; STOP, DISCARD and onDestroy all clear
     * it.
     */
    public static volatile boolean recordingActive = false;

    // State
    public volatile boolean sessionActive = false;
    /**
     * Only meaningful while sessionActive is true; PAUSE and RESUME check both flags.
     */
    public volatile boolean paused = false;
    public volatile SampleCollector state;
    /**
     * Time accounting in epoch milliseconds: startTime 0 means no start recorded, pauseStartTime
     * marks the current pause and totalPausedMillis sums finished pauses.
     */
    public long startTime = 0L;
    public long pauseStartTime = 0L;
    public long totalPausedMillis = 0L;
    public boolean gpsStarted = false;

    public final ConcurrentHashMap pendingHeartRates = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView pendingUploads = ConcurrentHashMap.newKeySet();

    public long lastSampleTime = -1L;
    public double baselinePressure = 0.0;
    public volatile boolean baselineSet = false;
    /**
     * Start guard: the compareAndSet in onStartCommand lets only one START through; onCreate and
     * DISCARD set it back to false.
     */
    public final AtomicBoolean starting = new AtomicBoolean(false);
    public long lastSharedTime = 0L;
    /**
     * Points collected for sharing; STOP hands a copy to syncSharing and notes whether any existed
     * before clearing them.
     */
    public final CopyOnWriteArrayList sharedPoints = new CopyOnWriteArrayList<>();

    public volatile boolean busy = false;
    public float rawPressure = 0.0F;
    public float pressureHpa = 0.0F;
    public boolean hasPressureReading = false;
    /** The last fix is less accurate than the GPS accuracy limit, so it is ignored. */
    public volatile boolean hasPressure = false;

    /**
     * Concurrent set of DeviceInfo2; buildNotification copies it into a list before sorting, since
     * a set cannot be sorted in place and may change meanwhile.
     */
    public final ConcurrentHashMap.KeySetView participants = ConcurrentHashMap.newKeySet();

    /**
     * Holds last_lat and last_lon as raw double bits; onCreate reads them back into lastLocation.
     */
    public SharedPreferences lastLocationPrefs;

    public Location lastLocation;

    public final boolean isGpsStale() {
        // Example: 20000 ms since the tracker's last update is stale, while exactly 15000 ms is
        // not.
        return System.currentTimeMillis() - this.gpsTracker.lastUpdateTime > 15000L;
    }


    public final void updateNotification() {
        // With no notification service available the update is skipped silently.
        NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, this.buildNotification());
        }

    }

    private static final String CHANNEL_ID = "recording_channel";
    /**
     * Matched in onStartCommand; the notification's PendingIntents carry STOP, PAUSE and RESUME.
     */
    private static final String ACTION_START = "org.cydarel.paiesque.recording.START";
    private static final String ACTION_STOP = "org.cydarel.paiesque.recording.STOP";
    private static final String ACTION_DISCARD = "org.cydarel.paiesque.recording.DISCARD";
    private static final String ACTION_PAUSE = "org.cydarel.paiesque.recording.PAUSE";
    private static final String ACTION_RESUME = "org.cydarel.paiesque.recording.RESUME";

    public final Notification buildNotification() {
        int flags = 201326592;

        // Each PendingIntent gets its own request code (0 to 3), so none replaces another.
        PendingIntent stopIntent = PendingIntent.getService(
                this, 0,
                new Intent(this, RecordingService.class).setAction(ACTION_STOP),
                flags);

        PendingIntent pauseIntent = PendingIntent.getService(
                this, 1,
                new Intent(this, RecordingService.class).setAction(ACTION_PAUSE),
                flags);

        PendingIntent resumeIntent = PendingIntent.getService(
                this, 2,
                new Intent(this, RecordingService.class).setAction(ACTION_RESUME),
                flags);

        PendingIntent openIntent = PendingIntent.getActivity(
                this, 3,
                new Intent(this, RecordingActivity.class),
                flags);

        // Build duration text
        long elapsedMillis = this.startTime > 0L ? System.currentTimeMillis() - this.startTime - this.totalPausedMillis : 0L;
        // Subtracting the running pause freezes the clock while paused. Example: started 10 min
        // ago with 2 min of earlier pauses and paused for the last 1 min gives 7 min.
        if (this.paused && this.pauseStartTime > 0L) {
            elapsedMillis -= System.currentTimeMillis() - this.pauseStartTime;
        }

        // Example: 3,725,000 ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as 01:02:05;
        // hours are not wrapped.
        String durationText = String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(elapsedMillis),
                TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % 60L,
                TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) % 60L);

        // Gather participant info
        ArrayList<DeviceInfo2> sortedDevices = new ArrayList<>(this.participants);
        // The sorted order also decides which two readings the collapsed title names.
        sortedDevices.sort(new DeviceComparator(12));

        java.util.List<String> participantLines = new ArrayList<>();
        java.util.List<String> bpmValues = new ArrayList<>();

        // Copied so the loop reads one consistent set of per-address rates while the heart-rate
        // manager keeps updating.
        HashMap<String, Integer> heartRateSnapshot = new HashMap<>(this.heartRateStore.heartRateByAddress);

        for (DeviceInfo2 devicex : sortedDevices) {
            String name = devicex.getDisplayName();
            String bleAddress = devicex.bleAddress;

            // Devices without a BLE address add a line but no BPM entry, so bpmValues counts only
            // BLE devices and can be shorter than participantLines.
            if (bleAddress == null) {
                participantLines.add(name + ": GPS only");
                continue;
            }

            Integer heartRateValue = heartRateSnapshot.get(bleAddress);
            // Missing or non-positive readings show as "--" but still take a slot in bpmValues.
            boolean hasHeartRate = heartRateValue != null && heartRateValue > 0;

            if (hasHeartRate) {
                participantLines.add(name + ": " + heartRateValue + " bpm");
                bpmValues.add(String.valueOf(heartRateValue));
            } else {
                participantLines.add(name + ": -- bpm");
                bpmValues.add("--");
            }
        }

        // collapsed: show single BPM or multi-device summary
        String collapsedTitle;
        // Examples: no BLE devices gives "GPS only  |  00:07:00"; readings 142, --, 130 give "142
        // / -- / +1  |  00:07:00", the rest counted rather than listed.
        if (bpmValues.isEmpty()) {
            collapsedTitle = "GPS only  |  " + durationText;
        } else if (bpmValues.size() == 1) {
            collapsedTitle = "HR: " + bpmValues.get(0) + " bpm  |  " + durationText;
        } else if (bpmValues.size() == 2) {
            collapsedTitle = bpmValues.get(0) + " / " + bpmValues.get(1) + " bpm  |  " + durationText;
        } else {
            collapsedTitle = bpmValues.get(0) + " / " + bpmValues.get(1)
                    + " / +" + (bpmValues.size() - 2) + "  |  " + durationText;
        }

        String notificationTitle = this.paused ? "Recording (paused)" : "Recording";

        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.contentTitle = NotificationBuilder.limitLength(notificationTitle);
        builder.contentText = NotificationBuilder.limitLength(collapsedTitle);
        
        builder.notification.icon = R.drawable.ic_activity;
        
        builder.contentIntent = openIntent;
        builder.addFlag(2);
        builder.priority = -1;

        // Pause or Resume, plus Stop
        if (paused) {
            // Exactly one of Resume or Pause is shown, matching paused, and Stop is always added
            // after it.
            builder.actions.add(new NotificationAction(
                    android.R.drawable.ic_media_play,
                    "Resume",
                    resumeIntent));
        } else {
            builder.actions.add(new NotificationAction(
                    android.R.drawable.ic_media_pause,
                    "Pause",
                    pauseIntent));
        }

        builder.actions.add(new NotificationAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                stopIntent));

        // Expanded list of participants when there is more than one
        if (participantLines.size() > 1) {
            // Needs two or more lines and GPS-only devices count, so two GPS-only participants
            // still get the expanded list.
            NotificationStyle style = new NotificationStyle(1);
            style.lines = new ArrayList<>();
            style.title = NotificationBuilder.limitLength(notificationTitle);
            for (String line : participantLines) {
                if (line != null) {
                    ((ArrayList) style.lines).add(NotificationBuilder.limitLength(line));
                }
            }
            style.summaryText = NotificationBuilder.limitLength(durationText);
            style.summaryTextSet = true;
            builder.setStyle(style);
        }

        return builder.build();
    }


    public final double estimateAltitude() {
        // Standard-atmosphere barometric formula with 1013.25 hPa at sea level: 899 hPa gives (1 -
        // 0.8872^0.190284) × 44330 ≈ 998 m. Without a reading it returns 0, the same as sea level.
        if (!this.hasPressureReading) {
            return 0.0;
        } else {
            return (1.0 - Math.pow((double)this.pressureHpa / 1013.25, 0.190284)) * 44330.0;
        }
    }


    public final String formatElapsed() {
        // Same elapsed calculation as buildNotification, plus a clamp so a negative difference
        // prints as 00:00:00.
        long ms = this.startTime > 0L ? System.currentTimeMillis() - this.startTime - this.totalPausedMillis : 0L;
        if (this.paused && this.pauseStartTime > 0L) {
            ms -= System.currentTimeMillis() - this.pauseStartTime;
        }

        if (ms < 0L) {
            ms = 0L;
        }

        return String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % 60L,
                TimeUnit.MILLISECONDS.toSeconds(ms) % 60L);
    }


    public final String gpsStatus() {
        // A null fix, as right after startGps resets it, shows "Searching..."; otherwise accuracy
        // is rounded to whole metres, e.g. 4.6 shows as "GPS fix (±5m)".
        if (this.gpsTracker.lastLocation == null) {
            return "Searching...";
        } else {
            return "GPS fix (±" + Math.round(this.gpsTracker.lastLocation.getAccuracy()) + "m)";
        }
    }


    public final SettingsStore getSettings() {
        // Reads the settings object from the application's data manager and casts it to
        // SettingsStore.
        return (SettingsStore) ((PaiesqueApplication) this.getApplication()).dataManager.settings;
    }


    public final void syncSharing() {
        // Runs only when public live sharing is on and PrefsProvider.getIdentity returns a
        // non-empty value. The participants and points are copied here so the background task
        // keeps its own lists; STOP relies on this, since it clears sharedPoints right after
        // calling this.
        if (getSettings().isPublicLiveSharing()) {
            String sessionId = this.repository.getUserUuid();
            String displayName = getSettings().getStringOrDefault("sharing_user_name", "");
            String sharingService = PrefsProvider.getIdentity(this);
            if (!sharingService.isEmpty()) {
                ArrayList participantCopy = new ArrayList(this.participants);
                ArrayList pointsCopy = new ArrayList(this.sharedPoints);
                AppExecutors.getInstance().backgroundExecutor.execute(
                        new ActivityTaskRunnable(this, participantCopy, pointsCopy, sessionId, displayName, sharingService)
                );
            }
        }
    }


    public final void notifyListeners(boolean isRecording, boolean isPaused) {
        // Runs on the caller's thread; each listener gets (recording, paused), e.g. (true, true)
        // on PAUSE and (false, false) on DISCARD.
        for (SampleListener listener : (CopyOnWriteArrayList<SampleListener>) this.listeners) {
            listener.onStateChanged(isRecording, isPaused);
        }
    }


    public final void addListener(SampleListener listener) {
        // Null and already-present listeners are ignored.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }


    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }


    @Override
    public final void onCreate() {
        super.onCreate();

        // IMPORTANCE_LOW posts without sound; creating a channel whose id already exists leaves it
        // in place.
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                "Recording",
                NotificationManager.IMPORTANCE_LOW);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        PaiesqueApplication application = (PaiesqueApplication) this.getApplication();

        // Repository and heart-rate manager come first because the uploader, exporters and session
        // manager take them as arguments; the uploader's dbHelper is set right after it is built.
        this.repository = application.dataManager.getRepository();
        this.heartRateStore = BleHeartRateManager.getInstance(this);
        this.gpsTracker = new GpsTracker2(this);
        new Handler(Looper.getMainLooper());
        this.healthUploader = new HealthConnectUploader(this);
        this.healthUploader.dbHelper = this.repository;
        this.syncScheduler = new SessionExporter(this, this.repository);
        this.sessionManager = new HeartRateExporter(
                this,
                (SettingsStore) application.dataManager.settings,
                this.repository, this.heartRateStore, this);
        this.beaconSender = new ContentHelper(this, (SettingsStore) application.dataManager.settings);
        // Clears any start guard so a START after the service is recreated is accepted.
        this.starting.set(false);

        this.lastLocationPrefs = getSharedPreferences("sharing_last_location", MODE_PRIVATE);
        // NaN bits as the default mark a missing value; lastLocation is rebuilt, with provider
        // "sharing", only when both coordinates were saved.
        double cachedLat = Double.longBitsToDouble(
                this.lastLocationPrefs.getLong("last_lat", Double.doubleToLongBits(Double.NaN)));
        double cachedLon = Double.longBitsToDouble(
                this.lastLocationPrefs.getLong("last_lon", Double.doubleToLongBits(Double.NaN)));

        if (!Double.isNaN(cachedLat) && !Double.isNaN(cachedLon)) {
            this.lastLocation = new Location("sharing");
            this.lastLocation.setLatitude(cachedLat);
            this.lastLocation.setLongitude(cachedLon);
        }

        this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        if (this.sensorManager != null) {
            this.pressureSensor = this.sensorManager.getDefaultSensor(6);
            // Registered only when the device has this sensor; onDestroy unregisters under the
            // same non-null check.
            if (this.pressureSensor != null) {
                this.sensorManager.registerListener(this.pressureListener, this.pressureSensor, 2);
            }
        }

        // Screen on and off broadcasts reach only receivers registered at run time like this one;
        // onDestroy unregisters it.
        this.screenReceiver = new ScreenReceiver(2, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(this.screenReceiver, filter);

        AppLogger.info("RecordingService", "RecordingService created");
    }

    /**
     * Receives screen on/off broadcasts.
     */
    public ScreenReceiver screenReceiver;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, falls through and does nothing; every path
        // returns START_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // First gate drops a second START while one is in progress; the second releases
                // the guard again when a session is already active, so nothing starts.
                if (!this.starting.compareAndSet(false, true)) {
                    AppLogger.warn("RecordingService", "startRecording: ignored – already recording");
                    return START_STICKY;
                }

                if (this.sessionActive) {
                    this.starting.set(false);
                    return START_STICKY;
                }

                // The start itself runs on the shared executor, and starting stays true after this
                // method returns.
                AppExecutors.getInstance().executor.execute(new RecordingTask2(this, 0));
                return START_STICKY;
    }

            if (ACTION_PAUSE.equals(action)) {
                // Ignored unless a session is active and not yet paused, so a repeated PAUSE
                // cannot move pauseStartTime.
                if (!this.sessionActive || this.paused) {
                    return START_STICKY;
                }

                this.paused = true;
                this.pauseStartTime = System.currentTimeMillis();

                this.updateNotification();
                this.notifyListeners(true, true);

                // stop the periodic update while paused
                this.cancelResumeTask();

                return START_STICKY;
            }

            if (ACTION_RESUME.equals(action)) {
                // Mirrors PAUSE. The finished pause is added to the total: paused at 100,000 ms
                // and resumed at 160,000 ms adds 60,000.
                if (!this.sessionActive || !this.paused) {
                    return START_STICKY;
                }

                this.paused = false;
                this.totalPausedMillis += System.currentTimeMillis() - this.pauseStartTime;

                this.updateNotification();
                // restart Health Connect periodic flush after pause
                DispatchRunnable flushTask = new DispatchRunnable(28, healthUploader);
                // Stored in compatFlag so onDestroy can remove it; posted with a 60 s delay only
                // while the uploader is running, though the log line is written either way.
                healthUploader.compatFlag = flushTask;
                if (healthUploader.running) {
                    ((Handler) healthUploader.handler).postDelayed(flushTask, 60000L);
                }
                AppLogger.debug("HealthConnectUploader", "Health Connect flush timer started");
                this.notifyListeners(true, false);

                // restart the periodic update
                if (this.resumeHandler == null) {
                    // Posted immediately rather than delayed, so the first periodic update after a
                    // pause runs at once.
                    this.resumeHandler = new Handler(Looper.getMainLooper());
                    this.resumeRunnable = new PeriodicTask(this, 0);
                    this.resumeHandler.post(this.resumeRunnable);
                }

                return START_STICKY;
            }

            if (ACTION_STOP.equals(action)) {
                // Scheduler and periodic task are torn down before the sessionActive check, so
                // they stop even when no session is active.
                this.shutdownScheduler();
                this.cancelResumeTask();
                if (!this.sessionActive) {
                    return START_STICKY;
                }

                // Order matters: syncSharing copies sharedPoints before they are cleared, and
                // wasSharing is also read before the clear.
                recordingActive = false;
                this.sessionActive = false;
                this.healthUploader.running = false;
                this.heartRateStore.clearCache();
                this.sessionManager.scheduleGroupUpload();
                this.syncSharing();

                boolean wasSharing = !this.sharedPoints.isEmpty();
                this.sharedPoints.clear();
                final boolean wasSharingFinal = wasSharing;

                AppLogger.info("RecordingService", "Recording stopping, session " + (String) this.repository.sessionId);

                // Later work waits for the repository's cache through whenCacheReady and is told
                // whether anything was being shared.
                this.repository.whenCacheReady(new UiUpdateTask(this, wasSharingFinal, 6));

                return START_STICKY;
            }

            if (ACTION_DISCARD.equals(action)) {
                // Same prelude as STOP; afterwards the session is ended here: time fields zeroed,
                // a repository task queued on the repository's executor, the foreground
                // notification removed, the wake lock released and starting cleared so a new START
                // can pass.
                this.shutdownScheduler();
                this.cancelResumeTask();
                if (!this.sessionActive) {
                    return START_STICKY;
                }

                recordingActive = false;
                this.sessionActive = false;
                this.healthUploader.running = false;
                this.heartRateStore.clearCache();
                this.sessionManager.scheduleGroupUpload();
                this.syncSharing();

                this.paused = false;
                this.totalPausedMillis = 0L;
                this.pauseStartTime = 0L;
                // With startTime back at 0 both elapsed calculations report zero.
                this.startTime = 0L;
                this.sharedPoints.clear();

                RecordingRepository repo = this.repository;
                ((Executor) repo.executor).execute(new RepositoryTask(repo, 0));

                this.sessionManager.syncUnsentDays();
                this.cancelTickTask();
                this.stopForeground(true);

                if (this.wakeLock != null && this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }

                this.notifyListeners(false, false);
                this.pendingHeartRates.remove(Long.valueOf(-999L));
                this.starting.set(false);
                AppLogger.info("RecordingService", "Recording discarded");
                return START_STICKY;
            }
        }

        return START_STICKY;
    }


    public final void cancelTickTask() {
        // Can run any number of times; with nothing posted it just nulls the fields.
        if (this.tickHandler != null && this.tickRunnable != null) {
            this.tickHandler.removeCallbacks(this.tickRunnable);
        }

        this.tickHandler = null;
        this.tickRunnable = null;
    }


    public final void shutdownScheduler() {
        // The field is nulled only when this call shuts the scheduler down; an already shut-down
        // scheduler stays referenced.
        if (this.scheduler != null && !this.scheduler.isShutdown()) {
            this.scheduler.shutdownNow();
            this.scheduler = null;
        }
    }


    public final void startGps() {
        // start2 runs once until onDestroy clears gpsStarted, but the fix, timing and speed are
        // reset on every call, so gpsStatus shows "Searching..." until a fresh fix arrives.
        if (!this.gpsStarted) {
            this.gpsTracker.start2();
            this.gpsStarted = true;
        }
        this.gpsTracker.lastLocation = null;
        this.gpsTracker.previousLocation = null;
        this.gpsTracker.lastFixTime = 0L;
        this.gpsTracker.lastSampleTime = 0L;
        this.gpsTracker.speedKmh = 0.0F;

        // Use battery-saving GPS interval while screen is off
        if (getSettings().getBooleanSetting("battery_saver_gps", false)) {
            // Applies only when the screen is off or PowerManager is missing: the interval then
            // comes from the sample setting, e.g. 5 gives 5000 ms, with 1 s if reading it throws;
            // otherwise updates come every 1000 ms.
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            if (pm == null || !pm.isInteractive()) {
                int intervalSec = 1;
                try {
                    intervalSec = getSettings().getRecordingSampleInterval();
                } catch (Exception ignored) {
                }
                this.gpsTracker.setUpdateInterval(TimeUnit.SECONDS.toMillis((long) intervalSec));
                return;
            }
        }

        this.gpsTracker.setUpdateInterval(1000L);
    }


    public final void cancelResumeTask() {
        // Like cancelTickTask it can run repeatedly; PAUSE, STOP, DISCARD and onDestroy call it,
        // and RESUME relies on the nulled fields to post a new task.
        if (this.resumeHandler != null && this.resumeRunnable != null) {
            this.resumeHandler.removeCallbacks(this.resumeRunnable);
        }

        this.resumeHandler = null;
        this.resumeRunnable = null;
    }


    @Override
    public final void onDestroy() {
        // Releases what onCreate and the session acquired, with super.onDestroy last; gpsStarted
        // is cleared so a later startGps starts the tracker again.
        AppLogger.info("RecordingService", "RecordingService onDestroy");
        this.shutdownScheduler();
        this.cancelResumeTask();
        this.cancelTickTask();
        recordingActive = false;
        GpsTracker2 tracker = this.gpsTracker;
        // Location updates are removed before the GPS thread quits; quitSafely still lets messages
        // already due be handled.
        if (tracker != null) {
            LocationManager locationManager = tracker.locationManager;
            if (locationManager != null) {
                GpsTracker locationListener = tracker.locationListener;
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                    tracker.locationListener = null;
                }
            }
            AppLogger.debug("GpsTracker", "GPS tracking stopped");
            HandlerThread handlerThread = tracker.gpsThread;
            if (handlerThread != null) {
                handlerThread.quitSafely();
                tracker.gpsThread = null;
                AppLogger.debug("GpsTracker", "GPS thread destroyed");
            }
        }

        this.gpsStarted = false;

        HealthConnectUploader uploader = this.healthUploader;
        ((Handler) uploader.handler).removeCallbacks((DispatchRunnable) uploader.compatFlag);
        AppLogger.debug("HealthConnectUploader", "Health Connect flush timer stopped");

        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        if (this.sensorManager != null && this.pressureSensor != null) {
            this.sensorManager.unregisterListener(this.pressureListener);
        }

        if (this.screenReceiver != null) {
            this.unregisterReceiver(this.screenReceiver);
            this.screenReceiver = null;
        }

        super.onDestroy();
    }
}
