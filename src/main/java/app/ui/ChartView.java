package app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.analysis.BackgroundImportTask;
import app.analysis.MapHelper;
import app.concurrent.AppExecutors;
import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.device.DeviceInfo2;
import app.device.RecordingRepository;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import app.util.AppUtil;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * Holder the analysis screen uses in two roles (the shrinker merged them into one class with
 * untyped fields):
 * <ul>
 * <li>the device spinner: items = the listed DeviceInfo2, target = the Spinner, store = its
 * ArrayAdapter, callback = the AnalysisActivityListener told about a pick, config = the
 * AnalysisSessionController2 (shared devices), extra = the AnalysisSessionController;</li>
 * <li>the other tracks drawn next to the selected one ("show_all_tracks"): target = the map's
 * DispatchHolder, callback = the AnalysisSessionController2, items = the RecordingRepository,
 * store = the SharedRecordingRepository, config = the SettingsStore, extra = the drawn layer keys
 * (a ConcurrentHashMap).</li>
 * </ul>
 */
public final class ChartView {
    public Object items;
    public Object target;
    public Object store;
    public Object callback;
    public Object config;
    public Object extra;
    /** The bound recording service, set while the analysis screen is in live mode. */
    public RecordingService service;

    /** Position of the device with the same id in the list, or -1. */
    public static int indexOf(ArrayList list, DeviceInfo2 device) {
        if (list == null || device == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (((DeviceInfo2) list.get(i)).deviceId == device.deviceId) return i;
        }
        return -1;
    }

    public static int indexOfSelected(ArrayList list, DeviceInfo2 device) {
        return indexOf(list, device);
    }

    // ── Device spinner ──────────────────────────────────────────────────────

    /**
     * Reloads the spinner's devices in the background (app.task.BackgroundTask kind 5). While a
     * recording runs, the list is the service's participants; otherwise the stored tracks.
     */
    public void refresh(RecordingService recordingService) {
        boolean live = recordingService != null && RecordingService.recordingActive;
        ArrayList participants = live ? new ArrayList<>(recordingService.participants) : new ArrayList<>();
        AppExecutors.getInstance().background.execute(
                new app.task.BackgroundTask(this, live, participants, 5));
    }

    /** Called after shared data arrived: the list is reloaded the same way. */
    public void update(RecordingService recordingService) {
        refresh(recordingService);
    }

    /** Keeps the service for live mode and lists its participants. */
    public void bindRecordingService(RecordingService recordingService) {
        this.service = recordingService;
        refresh(recordingService);
    }

    // ── Other tracks ────────────────────────────────────────────────────────

    /** The layer key of a device: "remote:<record id>" for shared devices, else "local:<id>". */
    public static String keyOf(DeviceInfo2 device) {
        return device.isPlaceholderId() ? "remote:" + (-device.deviceId) : "local:" + device.deviceId;
    }

    /**
     * The device's samples in the time range: from recordings.db for a local device, from the
     * shared tables for a shared one (negated record id).
     */
    public List loadSamples(DeviceInfo2 device, long from, long to) {
        if (!device.isPlaceholderId()) {
            return ((RecordingRepository) this.items).getSamplesInRange(device.deviceId, from, to);
        }
        SharedRecordingRepository shared = (SharedRecordingRepository) this.store;
        for (DeviceRecord record : shared.listDevices()) {
            if (record.localId == -device.deviceId) {
                return shared.getSamplesBetween(record.userUuid, record.deviceName, from, to);
            }
        }
        return new ArrayList<>();
    }

    /** Draws the device's track, downsampled to maxSamples, zone-coloured like the main track. */
    public void addSeries(DeviceInfo2 device, List samples, int maxSamples) {
        SettingsStore settings = (SettingsStore) this.config;
        int[] zoneBounds = AppUtil.computeHeartZones(settings, settings.getChartTrimpMethod());
        AppExecutors.getInstance().background.execute(
                new BackgroundImportTask(this, samples, maxSamples, zoneBounds, keyOf(device), device));
    }

    public void drawTrackOverlay(DeviceInfo2 device, List samples, int maxSamples) {
        addSeries(device, samples, maxSamples);
    }

    /** Removes every drawn track from the map. */
    public void clear() {
        Map layers = (Map) this.extra;
        if (layers == null) return;
        MapHelper map = (MapHelper) ((DispatchHolder) this.target).delegate;
        for (Object key : new ArrayList<>(layers.keySet())) {
            map.removeLayer((String) key);
        }
        layers.clear();
    }

    public void reset() {
        clear();
    }
}
