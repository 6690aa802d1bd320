/*
 * Packs one of four unrelated jobs into a single Runnable, chosen by `kind`, which each
 * constructor fixes. The eight generic fields hold that job's arguments under whatever slot the
 * constructor picked, and `run` casts them back to their real types before use. Job 0 resolves a
 * scanned BLE address to a device name and upserts the advertised data. Job 1 routes a live upload
 * according to the sharing settings. Job 2 swaps the share-link texts when a radio button changes,
 * and job 3 applies a device selection on the analysis screen to the map, tracks and live charts.
 */
package app.device;

import android.location.Location;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.analysis.ChartDataTask;
import app.analysis.DeviceIdentity;
import app.analysis.LiveModeController;
import app.analysis.MapHelper;
import app.concurrent.AppExecutors;
import app.core.DispatchHolder;
import app.core.ContentHelper;
import app.core.SettingsStore;
import app.log.AppLogger;
import app.notify.Notifier;
import pool.ByteBufferPool;
import app.sharing.DeviceRecord;
import app.task.ResultForwarder;
import app.chat.GroupShareUploader;
import app.util.AppUtil;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch in `run`: 0 to 3 match the four constructors in order, and any other
     * value makes `run` do nothing because the switch has no default.
     */
    public final int kind;
    public final Object target;
    /**
     * The meaning of each of these slots depends on `kind`. For example, `address` holds a String
     * for kinds 0, 1 and 2 but a DeviceIdentity for kind 3, so a slot must only be read through
     * the cast used in the matching case.
     */
    public final Object address;
    public final Object advData;
    public final Object completeData;
    public final Serializable extraData;
    public final Object payload;
    public final Object extraValue;

    /**
     * Kind 0: the manufacturer data bytes go into `payload` and the `cen` string into
     * `extraValue`.
     */
    public ActionTask(ByteBufferPool recordingActivity, String address, String advName, String complete, String manufOem, byte[] manufacturerData, String cen) {
        this.kind = 0;
        this.target = recordingActivity;
        this.address = address;
        this.advData = advName;
        this.completeData = complete;
        this.extraData = manufOem;
        this.payload = manufacturerData;
        this.extraValue = cen;
    }
    /**
     * Kind 1: slot order does not follow parameter order; the device list lands in `extraValue`
     * and the winning device in `payload`.
     */
    public ActionTask(RecordingService service, ArrayList devices, DeviceInfo2 winner, String device, String activityId, String sessionId, String type) {
        this.kind = 1;
        this.target = service;
        this.extraValue = devices;
        this.payload = winner;
        this.address = device;
        this.advData = activityId;
        this.completeData = sessionId;
        this.extraData = type;
    }
    /**
     * Kind 2: the EditText goes into `advData` and the user string into `address`, the reverse of
     * the parameter order.
     */
    public ActionTask(RadioButton activityRow2, EditText url, String user, LinkedHashMap locationRow, String[] pass, TextView row3, TextView radioPublic) {
        this.kind = 2;
        this.target = activityRow2;
        this.advData = url;
        this.address = user;
        this.completeData = locationRow;
        this.extraData = pass;
        this.extraValue = row3;
        this.payload = radioPublic;
    }
    /**
     * Kind 3: both coordinates are boxed Doubles so that null can mean that no explicit center was
     * given.
     */
    public ActionTask(AnalysisActivity activity, DeviceIdentity winnerDevice, DeviceRecord winnerStart, Location winnerCenter, Double lat, Double lng, DeviceInfo2 winnerOverlay) {
        this.kind = 3;
        this.target = activity;
        this.address = winnerDevice;
        this.advData = winnerStart;
        this.completeData = winnerCenter;
        this.extraData = lat;
        this.extraValue = lng;
        this.payload = winnerOverlay;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0:
                ByteBufferPool recordingActivity = (ByteBufferPool) this.target;
                String address = (String) this.address;
                String advName = (String) this.advData;
                String completeName = (String) this.completeData;
                String manufacturerOem = (String) this.extraData;
                byte[] scanMsd = (byte[]) this.payload;
                String cen  = (String) this.extraValue;
                // The pool's `owner` must be a RecordingActivity, or this cast throws.
                RecordingActivity activity = (RecordingActivity) recordingActivity.owner;
                String deviceName = null;
                // Try to match by BLE address in the in-memory cache first.
                for (DeviceEntry entry : activity.deviceEntries.values()) {
                    if (entry.address.equals(address)) {
                        deviceName = entry.name;
                        break;
                    }
                }
                // A cache miss falls back to the stored devices, matched on their BLE address.
                if (deviceName == null) {
                    // Fallback: look up by BLE address among the stored devices
                    for (DeviceInfo2 prev : activity.repository.getAllDevices()) {
                        if (address.equals(prev.bleAddress)) {
                            deviceName = prev.name;
                            break;
                        }
                    }
                    // If neither source knows the address, `break` leaves the switch, so nothing
                    // is upserted for an unknown device.
                    if (deviceName == null) {
                        AppLogger.warn("RecordingActivity", "Device info: unknown address " + address);
                        break;
                    }
                    // The UI task is posted only on the fallback path, that is, when the name came
                    // from the repository and not from the in-memory cache.
                    activity.runOnUiThread(new androidx.emoji2.text.l_2(recordingActivity, address, deviceName, 9));
                }
                // The resolved device name is stored, not `advName`; the advertised and complete
                // names are passed alongside as separate columns.
                long id = activity.repository.upsertDevice(deviceName, address,
                        advName, completeName,
                        manufacturerOem,
                        cen,
                        scanMsd);
                AppLogger.debug("RecordingActivity", "Device info: updated device " +
                        "adv='" + deviceName + "' complete='" + (cen != null ? cen : "")
                        + "' -> id=" + id);
                break;
            case 1:
                RecordingService service = (RecordingService) this.target;
                ArrayList devices = (ArrayList) this.extraValue;
                DeviceInfo2 winner = (DeviceInfo2) this.payload;
                String device = (String) this.address;
                String activityId = (String) this.advData;
                String sessionId = (String) this.completeData;
                String type = (String) this.extraData;
                ContentHelper router = service.beaconSender;
                // A single Notifier is built whichever branch runs, so every outcome, including
                // the disabled case, reports through it.
                Notifier callback = new Notifier(service, 4, type);
                SettingsStore settings = (SettingsStore) router.extra;
                // Three routes. Sharing off completes at once with a null result and a message.
                // User-only sharing goes to the secondary uploader, with the callback wrapped in a
                // ResultForwarder and without the activity and session ids. Otherwise the group
                // uploader gets all arguments.
                if (!settings.isSharingEnabled()) {
                    AppLogger.debug("PublicShareRouter", "uploadLive skipped: sharing disabled");
                    callback.complete(null, "Sharing disabled");
                } else if (settings.isSharingUserOnly()) {
                    ((DispatchHolder) router.secondary).uploadLive(devices, winner, device, true, new ResultForwarder(11, callback));
                } else {
                    ((GroupShareUploader) router.primary).uploadLive(devices, winner, device, activityId, sessionId, true, callback);
                }
                break;
            case 2:
                RadioButton activityRow2 = (RadioButton) this.target;
                EditText url = (EditText) this.advData;
                String user = (String) this.address;
                LinkedHashMap locationRow = (LinkedHashMap) this.completeData;
                String[] pass = (String[]) this.extraData;
                TextView row3 = (TextView) this.extraValue;
                TextView radioPublic = (TextView) this.payload;
                // One checked state drives all three views below, so the link and both texts
                // always change together.
                boolean personal = activityRow2.isChecked();
                // Personal shows the user string directly. Otherwise the map is looked up by
                // `pass[0]`, so `pass` must have at least one element, and a missing key shows an
                // empty field.
                url.setText(personal
                        ? user
                        : (CharSequence) locationRow.getOrDefault(pass[0], ""));
                row3.setText(personal
                        ? "Anyone with the link can watch your live position. A personal link shows only your own shares, not those of other group members."
                        : "Anyone with the link can watch your live position. The same link also opens the group's public shares, so other members' public live positions are reachable from it.");
                radioPublic.setText(personal
                        ? "This link points to your personal channel."
                        : "This link points to the group public channel.");
                break;
            case 3:
                AnalysisActivity activity2 = (AnalysisActivity) this.target;
                DeviceIdentity deviceId = (DeviceIdentity) this.address;
                DeviceRecord deviceRecord = (DeviceRecord) this.advData;
                Location location = (Location) this.completeData;
                Double lat = (Double) this.extraData;
                Double lng = (Double) this.extraValue;
                DeviceInfo2 autoFocus = (DeviceInfo2) this.payload;
                // View and map work is skipped entirely once the activity is finishing or
                // destroyed.
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    // With details, location following is switched on and the map's own tracking
                    // off. The listener is notified only when `locationWanted` actually changes.
                    // The live mode follows the device and the record becomes the active share.
                    if (((DeviceIdentity) deviceId).hasDetails) {
                        DispatchHolder mc = activity2.mapController;
                        if (!((MapHelper) mc.delegate).locationWanted) {
                            ((MapHelper) mc.delegate).locationWanted = true;
                            ((MapHelper) mc.delegate).notifyFollowListener();
                        }
                        ((MapHelper) activity2.mapController.delegate).applyLocationTracking(false);
                        ((MapHelper) activity2.mapController.delegate).setLocationTracking(false);
                        if (activity2.liveMode) ((MapHelper) activity2.mapController.delegate).setFollowing(true);
                        activity2.sharingController.setActiveRecord(deviceRecord);
                    } else {
                        // Without details, the mirror path clears `locationWanted` (again
                        // notifying only on change), drops the active record, and in live mode
                        // returns to the map's own location tracking.
                        DispatchHolder mc = activity2.mapController;
                        if (((MapHelper) mc.delegate).locationWanted) {
                            ((MapHelper) mc.delegate).locationWanted = false;
                            ((MapHelper) mc.delegate).notifyFollowListener();
                        }
                        ((MapHelper) activity2.mapController.delegate).applyLocationTracking(false);
                        activity2.sharingController.setActiveRecord(null);
                        if (activity2.liveMode) ((MapHelper) activity2.mapController.delegate).setLocationTracking(true);
                    }
                    // Switch the track controller to the selected device
                    activity2.trackController.setSelection(deviceId);
                    // In live mode also reset the live views for the new device
                    if (activity2.liveMode) {
                        LiveModeController lc = activity2.liveModeController;
                        // The live views are reset only while the controller is in recording mode;
                        // otherwise only the track selection above changes.
                        if (lc.recordingMode) {
                            lc.samples = null;
                            lc.chartSamples = null;
                            lc.displayController.resetMap();
                            // Clears the chart with an empty zero-length range. The zone array
                            // keeps 0 as its first element and takes elements 1 and 2 from the
                            // heart-zone computation for the current settings and history offset.
                            lc.chartController.updateChart(null, 0L, 0L, new int[]{0, AppUtil.computeHeartZones(lc.settings, lc.historyOffset)[1], AppUtil.computeHeartZones(lc.settings, lc.historyOffset)[2]});
                            lc.chartController.bindTrimpSummary(null);
                            lc.resetLiveViews();
                            if (lc.overlayController != null) lc.overlayController.reset();
                            // Clears the last update time and restores the interval sink to the
                            // throttle's tick interval, so updates for the new device start from a
                            // fresh state.
                            lc.lastUpdate = 0;
                            if (lc.intervalSink != null) lc.intervalSink.setIntervalMillis(lc.updateThrottle.tickIntervalMs);
                            // Re-scope the session to the newly selected device.
                            DeviceInfo2 newDevice = lc.sessionSource.currentDevice();
                            // The session is reset to the new device before the background
                            // ChartDataTask is queued, so the loader starts against the re-scoped
                            // session.
                            lc.resetForSession(newDevice);
                            AppExecutors.get().background.execute(
                                    new ChartDataTask(lc, newDevice, 0));
                        }
                    }
                    // The remote track update needs all three: details, a record and a location.
                    if (deviceId.hasDetails && deviceRecord != null && location != null)
                        activity2.trackLoader.updateRemote(deviceRecord.userUuid, deviceRecord.deviceName, deviceRecord.getDisplayName(), location.getLatitude(), location.getLongitude());
                    // An explicit center wins only when both coordinates are non-null; otherwise
                    // the map positions itself on `autoFocus` using `location`, which may be null
                    // here.
                    if (lat != null && lng != null) activity2.mapController.updateCenter(lat, lng);
                    else activity2.mapController.positionOnDevice(autoFocus, location);
                    activity2.refreshTabAndDateButton();
                }
        }
    }
}
