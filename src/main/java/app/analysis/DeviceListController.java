/*
 * Builds the device markers shown on the map from two sources: local recording devices and remote
 * shared devices. A local device's position comes from the live sample cache while recording;
 * otherwise it comes from the newest positioned row in recording_samples within the filter's date
 * range. A remote device's position comes from a cached or stored latest location. Each marker
 * gets an age status from describeAge and selected/followed flags from computeFlags, checked
 * against filterState's current selection. publish moves to the main thread, recomputes the flags,
 * stores the list in latestEntries and hands it to the map helper; updateRemote patches that
 * stored list and republishes it.
 */
package app.analysis;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.concurrent.AppExecutors;
import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.csvimport.BooleanPair;
import app.device.DeviceInfo2;
import app.device.RecordingRepository;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.sharing.DeviceLocation;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import app.time.DateUtils2;
import media.store.TrackStatus;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class DeviceListController {

    public final AnalysisSessionController filterState;
    public final AnalysisSessionController2 mapContext;

    public final SharedRecordingRepository devices;

    public final RecordingRepository recordings;


    /**
     * Last list handed to the map. It is replaced by a new list rather than edited in place, so
     * updateRemote on another thread reads a complete list.
     */
    public volatile ArrayList latestEntries = new ArrayList();
    /**
     * Bound to the main looper so publish can re-post its work there when it is called from a
     * background thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DeviceListController(
            AnalysisActivity activity,
            AnalysisSessionController filterState,
            DispatchHolder view,
            AnalysisSessionController2 mapContext,
           SettingsStore settings,
            RecordingRepository recordings
    ) {
        activity.getApplicationContext();
        this.filterState = filterState;
        this.mapContext = mapContext;
        this.settings = settings;
        this.recordings = recordings;
        // Remote device data comes from the shared repository singleton, not from the recordings
        // repository passed in.
        this.devices = SharedRecordingRepository.getInstance(activity);



        this.view = view;

        ((MapHelper) view.delegate).followListener = this;

    }


    public final DispatchHolder view;
    public final SettingsStore settings;

    /**
     * May be null. collectLocal reads it once, and without a service it treats a device as live
     * only when its cached sample is under 60 s old.
     */
    public volatile RecordingService recordingService;

    /**
     * Returns "live", "recent", "old" or "gone". A device flagged live stays "live" while
     * lastUpdate is within 120 s plus two sample intervals: a 30 s interval gives 180 000 ms, and
     * the 60 s default gives 240 000 ms. Otherwise the age is measured from lastSeen, or from
     * lastUpdate when lastSeen is not positive. A future reference time also counts as "live",
     * under an hour is "recent", and under a day is "old". Anything older, or no timestamps at
     * all, is "gone".
     */
    public static String describeAge(
            boolean live, long lastUpdate, int sampleIntervalSec, long lastSeen, long now
    ) {
        if (live && lastUpdate > 0) {
            int intervalSec = sampleIntervalSec > 0 ? sampleIntervalSec : 60;
            long graceMs = 120_000L + intervalSec * 2000L;
            if (now - lastUpdate < graceMs) return "live";
        }
        long referenceTime = lastSeen > 0 ? lastSeen : lastUpdate;

        if (referenceTime > 0) {
            long diff = now - referenceTime;
            if (diff < 0) return "live";
            if (diff < DateUtils.HOUR_IN_MILLIS) return "recent";
            if (diff < DateUtils.DAY_IN_MILLIS) return "old";
        }
        return "gone";
    }

    /**
     * Appends one marker for each local device that has a usable position. The recording branch
     * reads the in-memory cache once for all devices, while the other branch runs one database
     * query per device.
     */
    public void collectLocal(ArrayList<PeerMarker> out, boolean recordingActive, long now) {
        List<DeviceInfo2> all = recordings.getAllDevices();
        if (all.isEmpty()) return;

        Set<DeviceInfo2> livePeers = null;
        boolean paused = false;
        int intervalSec = 60;
        Map<Long, TimedSample> cacheByDevice = null;
        if (recordingActive) {
            RecordingService service = recordingService;
            if (service != null) {
                livePeers = service.participants;
                paused = service.paused;
            }
            // A non-positive configured interval keeps the 60 s default.
            int configured = settings.getRecordingSampleInterval();
            if (configured > 0) intervalSec = configured;
            Map<Long, HeartRateSample> sampleByDevice = new HashMap<>();
            Map<Long, Long> timestampByDevice = new HashMap<>();
            List<HeartRateSample> cache = recordings.getCacheSamplesSince(0L);
            // Walks from the end, so the first sample met for each device wins. timestampByDevice
            // takes the last sample of any kind, while sampleByDevice takes the last sample with a
            // non-zero position. A marker's time can therefore be newer than its position.
            for (int i = cache.size() - 1; i >= 0; i--) {
                HeartRateSample s = cache.get(i);
                long deviceId = s.deviceId;
                if (!timestampByDevice.containsKey(deviceId)) timestampByDevice.put(deviceId, s.timestamp);
                if (s.latitude != 0 || s.longitude != 0) {
                    if (!sampleByDevice.containsKey(deviceId)) sampleByDevice.put(deviceId, s);
                }
            }
            Map<Long, TimedSample> timedCache = new HashMap<>();
            for (Long deviceId : sampleByDevice.keySet()) {
                Long timestamp = timestampByDevice.get(deviceId);
                if (timestamp == null) continue;
                timedCache.put(deviceId, new TimedSample(sampleByDevice.get(deviceId), timestamp));
            }
            cacheByDevice = timedCache;
        }
        // Read once so every device in this pass is judged with the same value.
        boolean suppressReload = filterState.suppressReload;

        for (DeviceInfo2 device : all) {
            long id = device.deviceId;
            // -999 is let through despite being negative
            if (id < 0 && id != -999L) continue;
            HeartRateSample sample;
            long timestamp;
            // While recording, a device with no positioned sample in the cache is skipped; there
            // is no database fallback for it.
            if (recordingActive && cacheByDevice != null) {
                TimedSample timed = cacheByDevice.get(id);
                if (timed == null) continue;
                sample = timed.sample;
                timestamp = timed.epochTs;
            } else {
                LocalDate from = filterState.fromDate;
                LocalDate to = filterState.toDate;
                // A missing from or to date widens the range to epoch 0 or to the current time.
                long start = from != null ? DateUtils2.startOfDayMillis(from) : 0L;
                long end = to != null ? DateUtils2.endOfDayMillis(to) : System.currentTimeMillis();
                SQLiteDatabase database = recordings.getDatabase();
                // Returns at most one row: the newest sample in range whose position is not 0,0.
                try (Cursor cursor = database.rawQuery(
                        "SELECT * FROM recording_samples WHERE device_id = ? AND timestamp BETWEEN ? AND ? AND (latitude != 0 OR longitude != 0) ORDER BY timestamp DESC LIMIT 1",
                        new String[]{String.valueOf(id), String.valueOf(start), String.valueOf(end)})) {
                    sample = cursor != null && cursor.moveToFirst() ? recordings.readSample(cursor) : null;
                } catch (Exception e) {
                    AppLogger.error("RecordingRepository", "getLatestSampleForDevice failed for " + id, e);
                    sample = null;
                }
                if (sample == null) continue;
                timestamp = sample.timestamp;
            }
            // Rejects 0,0 and non-finite coordinates, which can come from either branch.
            if ((sample.latitude == 0 && sample.longitude == 0) ||
                    !Double.isFinite(sample.latitude) || !Double.isFinite(sample.longitude)) continue;
            boolean live = false;
            // Markers are never live when recording is off or paused. With a participant set,
            // membership by deviceId decides; without one, a sample under 60 000 ms old counts as
            // live.
            if (recordingActive && !paused) {
                live = livePeers != null
                        ? containsId(livePeers, device.deviceId)
                        : (now - timestamp) < 60_000L;
            }
            // The sample time is passed as both lastUpdate and lastSeen, so the age is always
            // measured from it.
            String status = describeAge(live, timestamp, intervalSec, timestamp, now);
            long markerId = device.deviceId;
            String key = "local:" + markerId;
            BooleanPair selection = computeFlags("local", key,
                    device.getDisplayName(), markerId);
            // A "gone" device is dropped unless it is the selected one and suppressReload is
            // false. In that case it is kept as "old" so the selection stays visible on the map.
            if ("gone".equals(status)) {
                if (suppressReload || !selection.first) continue;
                status = "old";
            }
            out.add(new PeerMarker("local", key, device.getDisplayName(),
                    device.getDisplayName(), markerId, sample.latitude, sample.longitude, status, selection.first, selection.second));
        }
    }

    /**
     * Matches on deviceId, so a set entry counts as present whatever its equals implementation
     * does.
     */
    private boolean containsId(Set<DeviceInfo2> peers, long id) {
        for (DeviceInfo2 peer : peers) {
            if (peer.deviceId == id) return true;
        }
        return false;
    }

    /**
     * Appends one marker for each shared device with a usable latest location. The status bundle
     * supplies the live flag, the interval and the reference times.
     */
    public void collectRemote(ArrayList<PeerMarker> out, long now) {
        List<DeviceRecord> matches = devices.listDevices();
        if (matches.isEmpty()) return;

        boolean suppressReload = filterState.suppressReload;
        for (DeviceRecord stats : matches) {
            String manufacturer = stats.userUuid;
            String model = stats.deviceName;
            // Prefer a cached location; fall back to the stored one.
            DeviceLocation latest = null;
            // The cached location list is fetched again for every device. The first entry whose
            // manufacturer and model equal the device's userUuid and deviceName is used.
            Iterator iterator = devices.getLatestDeviceLocations().iterator();
            while (iterator.hasNext()) {
                DeviceLocation cached = (DeviceLocation) iterator.next();
                if (cached.manufacturer.equals(manufacturer) && cached.model.equals(model)) {
                    latest = cached;
                    break;
                }
            }
            if (latest == null) {
                latest = devices.getLatestSampleLocation(manufacturer, model);
            }
            if (latest == null || !Double.isFinite(latest.latitude) || !Double.isFinite(latest.longitude)
                    || (latest.latitude == 0 && latest.longitude == 0)) continue;
            TrackStatus status = devices.getLastStatus(
                    stats.userUuid, stats.deviceName);
            long bundleMtime = devices.getLastStatusMtime(
                    stats.userUuid, stats.deviceName);
            // A dirty status means live. A positive status count is used as the sample interval,
            // with 60 s as the default.
            boolean live = status != null && status.dirty;
            int intervalSec = (status != null && status.count > 0) ? status.count : 60;
            long referenceTime = status != null ? status.startTime : 0L;
            // The status file's modification time serves as lastUpdate, and the status start time
            // serves as lastSeen.
            String freshness = describeAge(live, bundleMtime, intervalSec, referenceTime, now);

            // Remote marker ids are the negated local row id.
            long markerId = -stats.localId;
            BooleanPair selection = computeFlags("remote", stats.userUuid,
                    stats.deviceName, markerId);
            // Same rule as for local devices: a "gone" remote device survives only while selected
            // and when suppressReload is false, and it is then shown as "old".
            if ("gone".equals(freshness)) {
                if (suppressReload || !selection.first) continue;
                freshness = "old";
            }
            out.add(new PeerMarker("remote", stats.userUuid,
                    stats.getDisplayName(), stats.deviceName, markerId, latest.latitude, latest.longitude, freshness, selection.first, selection.second));
        }
    }

    /**
     * Called off the main thread, it posts a DispatchTask carrying the list to the main handler
     * and returns. On the main thread it recomputes each entry's flags, because the selection or
     * follow mode may have changed since the list was built. Entries whose flags still match are
     * reused, and the others are copied with the new flags.
     */
    public void publish(ArrayList<PeerMarker> combined) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, 22, combined));
            return;
        }
        ArrayList<PeerMarker> reflagged = new ArrayList<>(combined.size());
        for (PeerMarker entry : combined) {
            BooleanPair flags = computeFlags(entry.source, entry.key, entry.model, entry.markerId);
            if (entry.selected == flags.first && entry.followed == flags.second) {
                reflagged.add(entry);
            } else {
                reflagged.add(new PeerMarker(entry.source, entry.key, entry.displayName, entry.model, entry.markerId,
                        entry.latitude, entry.longitude, entry.status, flags.first, flags.second));
            }
        }
        // Stored before the map is updated, so a later updateRemote starts from the list now on
        // screen.
        latestEntries = reflagged;
        ((MapHelper) view.delegate).updateMarkers(reflagged);
    }

    /**
     * Returns the pair (selected, followed); a null selection gives false for both. For "remote",
     * the manufacturer argument carries the userUuid or marker key. A selection with details must
     * match both strings, and following depends on the helper's following flag. For any other
     * source, a selection without details must have the same deviceId, and following depends on
     * locationTracking.
     */
    public BooleanPair computeFlags(
            String src, String manufacturer, String model, long deviceId
    ) {
        DeviceIdentity selected = filterState.selection;
        if ("remote".equals(src)) {
            boolean isDevice = selected != null && selected.hasDetails
                    && manufacturer.equals(selected.manufacturer)
                    && model.equals(selected.model);
            boolean isFollowed = isDevice && ((MapHelper) view.delegate).following;
            return new BooleanPair(isDevice, isFollowed);

        } else {
            boolean isDevice = selected != null && !selected.hasDetails
                    && selected.deviceId == deviceId;
            boolean isFollowed = isDevice && ((MapHelper) view.delegate).locationTracking;
            return new BooleanPair(isDevice, isFollowed);

        }
    }

    /**
     * The time and the recording flag are captured here, on the calling thread, and passed to the
     * background task, so one refresh uses one "now".
     */
    public void refresh() {
        long now = System.currentTimeMillis();
        boolean recordingActive = RecordingService.recordingActive;

        AppExecutors.getInstance().background
                .execute(new MarkerRefreshTask(this, recordingActive, now));
    }

    /**
     * Moves an already shown remote marker without running a full refresh. Null ids, non-finite
     * coordinates and 0,0 are ignored.
     */
    public void updateRemote(
            String manufacturer, String model,
            String displayName,
            double lat, double lng
    ) {
        if (manufacturer == null || model == null ||
                !Double.isFinite(lat) || !Double.isFinite(lng) ||
                (lat == 0 && lng == 0)) return;

        List<PeerMarker> current = latestEntries;
        if (current == null) current = new ArrayList<>();

        // One spare slot for the entry appended when no marker matches.
        ArrayList<PeerMarker> updated = new ArrayList<>(current.size() + 1);
        boolean updatedExisting = false;
        for (PeerMarker entry : current) {
            // Every remote entry matching the key and model gets the new position. Its status and
            // display name are kept, and its flags are recomputed.
            if ("remote".equals(entry.source) &&
                    manufacturer.equals(entry.key) && model.equals(entry.model)) {
                BooleanPair sel = computeFlags("remote",
                        manufacturer, model, entry.markerId);
                updated.add(new PeerMarker(entry.source, entry.key, entry.displayName,
                        entry.model, entry.markerId,
                        lat, lng, entry.status, sel.first, sel.second));
                updatedExisting = true;
            } else {
                updated.add(entry);
            }
        }
        // An unknown device is appended with marker id 0 and status "recent" until the next full
        // refresh rebuilds it.
        if (!updatedExisting) {
            BooleanPair sel = computeFlags("remote",
                    manufacturer, model, 0L);
            updated.add(new PeerMarker("remote", manufacturer, displayName,
                    model, 0L, lat, lng, "recent", sel.first, sel.second));
        }
        publish(updated);
    }
}
