package app.analysis;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.core.AppUtils;
import app.core.DeviceDao;
import app.core.SettingsStore;
import app.device.DeviceInfo2;
import app.device.RecordingRepository;
import app.dispatch2.DispatchRunnable;
import app.log.AppLogger;
import app.sharing.DeviceRecord;
import app.sharing.InvalidProfileException;
import app.sharing.SharedRecordingRepository;
import app.task.BackgroundTask;
import app.time.DateUtils2;
import app.concurrent.AppExecutors;
import media.store.TrackStatus;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingService;
import app.util.AppUtil;

/**
 * Loads analysis sessions for a local or a remote sample set (hasDetails true means remote) and
 * keeps the current selection. The fields are volatile because they are read from executor
 * threads.
 */
public final class AnalysisSessionController {

    public final AnalysisActivity activity;
    public final RecordingRepository store;
    public final SettingsStore settings;
    public final SharedRecordingRepository remoteRepository;
    /**
     * Used to post results back to the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public volatile DeviceIdentity selection;
    public volatile DeviceDao pendingSource;
    public volatile LocalDate fromDate;
    public volatile LocalDate toDate;
    public volatile AnalysisResult session;
    public volatile boolean suppressReload = false;

    public volatile RecordingService recordingService;

    public AnalysisSessionController(Application application, AnalysisActivity activity) {
        this.store = ((PaiesqueApplication) application).dataManager.getRecordingRepository();
        this.settings = (SettingsStore) ((PaiesqueApplication) application).dataManager.settings;
        this.remoteRepository = SharedRecordingRepository.getInstance(application);
        this.activity = activity;
    }

    /**
     * Returns null for an empty set.
     */
    public static LocalDate latestDate(java.util.HashSet<LocalDate> dates) {
        if (dates.isEmpty()) return null;
        LocalDate latest = null;
        for (LocalDate date : dates) {
            if (latest != null && !date.isAfter(latest)) continue;
            latest = date;
        }
        return latest;
    }

    /**
     * Builds a session from an in-memory source such as imported samples. An empty source gets
     * today as both dates and no last entry. Zone limits are fixed at 1000 and the name comes from
     * the source.
     */
    public AnalysisResult createSession(DeviceDao source) {
        SettingsStore settingsStore = this.settings;
        int method = settings.getChartTrimpMethod();
        SessionSummary plot = AppUtils.buildPlotFromList(
                (List<HeartRateSample>) source.samples, settingsStore, method);
        LocalDate fromDate = source.isEmpty()
                ? LocalDate.now()
                : DateUtils2.toLocalDate(
                        (source.isEmpty() ? 0L : ((HeartRateSample) ((List<HeartRateSample>) source.samples).get(0)).timestamp));
        LocalDate toDate = source.isEmpty()
                ? LocalDate.now()
                : DateUtils2.toLocalDate(
                        (source.isEmpty() ? 0L : ((HeartRateSample) kotlin.collections.CollectionsKt.last((List<?>) source.samples)).timestamp));
        return new AnalysisResult(
                null, fromDate, toDate, (List<HeartRateSample>) source.samples,
                source.isEmpty()
                    ? null
                    : (HeartRateSample) kotlin.collections.CollectionsKt.last((List<?>) source.samples),
                Collections.emptySet(), plot,
                new int[]{1000, 1000, 1000}, method, true, (String) source.name);
    }

