/*
 * Links an analysis screen to shared device recordings. It keeps a snapshot of shared records
 * keyed by local id. Lookups check that snapshot first and then the shared recording repository.
 * setActiveRecord pushes a chosen record into both the live-sharing controller and the session's
 * device selection. The constructor builds one HistorySharingHelper and hands that same instance
 * to the live-sharing controller and the sync client, so all three work on one selection state.
 * reloadTracks rebuilds the snapshot, and lookups read whichever map is current.
 */
package app.analysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.sharing.HistorySharingHelper;
import app.concurrent.AppExecutors;
import app.log.AppLogger;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import app.sync.ShareSyncClient;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class AnalysisSessionController2 {
    /**
     * reloadTracks replaces this map with a new one in a single write, and volatile makes the new
     * map visible to other threads. It starts empty, so until the first reload every lookup falls
     * through to the repository.
     */
    public volatile Map<Long, DeviceRecord> remoteTracks = Collections.emptyMap();

    public final AnalysisActivity activity;
    public final AnalysisSessionController sessionState;
    public final LiveSharingController mapHelper;
    public final HistorySharingHelper selectionStore;
    /** History sync of shared recordings over the same store. */
    public final ShareSyncClient syncClient;

    public AnalysisSessionController2(AnalysisActivity activity, AnalysisSessionController sessionState) {
        this.activity = activity;
        this.sessionState = sessionState;
        this.mapHelper = new LiveSharingController(activity);
        // The helper gets a fresh set and a concurrent map before anything uses it, and the
        // activity serves as its context.
        HistorySharingHelper selectionStore = new HistorySharingHelper();
        selectionStore.store = new HashSet<>();
        selectionStore.holder = new ConcurrentHashMap<>();
        selectionStore.context = activity;
        this.selectionStore = selectionStore;
        // Both the map helper and the sync client below get this exact instance, so a selection
        // change made through one is seen by the others.
        this.mapHelper.sharingState = selectionStore;
        this.syncClient = new ShareSyncClient(selectionStore, SharedRecordingRepository.getInstance(activity));
    }

    /**
     * A record matches only when userUuid equals deviceId and deviceName equals bleAddress. The
     * cached snapshot is scanned before the repository listing, and the first match wins. A null
     * argument never matches because equals(null) is false, so the result is null.
     */
    public final DeviceRecord findByKey(String deviceId, String bleAddress) {
        for (DeviceRecord deviceRecord : this.remoteTracks.values()) {
            if (deviceRecord.userUuid.equals(deviceId)
                    && deviceRecord.deviceName.equals(bleAddress)) {
                return deviceRecord;
            }
        }
        // This fallback asks the repository for its full listing on every miss, so a missing key
        // costs a full scan of both sources.
        for (DeviceRecord deviceRecord : SharedRecordingRepository.getInstance(this.activity).listDevices()) {
            if (deviceRecord.userUuid.equals(deviceId)
                    && deviceRecord.deviceName.equals(bleAddress)) {
                return deviceRecord;
            }
        }
        return null;
    }

    /**
     * A cache hit costs one map lookup. On a miss, the repository listing is scanned for a record
     * whose localId equals id. If neither source has it, the result is null.
     */
    public final DeviceRecord findTrackById(long id) {
        DeviceRecord fromCache = this.remoteTracks.get(id);
        if (fromCache != null) {
            return fromCache;
        }
        for (DeviceRecord deviceRecord : SharedRecordingRepository.getInstance(this.activity).listDevices()) {
            if (deviceRecord.localId == id) {
                return deviceRecord;
            }
        }
        return null;
    }

    /** The shared device with that local id (the analysis spinner shows it negated); see findTrackById. */
    public final DeviceRecord findByLocalId(long id) {
        return findTrackById(id);
    }

    /**
     * Applies a chosen shared record, or null to clear it. The live-sharing key is updated first.
     * The session selection is rewritten only when it actually changes. The track loader is
     * refreshed whenever a record is given.
     */
    public final void setActiveRecord(DeviceRecord device) {
        LiveSharingController liveSharingController = this.mapHelper;
        String str = null;
        String str2 = device != null ? device.userUuid : null;
        if (device != null) {
            str = device.deviceName;
        }
        // This is set before any check, so passing null clears the sharing key.
        liveSharingController.sharingKey = str2;
        // The background disk task is queued only when both the user id and the device name are
        // present.
        if (str2 != null && str != null) {
            AppExecutors.getInstance().diskIo.execute(new androidx.emoji2.text.l_2(
                    liveSharingController, str2, str, 21));
        }
        // The UI task runs only while the activity is in live mode and a key was set.
        if (liveSharingController.activity.liveMode && str2 != null) {
            liveSharingController.activity.runOnUiThread(
                    new ControllerTask(liveSharingController, 3));
        }
        if (device != null) {
            String str3 = device.userUuid;
            String str4 = device.deviceName;
            AnalysisSessionController analysisSessionController = this.sessionState;
            DeviceIdentity deviceIdentity = analysisSessionController.selection;
            // With no selection, the identity update is skipped after a warning, but the track
            // list below is still refreshed.
            if (deviceIdentity == null) {
                AppLogger.warn("AnalysisSessionController", "setRemoteDeviceInfo called with no selection");
            } else {
                // The identity is rebuilt only when it lacks details or its stored manufacturer or
                // model differs. Reapplying the same record therefore queues no second disk task.
                if (!deviceIdentity.hasDetails
                        || deviceIdentity.manufacturer == null
                        || !deviceIdentity.manufacturer.equals(str3)
                        || deviceIdentity.model == null
                        || !deviceIdentity.model.equals(str4)) {
                    long j = deviceIdentity.deviceId;
                    String str5 = deviceIdentity.advertisingName;
                    // The new identity keeps the old deviceId and advertisingName, sets
                    // hasDetails, and stores userUuid as manufacturer and deviceName as model.
                    analysisSessionController.selection = new DeviceIdentity(j, str5, true, str3, str4);
                    AppExecutors.getInstance().diskIo.execute(new androidx.emoji2.text.l_2(
                            analysisSessionController, str3, str4, 19));
                }
            }
            // This refresh runs whenever device is non-null, whether or not the selection changed.
            if (this.activity != null) {
                DeviceListController trackLoader = this.activity.trackLoader;
                if (trackLoader != null) {
                    trackLoader.refresh();
                }
            }
        }
    }

    /**
     * Builds a completely new map and publishes it with one assignment, so readers never see a
     * half-filled map. If two records share a localId, the one listed later replaces the earlier
     * one.
     */
    public final void reloadTracks() {
        SharedRecordingRepository sharedRecordingRepository =
                SharedRecordingRepository.getInstance(this.activity);
        HashMap hashMap = new HashMap<>();
        for (DeviceRecord deviceRecord : sharedRecordingRepository.listDevices()) {
            hashMap.put(deviceRecord.localId, deviceRecord);
        }
        this.remoteTracks = hashMap;
    }

}