    /**
     * Does blocking database or remote reads, so it must not run on the main thread.
     */
    public AnalysisResult loadSession(DeviceIdentity sampleSet, LocalDate fromDate, LocalDate toDate) {
        HashSet<LocalDate> dates = new HashSet<>();
        boolean isRemote = sampleSet.hasDetails;
        long deviceId = sampleSet.deviceId;
        String manufacturer = sampleSet.manufacturer;
        String model = sampleSet.model;
        RecordingRepository store = this.store;
        SharedRecordingRepository remoteRepository = this.remoteRepository;

        if (!isRemote) {
            ArrayList<LocalDate> localDates = new ArrayList<>();
            SQLiteDatabase db = store.getDatabase();
            // Starting at Long.MIN_VALUE makes the first query return the earliest sample.
            long searchTs = Long.MIN_VALUE;
            // Walks the recorded days one at a time, jumping to the next day after each hit
            while (true) {
                try {
                    Cursor cursor = db.rawQuery(
                            "SELECT timestamp FROM recording_samples WHERE device_id = ? " +
                            "AND timestamp >= ? ORDER BY timestamp ASC LIMIT 1",
                            new String[]{String.valueOf(deviceId), String.valueOf(searchTs)});
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            long ts = cursor.getLong(0);
                            cursor.close();
                            LocalDate date = DateUtils2.toLocalDate(ts);
                            localDates.add(date);
                            LocalDate nextDay = date.plusDays(1);
                            // Jumping to the next day's start skips the remaining samples of the
                            // same day.
                            searchTs = DateUtils2.startOfDay(nextDay);
                        } else {
                            if (cursor != null) cursor.close();
                            break;
                        }
                    } catch (Throwable t) {
                        if (cursor != null) {
                            try { cursor.close(); } catch (Throwable t2) { t.addSuppressed(t2); }
                        }
                        throw t;
                    }
                } catch (Exception ex) {
                    AppLogger.error("RecordingRepository", "Error getting distinct dates", ex);
                    break;
                }
            }
            dates.addAll(localDates);
        } else {
            ArrayList<String> remoteDays = remoteRepository.getSampleDays(manufacturer, model);
            for (String dayStr : remoteDays) {
                try {
                    // Day strings that don't parse are skipped.
                    dates.add(LocalDate.parse(dayStr));
                } catch (Exception ignored) {
                }
            }
        }

        LocalDate actualFrom, actualTo;
        // An explicit range needs both bounds. Otherwise only the latest recorded day is used, or
        // null when there are none, which makes querySamples return nothing.
        if (fromDate != null && toDate != null) {
            actualFrom = fromDate;
            actualTo = toDate;
        } else {
            actualFrom = latestDate(dates);
            actualTo = actualFrom;
        }

        ArrayList<HeartRateSample> samples = querySamples(sampleSet, actualFrom, actualTo);

        // An empty requested range falls back to the latest recorded day.
        if (samples.isEmpty() && !dates.isEmpty()) {
            LocalDate latest = latestDate(dates);
            // Skipped when the range already ended on that day, since the refetch would repeat the
            // same query.
            if (latest != null && !latest.equals(actualTo)) {
                AppLogger.info("AnalysisSessionController",
                        "No samples for range " + actualFrom + " to " + actualTo
                        + ", falling back to " + latest);
                samples = querySamples(sampleSet, latest, latest);
                actualFrom = latest;
                actualTo = latest;
            }
        }

        HeartRateSample lastEntry = null;
        SessionSummary plot = null;
        // Kept as 1000 when no profile or settings replace them.
        int[] zoneLimits = new int[]{1000, 1000, 1000};

        if (isRemote) {
            TrackStatus status = remoteRepository.getLastStatus(manufacturer, model);
            // A status of any kind other than "track" becomes a position-only last entry. Heart
            // rate is 0 and the speed is copied separately.
            if (status != null && !"track".equals(status.kind)) {
                lastEntry = new HeartRateSample(status.startTime, status.latitude, status.longitude,
                        status.altitude, status.accuracy, status.zoom, status.sampleRate,
                        0, sampleSet.model, 0L, 0L, 0L);
                lastEntry.speed = status.speed;
            } else {
                ArrayList<String> days = remoteRepository.getSampleDays(manufacturer, model);
                if (!days.isEmpty()) {
                    String latestDayStr = (String) kotlin.collections.CollectionsKt.last(days);
                    LocalDate latestDay = null;
                    try {
                        latestDay = LocalDate.parse(latestDayStr);
                    } catch (Exception ignored) {
                    }
                    if (latestDay != null) {
                        long dayStartMs = DateUtils2.startOfDay(latestDay);
                        long dayEndMs = DateUtils2.endOfDay(latestDay);
                        ArrayList<HeartRateSample> daySamples = remoteRepository.getSamplesBetween(
                                sampleSet.manufacturer, sampleSet.model, dayStartMs, dayEndMs);
                        if (!daySamples.isEmpty()) {
                            lastEntry = (HeartRateSample) kotlin.collections.CollectionsKt.last(daySamples);
                        }
                    }
                }
            }

            StyleFunctionSpec profile = null;
            try {
                profile = remoteRepository.getTrackProfile(manufacturer, model);
            } catch (InvalidProfileException ex) {
                AppLogger.warn("AnalysisSessionController",
                        "remote profile invalid for " + model + ": " + ex.getMessage());
            }
            if (profile != null) {
                zoneLimits = new int[]{profile.minimum, profile.maximum, profile.fallback};
                if (!samples.isEmpty()) {
                    plot = AppUtils.buildPlot(samples, profile);
                }
            }
        } else {
            SQLiteDatabase safeDb = store.getDatabase();
            long latestTimestamp;
            try {
                Cursor cursor = safeDb.rawQuery(
                        "SELECT MAX(timestamp) FROM recording_samples WHERE device_id = ?",
                        new String[]{String.valueOf(deviceId)});
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        latestTimestamp = cursor.getLong(0);
                    } else {
                        // 0 means no samples and keeps the lookup below from running.
                        latestTimestamp = 0L;
                    }
                } catch (Throwable t) {
                    if (cursor != null) {
                        try { cursor.close(); } catch (Throwable t2) { t.addSuppressed(t2); }
                    }
                    throw t;
                }
                cursor.close();
            } catch (Exception ex2) {
                AppLogger.error("RecordingRepository", "Error getting latest timestamp for device " + deviceId, ex2);
                latestTimestamp = 0L;
            }

            // The window from the newest timestamp to one past it fetches only the newest sample
            // or samples.
            if (latestTimestamp > 0L) {
                ArrayList<HeartRateSample> safeResults = store.getSamplesInRange(
                        sampleSet.deviceId, latestTimestamp, latestTimestamp + 1);
                if (!safeResults.isEmpty()) {
                    lastEntry = (HeartRateSample) kotlin.collections.CollectionsKt.last(safeResults);
                }
            }

            SettingsStore settingsStore = this.settings;
            int trimpMethod = settingsStore.getChartTrimpMethod();
            zoneLimits = AppUtil.computeHeartZones(settingsStore, trimpMethod);
            if (!samples.isEmpty()) {
                plot = AppUtils.buildPlotFromList(samples, settingsStore, trimpMethod);
            }
        }

        // Stored sessions pass false and a null name, unlike createSession.
        return new AnalysisResult(
                sampleSet, actualFrom, actualTo, samples, lastEntry,
                dates, plot, zoneLimits,
                settings.getChartTrimpMethod(), false, null);
    }

    /**
     * Empty input is answered straight on the main thread. Otherwise the work runs on the
     * executor, with no sample set while an in-memory source is pending.
     */
    public void dispatchSamples(ArrayList<HeartRateSample> samples, int requestSerial, ResultCallback callback) {
        if (samples.isEmpty()) {
            mainHandler.post(new DispatchRunnable(callback, requestSerial));
            return;
        }
        DeviceIdentity sampleSet = pendingSource != null ? null : selection;
        AppExecutors.getInstance().executor.execute(
                new AnalysisTask(this, sampleSet, samples, requestSerial, callback));
    }

    /**
     * Prefers the live participant from an active recording, then the stored device, and last a
     * bare device built from the selection's id and name.
     */
    public DeviceInfo2 currentDevice() {
        DeviceInfo2 device;
        DeviceIdentity sampleSet = selection;
        if (sampleSet == null) return null;
        RecordingService recordingService = this.recordingService;
        if (recordingService != null) {
            for (DeviceInfo2 participant : recordingService.participants) {
                if (participant.deviceId == sampleSet.deviceId) {
                    return participant;
                }
            }
        }
        DeviceInfo2 stored = store.getDevice(sampleSet.deviceId);
        if (stored != null) {
            return stored;
        }
        device = new DeviceInfo2();
        device.deviceId = sampleSet.deviceId;
        device.name = sampleSet.advertisingName;
        return device;
    }

    public void reloadDates() {
        AppExecutors.getInstance().executor.execute(new ReloadSchedulerTask(this, 0));
    }

    /** Reloads from the saved selection, e.g. after a shared device was removed (DispatchRunnable 6). */
    public void refresh() {
        reloadDates();
    }

    /**
     * Returns an empty list unless both dates are set. The range runs from the start of from to
     * the end of to.
     */
    public ArrayList<HeartRateSample> querySamples(DeviceIdentity sampleSet, LocalDate from, LocalDate to) {
        long fromMs = from != null && to != null ? DateUtils2.startOfDay(from) : -1L;
        long toMs = from != null && to != null ? DateUtils2.endOfDay(to) : -1L;
        if (from == null || to == null) {
            return new ArrayList<>();
        }
        if (sampleSet.hasDetails) {
            return remoteRepository.getSamplesBetween(
                    sampleSet.manufacturer, sampleSet.model, fromMs, toMs);
        }
        return store.getSamplesInRange(sampleSet.deviceId, fromMs, toMs);
    }

    /**
     * With neither a pending source nor a selection, the display is cleared.
     */
    public void reloadSession() {
        if (pendingSource == null && selection == null) {
            activity.applyTrackData((AnalysisResult) null);
            return;
        }
        AnalysisActivity analysisActivity = activity;
        if (analysisActivity.isReady) {
            // The loading indicator is only shown once the activity is ready.
            analysisActivity.runOnUiThread(new BackgroundTask(analysisActivity, true, "Loading...", 3));
        }
        // Snapshot the volatile fields so the task works on one consistent set even if they change
        // meanwhile.
        DeviceDao source = pendingSource;
        DeviceIdentity sampleSet = selection;
        LocalDate from = fromDate;
        LocalDate to = toDate;
        AppExecutors.getInstance().executor.execute(
                new ReloadTask(this, source, sampleSet, from, to, 0));
    }

    /**
     * Returns null when nothing was saved, the saved value can't be parsed, or the device no
     * longer exists.
     */
    public DeviceIdentity restoreLastSelection() {
        SharedRecordingRepository sharedRepo;
        String savedType = settings.getStringOrDefault("analysis_last_device_type", "");

        if ("remote".equals(savedType)) {
            String lastName = settings.getStringOrDefault("analysis_last_remote_name", "");
            String lastMac = settings.getStringOrDefault("analysis_last_remote_uuid", "");
            // A remote match needs both the uuid and the name to agree.
            if (!lastMac.isEmpty() && !lastName.isEmpty()) {
                sharedRepo = remoteRepository;
                ArrayList<DeviceRecord> devices = sharedRepo.listDevices();
                for (DeviceRecord device : devices) {
                    if (device.userUuid.equals(lastMac) && device.deviceName.equals(lastName)) {
                        // Remote sets carry the negated id, so remote device 5 becomes -5.
                        long id = -device.localId;
                        String devName = device.getDisplayName();
                        String uuid = device.userUuid;
                        String mfr = device.deviceName;
                        return new DeviceIdentity(id, devName, true, uuid, mfr);
                    }
                }
            }
            return null;
        }

        if ("local".equals(savedType)) {
            // The default "-1" and any unparsable value never select a device, and placeholder ids
            // are skipped.
            String idStr = settings.getStringOrDefault("analysis_last_device", "-1");
            long lastDeviceId;
            try {
                lastDeviceId = Long.parseLong(idStr);
            } catch (NumberFormatException ignored) {
                return null;
            }
            RecordingRepository repo = store;
            ArrayList<DeviceInfo2> allDevices = repo.getAllDevices();
            for (DeviceInfo2 dev : allDevices) {
                if (!dev.isPlaceholderId() && dev.deviceId == lastDeviceId) {
                    String dname = dev.getDisplayName();
                    return new DeviceIdentity(lastDeviceId, dname, false, null, null);
                }
            }
            return null;
        }

        return null;
    }

    /**
     * A null argument is ignored. Setting the same set again is a no-op unless an imported source
     * was pending, which this always clears.
     */
    public void setSelection(DeviceIdentity sampleSet) {
        if (sampleSet != null) {
            boolean hadPending = pendingSource != null;
            pendingSource = null;
            if (sampleSet.equals(selection) && !hadPending) return;
            String name = sampleSet.advertisingName;
            boolean hasDetails = sampleSet.hasDetails;
            AppLogger.info("AnalysisSessionController",
                    "setSelection: " + name + " (remote=" + hasDetails + ")");
            selection = sampleSet;
            AppExecutors.getInstance().executor.execute(new DeviceSettingsTask(this, sampleSet, 1));
            // suppressReload lets callers change the selection without starting a reload.
            if (!suppressReload) {
                reloadSession();
            }
        }
    }

    /** Set when the screen enters live mode (DispatchTask kind 20): live the screen, active the session. */
    public volatile boolean live;
    public volatile boolean active;
}
