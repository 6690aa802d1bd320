/*
 * Bundles many unrelated actions into one Runnable: each instance holds a kind number and up to
 * four objects, and run() switches on kind, casts the objects to the types that branch expects and
 * does that branch's work. The branches cover an exclusive trends job run under a lock, BLE
 * descriptor retries and reconnects, per-group status uploads, WorkManager rescheduling,
 * analysis-screen device selection and map overlays, chat attachment dialogs, chat joining, and
 * MP4 conversion. Several branches hand work on by posting another task, for example kind 13 posts
 * a kind-14 task for videos to the caller's handler. Any kind without its own case runs the
 * default branch, which attaches a converted file.
 */
package app.trends;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.media3.effect.DefaultVideoFrameProcessor;
import androidx.work.impl.WorkDatabase;

import app.analysis.AnalysisSessionController;
import app.analysis.BackgroundTask;
import app.analysis.DeviceIdentity;
import app.analysis.DeviceListController;
import app.analysis.DialogClickListener;
import app.analysis.HeartRateSample;
import app.analysis.LiveModeController;
import app.analysis.MapHelper;
import app.camera.UiUpdateTask;
import app.chat.MessageAdapter;
import app.chat.ChatListTask;
import app.chat.ChatMessage;
import app.chat.ItemCallbackTask;
import app.chat.ProgressListener;
import app.chat.ProgressMessageTask;
import app.chat.ZoneSegments;
import app.chat.VideoConvertListener;
import app.chat.VideoProgressPoller;
import app.core.ContentHelper;
import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.crypto.SignedEnvelope;
import app.device.BleHeartRateManager;
import app.device.DescriptorWrite;
import app.device.DeviceInfo2;
import app.device.DialogActionListener;
import app.device.HeartRateExporter;
import app.device.SampleWriter;
import app.concurrent.AppExecutors;
import app.health.GroupStore;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.GroupTransfer;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.log.AppLogger;
import app.ui.ChartView;
import app.healthconnect.AppUtils;
import app.share.ShareJsonBuilder;
import app.sharing.DeviceLocation;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import app.util.StringJoiner;
import app.theme.ThemeColors;
import app.training2.TrainingUtils;
import app.util.DateUtils2;
import media.store.FileNames;
import media.store.MediaEntry;
import media.store.TrackStatus;

import app.task.a1_2;
import app.task.u0_2;

import java.io.File;
import java.net.URLEncoder;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import k6.d0_2;
import k6.h1_2;
import k6.n0_2;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.ChatListActivity;

import s3.i1_2;
import s3.x0_2;
import s3.y0_2;

import w1.f0_2;
import w1.i0;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 14 have their own cases and every other value falls
     * to the default branch.
     */
    public final int kind;
    /**
     * Main object of the action, such as the coordinator, manager, activity or context, cast to
     * whatever type the chosen branch needs.
     */
    public final Object target;
    /**
     * first, second and third are per-kind arguments whose types depend on kind, so the
     * constructor used must put each object in the slot the matching case reads.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Stores the objects in declaration order: o0 becomes target, then first, second and third.
     */
    public ActionTask(Object o0, Object o1, Object o2, Object o3, int kind) {
        this.kind = kind;
        this.target = o0;
        this.first = o1;
        this.second = o2;
        this.third = o3;
    }

    /**
     * Fixes kind 10 and stores segments in first, the overlay key in second and the list in third;
     * deviceInfo2 is not stored.
     */
    public ActionTask(ChartView overlayLoader, String key, ZoneSegments segments, DeviceInfo2 deviceInfo2, List list) {
        this.kind = 10;
        this.target = overlayLoader;
        this.second = key;
        this.first = segments;
        this.third = list;
    }

    @Override
    public final void run() {
        // Every branch runs inside this try, so any Throwable is passed to rethrow and leaves
        // run() unchanged, including checked exceptions.
        try {
            switch (this.kind) {
                case 0:
                    TrendsJobCoordinator trendsJobCoordinator = (TrendsJobCoordinator) this.target;
                    Callable callable = (Callable) this.first;
                    String jobName = (String) this.second;
                    Consumer consumer = (Consumer) this.third;
                    boolean succeeded = false;
                    // The coordinator's lock stays held for the whole job, so a second kind-0 task
                    // on the same coordinator blocks here until the first one finishes.
                    trendsJobCoordinator.lock.lock();
                    try {
                        // Waits up to 3,600,000 ms (one hour) for the callable. Only a result
                        // equal to Boolean.TRUE counts as success; false, null or a thrown
                        // exception all leave succeeded false.
                        Boolean bool = (Boolean) AppExecutors.getInstance().submitAndWait(callable, 3600000L, false);
                        if (Boolean.TRUE.equals(bool)) {
                            succeeded = true;
                        }
                    } catch (Exception e) {
                        // A failed job is logged with its name and does not stop the cleanup
                        // below.
                        AppLogger.error("TrendsJobCoordinator", "Exclusive job failed: " + jobName, e);
                    } finally {
                        // The finally block runs whether the job succeeded or not: it unlocks
                        // first, then clears workingLabel under the coordinator's monitor, then
                        // publishes the new state.
                        trendsJobCoordinator.lock.unlock();
                        synchronized (trendsJobCoordinator) {
                            trendsJobCoordinator.workingLabel = null;
                        }
                        trendsJobCoordinator.publishState();
                    }
                    // The consumer gets the outcome on mainHandler only after the working state
                    // has been cleared and published.
                    trendsJobCoordinator.mainHandler.post(new UiUpdateTask(consumer, succeeded, 4));
                    return;
                case 1:
                    BleHeartRateManager bleHeartRateManager = (BleHeartRateManager) this.target;
                    String address = (String) this.second;
                    // The address's entry is removed from reconnectRunnables before reconnect is
                    // called with this GATT handle.
                    bleHeartRateManager.reconnectRunnables.remove(address);
                    // The reason is the label from third plus a fixed suffix, e.g. "descriptor
                    // write X" becomes "descriptor write X got no response within 30 s".
                    bleHeartRateManager.reconnect((BluetoothGatt) this.first, address, ((String) this.third) + " got no response within 30 s");
                    return;
                case 2:
                    BleHeartRateManager bleHeartRateManager2 = (BleHeartRateManager) this.target;
                    BluetoothGatt bluetoothGatt = (BluetoothGatt) this.first;
                    String address2 = (String) this.second;
                    DescriptorWrite descriptorWrite = (DescriptorWrite) this.third;
                    ConcurrentHashMap concurrentHashMap = bleHeartRateManager2.inFlightWrites;
                    // The retry runs only while this GATT handle is still one of the values in
                    // gattByAddress; a handle that has been dropped is ignored and nothing is
                    // queued.
                    if (bleHeartRateManager2.gattByAddress.containsValue(bluetoothGatt)) {
                        // The write is recorded in inFlightWrites under the address before it
                        // starts and is removed again if the write does not start.
                        concurrentHashMap.put(address2, descriptorWrite);
                        int writeStatus = BleHeartRateManager.writeDescriptorSafely(bluetoothGatt, descriptorWrite);
                        // Status 0 means the retry was accepted, so a timeout is armed with the
                        // descriptor's name as its label. Any other status drops this descriptor
                        // and moves on to the next queued write for the address.
                        if (writeStatus == 0) {
                            bleHeartRateManager2.log(address2, "writeDescriptor retry accepted");
                            bleHeartRateManager2.scheduleTimeout(bluetoothGatt, address2, "descriptor write " + descriptorWrite.name);
                        } else {
                            concurrentHashMap.remove(address2);
                            bleHeartRateManager2.log(address2, "writeDescriptor not started twice (status " + writeStatus + "), dropping descriptor");
                            bleHeartRateManager2.processWriteQueue(bluetoothGatt, address2);
                        }
                    }
                    return;
                case 3:
                    HeartRateExporter heartRateExporter = (HeartRateExporter) this.target;
                    ArrayList arrayList = (ArrayList) this.first;
                    ArrayList arrayList2 = (ArrayList) this.third;
                    String label = (String) this.second;
                    Context context = heartRateExporter.context;
                    // The user name serves as trackId in every status built below, and the sharing
                    // interval in seconds goes into each status's count.
                    String trackId = HealthSharingHelper.getUserName(context);
                    int sharingIntervalSec = heartRateExporter.settings.getSharingInterval();
                    // Builds and sends one payload list per active group; the group's mode decides
                    // between "track" statuses, which carry the training configs, and plain
                    // "location" statuses.
                    Iterator it = heartRateExporter.loadActiveGroups().iterator();
                    while (it.hasNext()) {
                        EntryKey key = (EntryKey) it.next();
                        boolean fullTrack = key.mode == ChatTarget.FULL;
                        ArrayList arrayList3 = new ArrayList();
                        Iterator it2 = arrayList.iterator();
                        while (it2.hasNext()) {
                            DeviceInfo2 deviceInfo2 = (DeviceInfo2) it2.next();
                            long deviceId = deviceInfo2.deviceId;
                            // Devices with a negative id are skipped, except for id -999. For
                            // example, ids 7 and -999 are exported and -3 is not.
                            if (deviceId < 0 && deviceId != -999L) {
                                continue;
                            }
                            // Latest sample of this device with a usable position
                            HeartRateSample heartRateSample = null;
                            // Walks the samples from the end toward the start and keeps the first
                            // match. A fix whose coordinates are NaN or infinite, or exactly (0,
                            // 0), is passed over; (0.0, 12.5) is accepted.
                            int size = arrayList2.size() - 1;
                            while (size >= 0) {
                                HeartRateSample candidate = (HeartRateSample) arrayList2.get(size);
                                double latitude = candidate.latitude;
                                double longitude = candidate.longitude;
                                if (candidate.deviceId == deviceInfo2.deviceId
                                        && Double.isFinite(latitude) && Double.isFinite(longitude)
                                        && (latitude != 0.0d || longitude != 0.0d)) {
                                    heartRateSample = candidate;
                                    break;
                                }
                                size--;
                            }
                            TrackStatus trackStatus = new TrackStatus();
                            trackStatus.kind = fullTrack ? "track" : "location";
                            trackStatus.dirty = false;
                            trackStatus.trackId = trackId;
                            trackStatus.title = deviceInfo2.getDisplayName();
                            String manufacturer = deviceInfo2.manufacturer;
                            // A missing manufacturer becomes an empty sourceId, and a missing
                            // model falls back to the display name, so neither field is ever null.
                            if (manufacturer == null) {
                                manufacturer = "";
                            }
                            trackStatus.sourceId = manufacturer;
                            String model = deviceInfo2.model;
                            if (model == null) {
                                model = deviceInfo2.getDisplayName();
                            }
                            trackStatus.type = model;
                            // Each status is stamped with the current time and a zero duration,
                            // whether or not a position was found.
                            trackStatus.startTime = System.currentTimeMillis();
                            trackStatus.duration = 0L;
                            trackStatus.count = sharingIntervalSec;
                            // Only statuses for full-track groups carry the TRIMP profile,
                            // polarized targets, ascent config and distance config.
                            if (fullTrack) {
                                ShareJsonBuilder shareJsonBuilder = heartRateExporter.crypto;
                                trackStatus.trimpProfile = shareJsonBuilder.buildTrimpProfile();
                                trackStatus.polarizedTargets = shareJsonBuilder.buildPolarizedTargets();
                                trackStatus.ascentConfig = shareJsonBuilder.buildAscentConfig();
                                trackStatus.distanceConfig = shareJsonBuilder.buildDistanceConfig();
                            }
                            // When no usable sample was found, the position fields keep
                            // TrackStatus's initial values. When one was found, a NaN altitude is
                            // sent as 0.0.
                            if (heartRateSample != null) {
                                double altitude = heartRateSample.altitude;
                                trackStatus.latitude = heartRateSample.latitude;
                                trackStatus.longitude = heartRateSample.longitude;
                                if (Double.isNaN(altitude)) {
                                    altitude = 0.0d;
                                }
                                trackStatus.altitude = altitude;
                                trackStatus.accuracy = heartRateSample.accuracy;
                                trackStatus.speed = heartRateSample.speed;
                            }
                            // Each entry pairs the device with its encoded payload; the fallback
                            // upload below reads them back as pair[0] and pair[1].
                            arrayList3.add(new Object[]{deviceInfo2, TrainingUtils.encodeChannelPayload(trackStatus)});
                        }
                        // Delivery through a session comes first. Only when sendViaSession returns
                        // null does this group fall back to one signed upload per device.
                        if (ThemeColors.sendViaSession(context, key, new SampleWriter(heartRateExporter, arrayList3, fullTrack, label, arrayList2)) == null) {
                            ServerConfig serverConfig = ThemeColors.findServer(context, key);
                            // With no matching server config, or when GroupTransfer.open returns
                            // null, this group gets no fallback upload at all.
                            GroupTransfer groupTransfer = serverConfig == null ? null : GroupTransfer.open(context, key, serverConfig);
                            if (groupTransfer != null) {
                                Iterator it3 = arrayList3.iterator();
                                while (it3.hasNext()) {
                                    Object[] pair = (Object[]) it3.next();
                                    // Each device gets its own status file, named from a hash of
                                    // its display name and placed under the group's directory as
                                    // dirPath + "/" + file name.
                                    String deviceHash = groupTransfer.deviceHash(((DeviceInfo2) pair[0]).getDisplayName());
                                    String remotePath = StringJoiner.join(groupTransfer.dirPath, "/", FileNames.statusFileName(deviceHash));
                                    // The envelope is signed over the payload with the group key,
                                    // the device key and the current time in milliseconds.
                                    byte[] envelope = SignedEnvelope.sign(groupTransfer.groupKey.groupKey, groupTransfer.deviceKey, System.currentTimeMillis(), (byte[]) pair[1]);
                                    try {
                                        // The remote path is URL-encoded as UTF-8 into the p
                                        // parameter of put.php under the server's base URL. The
                                        // upload is tagged "terminal_<groupHash>_<deviceHash>".
                                        String uploadUrl = DateUtils2.baseUrl(serverConfig.url) + "put.php?p=" + URLEncoder.encode(remotePath, "UTF-8");
                                        new ContentHelper(context).enqueueBinaryUpload(uploadUrl, serverConfig.key, "terminal_" + groupTransfer.groupHash + "_" + deviceHash, envelope);
                                    } catch (Exception e) {
                                        // A failure for one device is logged as a warning, and the
                                        // loop goes on with the remaining devices.
                                        AppLogger.warn("SharingUploader", "queue terminal status failed: " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    return;
                case 4:
                    List list = (List) this.target;
                    androidx.work.impl.model.WorkGenerationalId workId = (androidx.work.impl.model.WorkGenerationalId) this.first;
                    androidx.work.Configuration configuration = (androidx.work.Configuration) this.second;
                    WorkDatabase workDatabase = (WorkDatabase) this.third;
                    // Cancels the work spec id on every scheduler in the list first, then asks
                    // WorkManager to schedule pending work from the database across the same
                    // schedulers.
                    Iterator it4 = list.iterator();
                    while (it4.hasNext()) {
                        ((androidx.work.impl.Scheduler) it4.next()).cancel(workId.getWorkSpecId());
                    }
                    androidx.work.impl.Schedulers.schedule(configuration, workDatabase, list);
                    return;
                case 5:
                    RadioButton radioButton = (RadioButton) this.target;
                    LinearLayout linearLayout = (LinearLayout) this.first;
                    LinearLayout linearLayout2 = (LinearLayout) this.second;
                    TextView textView = (TextView) this.third;
                    int initialMode = AnalysisActivity.initialMode;
                    // Uses the Android View constants GONE (8) and VISIBLE (0). Checking the
                    // button hides both layouts and shows the text; unchecking does the opposite.
                    boolean checked = radioButton.isChecked();
                    linearLayout.setVisibility(checked ? 8 : 0);
                    linearLayout2.setVisibility(checked ? 8 : 0);
                    textView.setVisibility(checked ? 0 : 8);
                    return;
                case 6:
                    AnalysisActivity analysisActivity = (AnalysisActivity) this.target;
                    DeviceInfo2 selectedDevice = (DeviceInfo2) this.first;
                    Double firstValue = (Double) this.second;
                    Double secondValue = (Double) this.third;
                    int initialMode2 = AnalysisActivity.initialMode;
                    DeviceIdentity deviceIdentity;
                    DeviceRecord sharedRecord;
                    // A placeholder device stands for a shared track. Its local id is the negated
                    // deviceId, so deviceId -42 is looked up as track 42.
                    if (selectedDevice.isPlaceholderId()) {
                        sharedRecord = analysisActivity.sharingController.findTrackById(-selectedDevice.deviceId);
                        // Without a shared entry, the branch logs a warning and returns before
                        // posting anything, so the UI is not updated for this selection.
                        if (sharedRecord == null) {
                            AppLogger.warn("AnalysisActivity", "onDeviceSelected: no shared entry for localId=" + (-selectedDevice.deviceId));
                            return;
                        }
                        deviceIdentity = new DeviceIdentity(selectedDevice.deviceId, selectedDevice.getDisplayName(), true, sharedRecord.userUuid, sharedRecord.deviceName);
                    } else {
                        deviceIdentity = new DeviceIdentity(selectedDevice.deviceId, selectedDevice.getDisplayName(), false, null, null);
                        sharedRecord = null;
                    }
                    // The shared location stays null unless one of the two lookups below finds a
                    // position.
                    Location sharedLocation = null;
                    if (sharedRecord != null) {
                        sharedLocation = analysisActivity.findSharedDeviceLocation(sharedRecord.userUuid, sharedRecord.deviceName);
                    } else {
                        AnalysisSessionController analysisSessionController = analysisActivity.trackController;
                        DeviceIdentity selection = analysisSessionController.selection;
                        // For a local device, the remote repository is searched only when the
                        // current selection has details and has the same device id. The first
                        // location whose manufacturer and model both match is used.
                        if (selection != null && selection.hasDetails && selection.deviceId == selectedDevice.deviceId) {
                            Iterator it5 = analysisSessionController.remoteRepository.getLatestDeviceLocations().iterator();
                            while (it5.hasNext()) {
                                DeviceLocation deviceLocation = (DeviceLocation) it5.next();
                                if (deviceLocation.manufacturer.equals(selection.manufacturer) && deviceLocation.model.equals(selection.model)) {
                                    // The remote coordinates are wrapped in a Location with
                                    // provider "sharing"; only latitude and longitude are set.
                                    Location location = new Location("sharing");
                                    location.setLatitude(deviceLocation.latitude);
                                    location.setLongitude(deviceLocation.longitude);
                                    sharedLocation = location;
                                    break;
                                }
                            }
                        }
                    }
                    // The identity, shared record, location, both Double values and the device are
                    // handed to the UI thread in one task.
                    analysisActivity.runOnUiThread(new app.device.ActionTask(analysisActivity, deviceIdentity, sharedRecord, sharedLocation, firstValue, secondValue, selectedDevice));
                    return;
                case 7:
                    AnalysisActivity analysisActivity2 = (AnalysisActivity) this.target;
                    DeviceRecord deviceRecord = (DeviceRecord) this.first;
                    Location location2 = (Location) this.second;
                    DeviceInfo2 deviceInfo23 = (DeviceInfo2) this.third;
                    int initialMode3 = AnalysisActivity.initialMode;
                    // The remote marker is updated only when both the shared record and its
                    // location exist. positionOnDevice is called in every case, even with a null
                    // location.
                    if (deviceRecord != null && location2 != null) {
                        analysisActivity2.trackLoader.updateRemote(deviceRecord.userUuid, deviceRecord.deviceName, deviceRecord.getDisplayName(), location2.getLatitude(), location2.getLongitude());
                    }
                    analysisActivity2.mapController.positionOnDevice(deviceInfo23, location2);
                    return;
                case 8:
                    SharedRecordingRepository sharedRecordingRepository = (SharedRecordingRepository) this.target;
                    MediaEntry mediaEntry = (MediaEntry) this.first;
                    String status = (String) this.second;
                    TrackStatus trackStatus2 = (TrackStatus) this.third;
                    // A status write that fails is logged as a warning and is not rethrown.
                    try {
                        sharedRecordingRepository.setStatus(mediaEntry, status);
                    } catch (Exception e) {
                        AppLogger.warn("HistorySharingHelper", "setStatus failed: " + e.getMessage());
                    }
                    return;
                case 9:
                    LiveModeController liveModeController = (LiveModeController) this.target;
                    DeviceIdentity deviceIdentity3 = (DeviceIdentity) this.first;
                    String deviceLabel = (String) this.second;
                    HeartRateSample heartRateSample2 = (HeartRateSample) this.third;
                    DeviceListController deviceListController = liveModeController.analysisActivity.trackLoader;
                    // The remote entry is updated with the sample's coordinates only when the
                    // activity's trackLoader exists; otherwise nothing happens.
                    if (deviceListController != null) {
                        deviceListController.updateRemote(deviceIdentity3.manufacturer, deviceIdentity3.model, deviceLabel, heartRateSample2.latitude, heartRateSample2.longitude);
                    }
                    return;
                case 10:
                    ChartView overlayLoader = (ChartView) this.target;
                    String overlayKey = (String) this.second;
                    ZoneSegments segments = (ZoneSegments) this.first;
                    List list2 = (List) this.third;
                    // The map helper is reached through the loader's DispatchHolder. The segments
                    // are merged before drawing, and the old layer under the same key is removed
                    // in both modes, so redrawing a key replaces it instead of adding to it.
                    MapHelper mapHelper = (MapHelper) ((DispatchHolder) overlayLoader.target).delegate;
                    ZoneSegments simplified = MapHelper.mergeSegmentSet(segments);
                    if (mapHelper.offlineMode) {
                        mapHelper.removeLayer(overlayKey);
                        // The offline base paint is a white (-1 as ARGB) stroke 20 px wide. It is
                        // passed along with each colored line style, one per zone.
                        org.mapsforge.core.graphics.Paint basePaint = org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE.createPaint();
                        basePaint.setStyle(org.mapsforge.core.graphics.Style.STROKE);
                        basePaint.setColor(-1);
                        basePaint.setStrokeWidth(20.0f);
                        org.mapsforge.core.graphics.Paint grayPaint = MapHelper.createLineStyle(Color.parseColor("#909090"));
                        org.mapsforge.core.graphics.Paint greenPaint = MapHelper.createLineStyle(Color.parseColor("#4CAF50"));
                        org.mapsforge.core.graphics.Paint amberPaint = MapHelper.createLineStyle(Color.parseColor("#FFC107"));
                        org.mapsforge.core.graphics.Paint redPaint = MapHelper.createLineStyle(Color.parseColor("#FF5252"));
                        ArrayList arrayList4 = new ArrayList();
                        // The zone lists are drawn in a fixed order: sub in gray, low in green,
                        // moderate in amber, high in red. The layers created for all four are
                        // collected into one list.
                        mapHelper.addTrackLayers((ArrayList) simplified.subSegments, basePaint, grayPaint, arrayList4);
                        mapHelper.addTrackLayers((ArrayList) simplified.lowSegments, basePaint, greenPaint, arrayList4);
                        mapHelper.addTrackLayers((ArrayList) simplified.moderateSegments, basePaint, amberPaint, arrayList4);
                        mapHelper.addTrackLayers((ArrayList) simplified.highSegments, basePaint, redPaint, arrayList4);
                        // The collected layers are stored under the overlay key, so a later
                        // removeLayer call with that key can find them.
                        mapHelper.offlineLayers.put(overlayKey, arrayList4);
                    } else {
                        mapHelper.removeLayer(overlayKey);
                        // Without a MapLibre map, the old layer is still removed but nothing new
                        // is drawn. The key is still marked as loaded below.
                        if (mapHelper.mapLibreMap != null) {
                            ArrayList arrayList5 = new ArrayList();
                            int grayColor = Color.parseColor("#909090");
                            int greenColor = Color.parseColor("#4CAF50");
                            int amberColor = Color.parseColor("#FFC107");
                            int redColor = Color.parseColor("#FF5252");
                            mapHelper.addPolylines((ArrayList) simplified.subSegments, grayColor, arrayList5);
                            mapHelper.addPolylines((ArrayList) simplified.lowSegments, greenColor, arrayList5);
                            mapHelper.addPolylines((ArrayList) simplified.moderateSegments, amberColor, arrayList5);
                            mapHelper.addPolylines((ArrayList) simplified.highSegments, redColor, arrayList5);
                            // The polylines for all four zones are stored under the overlay key,
                            // in the same way as the offline layers.
                            mapHelper.polylines.put(overlayKey, arrayList5);
                        }
                    }
                    ConcurrentHashMap loadState = (ConcurrentHashMap) overlayLoader.extra;
                    list2.size();
                    // The key is marked TRUE in the loader's ConcurrentHashMap once drawing is
                    // done, whichever map mode was used.
                    loadState.put(overlayKey, Boolean.TRUE);
                    return;
                case 11:
                    ChatActivity chatActivity = (ChatActivity) this.target;
                    String rejectReason = (String) this.second;
                    ChatMessage chatMessage = (ChatMessage) this.first;
                    Bitmap bitmap = (Bitmap) this.third;
                    int chatRequestCode = ChatActivity.requestCode;
                    // A non-null reject reason shows a "Cannot send this" dialog with that reason
                    // and an OK button, then deletes the media files prepared for the message.
                    if (rejectReason != null) {
                        b3.e_2 errorBuilder = new b3.e_2(chatActivity);
                        g.b_2 errorParams = (g.b_2) errorBuilder.d;
                        errorParams.d = "Cannot send this";
                        errorParams.f = rejectReason;
                        errorBuilder.q("OK", null);
                        errorBuilder.s();
                        AppUtils.deleteMediaFiles(chatActivity, chatMessage);
                    } else {
                        androidx.emoji2.text.n_2 viewFactory = new androidx.emoji2.text.n_2(chatActivity, '\0');
                        LinearLayout layout = viewFactory.f();
                        layout.setPadding(viewFactory.g(20), viewFactory.g(12), viewFactory.g(20), 0);
                        // The preview image is added only when a bitmap was supplied.
                        if (bitmap != null) {
                            ImageView imageView = new ImageView(chatActivity);
                            imageView.setAdjustViewBounds(true);
                            imageView.setMaxHeight(viewFactory.g(240));
                            imageView.setImageBitmap(bitmap);
                            layout.addView(imageView);
                        }
                        // The attachment text drops the " · tap to load" hint and adds the
                        // formatted size. For example, "Video · tap to load" becomes "Video · "
                        // followed by the size.
                        layout.addView(viewFactory.b(MessageAdapter.describeAttachment(chatMessage).replace(" \u00b7 tap to load", "") + " \u00b7 " + MessageAdapter.formatSize(chatMessage.size)));
                        TextView captionView = viewFactory.s(layout, "Add a caption", false);
                        // The caption field starts with whatever is typed in the chat's message
                        // input.
                        captionView.setText(chatActivity.messageInput.getText());
                        b3.e_2 sendBuilder = new b3.e_2(chatActivity);
                        g.b_2 sendParams = (g.b_2) sendBuilder.d;
                        sendParams.d = "Send";
                        sendParams.s = layout;
                        // Send hands the caption view and message to DialogActionListener; Cancel
                        // hands the message to DialogClickListener.
                        sendBuilder.q("Send", new DialogActionListener(chatActivity, captionView, chatMessage, 1));
                        sendBuilder.n("Cancel", new DialogClickListener(chatActivity, 5, chatMessage));
                        sendBuilder.s();
                    }
                    return;
                case 12:
                    ChatListActivity chatListActivity = (ChatListActivity) this.target;
                    String chatCode = (String) this.second;
                    SettingsStore linkParts = (SettingsStore) this.first;
                    ChatTarget chatTarget = (ChatTarget) this.third;
                    int listRequestCode = ChatListActivity.requestCode;
                    // A chat code that already matches a stored group skips joining and only posts
                    // a ChatListTask to the UI thread.
                    if (GroupStore.findGroup(chatListActivity, chatCode) != null) {
                        chatListActivity.runOnUiThread(new ChatListTask(chatListActivity, 1));
                    } else {
                        String joinResult;
                        // For a parsed link, the link's server is merged into the stored server
                        // list before joining. The join then uses only that server and the code
                        // stored in linkParts.holder.
                        if (linkParts != null) {
                            String linkServer = (String) linkParts.store;
                            ServerConfig linkConfig = new ServerConfig(linkServer, null, true);
                            ArrayList servers = PrefsProvider.loadServers(chatListActivity);
                            ServerConfig existing = null;
                            for (int index = 0; index < servers.size(); index++) {
                                // URLs are compared after normalizing. A match keeps the stored
                                // URL and key but is rebuilt with true as its third argument. If
                                // several entries match, each one is rewritten and the last one is
                                // used.
                                if (DateUtils2.normalizeUrl(((ServerConfig) servers.get(index)).url).equals(DateUtils2.normalizeUrl(linkConfig.url))) {
                                    ServerConfig stored = (ServerConfig) servers.get(index);
                                    existing = new ServerConfig(stored.url, stored.key, true);
                                    servers.set(index, existing);
                                }
                            }
                            // A server that is not yet stored is appended as the link config.
                            // Either way, the list is saved before the join is attempted.
                            if (existing == null) {
                                servers.add(linkConfig);
                            } else {
                                linkConfig = existing;
                            }
                            PrefsProvider.saveServers(chatListActivity, servers);
                            ArrayList singleServer = new ArrayList();
                            singleServer.add(linkConfig);
                            joinResult = PrefsProvider.joinChat(chatListActivity, (String) linkParts.holder, chatTarget, singleServer);
                        } else {
                            // Without link data, the join tries the code against every stored
                            // server.
                            joinResult = PrefsProvider.joinChat(chatListActivity, chatCode, chatTarget, PrefsProvider.loadServers(chatListActivity));
                        }
                        // The join result, whatever it is, goes to the UI thread in a
                        // BackgroundTask.
                        chatListActivity.runOnUiThread(new BackgroundTask(chatListActivity, 20, joinResult));
                    }
                    return;
                case 13:
                    Context context2 = (Context) this.target;
                    Uri uri = (Uri) this.first;
                    Handler callbackHandler = (Handler) this.second;
                    ProgressListener listener = (ProgressListener) this.third;
                    String type = context2.getContentResolver().getType(uri);
                    // The MIME type is lowercased with Locale.ROOT; an unknown type becomes
                    // application/octet-stream and is treated as a plain file.
                    String mimeType = type == null ? "application/octet-stream" : type.toLowerCase(Locale.ROOT);
                    String fileName = null;
                    if ("content".equals(uri.getScheme())) {
                        try {
                            String displayName = null;
                            // Only content URIs are asked for a display name. Slashes and
                            // backslashes become underscores, so "a/b\c.jpg" becomes "a_b_c.jpg".
                            try (Cursor cursor = context2.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                                    displayName = cursor.getString(0).replaceAll("[/\\\\]", "_");
                                }
                            }
                            fileName = displayName;
                        } catch (Exception e) {
                            // falls back to the last path segment
                        }
                    }
                    // The fallback order is display name, then the sanitized last path segment,
                    // then "file".
                    if (fileName == null) {
                        String lastPathSegment = uri.getLastPathSegment();
                        if (lastPathSegment != null && !lastPathSegment.isEmpty()) {
                            fileName = lastPathSegment.replaceAll("[/\\\\]", "_");
                        } else {
                            fileName = "file";
                        }
                    }
                    try {
                        // Images go through image preparation, except GIFs, which take the plain
                        // file path below.
                        if (mimeType.startsWith("image/") && !mimeType.equals("image/gif")) {
                            // The progress message is posted to callbackHandler before preparation
                            // starts, and the result is posted to the same handler afterward.
                            callbackHandler.post(new ProgressMessageTask(listener, 0));
                            ChatMessage imageMessage = HealthSharingHelper.prepareImage(context2, uri, fileName);
                            callbackHandler.post(new ItemCallbackTask(listener, imageMessage, 0));
                            return;
                        }
                        if (mimeType.startsWith("video/")) {
                            // A video is not prepared here. A kind-14 task is posted to
                            // callbackHandler, so the conversion starts on that handler's thread.
                            callbackHandler.post(new ActionTask(context2, uri, fileName, listener, 14));
                            return;
                        }
                        callbackHandler.post(new ProgressMessageTask(listener, 1));
                        ChatMessage fileMessage = HealthSharingHelper.prepareFile(context2, uri, fileName, mimeType);
                        callbackHandler.post(new ItemCallbackTask(listener, fileMessage, 1));
                        return;
                    } catch (Exception e) {
                        AppLogger.warn("MediaPrep", "prepare failed: " + e.getMessage());
                        callbackHandler.post(new ProgressMessageTask(listener, 2));
                        return;
                    }
                case 14:
                    Context context3 = (Context) this.target;
                    Uri uri2 = (Uri) this.first;
                    String baseName = (String) this.second;
                    ProgressListener listener2 = (ProgressListener) this.third;
                    // Progress is reported at 0 % before any work is done.
                    listener2.showProgress(0, "Converting video \u00b7 0 %");
                    // The extension is stripped only when the last dot comes after the first
                    // character. "clip.mov" becomes "clip.mp4", ".hidden" becomes ".hidden.mp4",
                    // an empty name becomes "file.mp4" and a null name becomes "file.mp4".
                    int dot = baseName == null ? -1 : baseName.lastIndexOf(46);
                    if (dot > 0) {
                        baseName = baseName.substring(0, dot);
                    } else if (baseName == null) {
                        baseName = "file";
                    }
                    ChatMessage attachment = HealthSharingHelper.createAttachment("video", "video/mp4", (baseName.isEmpty() ? "file" : baseName).concat(".mp4"));
                    // The flag sits in a one-element array so that the conversion listener and the
                    // progress poller share the same done state.
                    boolean[] done = {false};
                    int[] dimensions;
                    // If the metadata cannot be read, the size falls back to 0×0, which turns off
                    // scaling below.
                    try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                        retriever.setDataSource(context3, uri2);
                        int width = HealthSharingHelper.parseInt(retriever.extractMetadata(18));
                        int height = HealthSharingHelper.parseInt(retriever.extractMetadata(19));
                        int rotation = HealthSharingHelper.parseInt(retriever.extractMetadata(24));
                        // Rotated videos swap their displayed width and height
                        if (rotation != 90 && rotation != 270) {
                            dimensions = new int[]{width, height};
                        } else {
                            dimensions = new int[]{height, width};
                        }
                    } catch (Exception e) {
                        dimensions = new int[]{0, 0};
                    }
                    // The output path comes from the attachment, so the converted file is written
                    // where the message expects its media.
                    File outputFile = AppUtils.getMediaFile(context3, attachment);
                    d0_2 noItems = n0_2.d;
                    h1_2 noEntries = h1_2.k;
                    List emptyList = Collections.EMPTY_LIST;
                    h1_2 subtitleConfigs = h1_2.k;
                    w1.x_2 liveBuilder = new w1.x_2();
                    w1.a0_2 requestMetadata = w1.a0_2.a;
                    w1.u_2 clipBuilder = new w1.u_2();
                    // Only the first two minutes are converted
                    long clipEndUs = z1.v_2.t(120000L);
                    z1.b_2.f(clipEndUs == Long.MIN_VALUE || clipEndUs >= 0L);
                    clipBuilder.b = clipEndUs;
                    w1.u_2 clipping = new w1.v_2(clipBuilder).a();
                    int[] scaledSize = null;
                    w1.z_2 localConfig = uri2 != null ? new w1.z_2(uri2, null, null, emptyList, subtitleConfigs, -9223372036854775807L) : null;
                    w1.c0_2 mediaItem = new w1.c0_2("", new w1.w_2(clipping), localConfig, new w1.y_2(liveBuilder), f0_2.y, requestMetadata);
                    s3.x_2 effects = s3.x_2.c;
                    int srcWidth = dimensions[0];
                    int srcHeight = dimensions[1];
                    // Example: 1920×1080 has shorter side 1080 and scale 720/1080. Width 1920 ×
                    // 0.667 / 2 = 640, doubled to 1280; height is 720. Sources with a shorter side
                    // of 720 or less keep their size.
                    if (srcWidth > 0 && srcHeight > 0) {
                        int shorterSide = Math.min(srcWidth, srcHeight);
                        // Scale the shorter side down to 720 px, keeping both sides even
                        if (shorterSide > 720) {
                            scaledSize = new int[2];
                            float scale = 720.0f / shorterSide;
                            scaledSize[0] = Math.round(srcWidth * scale / 2.0f) * 2;
                            scaledSize[1] = Math.round(srcHeight * scale / 2.0f) * 2;
                        }
                    }
                    // A resize effect is added only when scaling was computed; otherwise the
                    // default effects are used.
                    if (scaledSize != null) {
                        List videoEffects = Collections.singletonList(u0_2.d(scaledSize[0], scaledSize[1]));
                        effects = new s3.x_2(emptyList, videoEffects);
                    }
                    Context applicationContext = context3.getApplicationContext();
                    d0_2 noItems2 = n0_2.d;
                    m7.b_2 codecHelper = new m7.b_2(12);
                    d2.v_2 frameProcessorFactory = new DefaultVideoFrameProcessor.Factory.Builder().build();
                    applicationContext.getApplicationContext();
                    l.o_2 muxerFactory = new l.o_2(22);
                    m7.a_2 muxerMimeTypes = (m7.a_2) muxerFactory.d;
                    // The conversion runs on the current thread's looper when it has one, and on
                    // the main looper otherwise.
                    Looper looper = Looper.myLooper();
                    if (looper == null) {
                        looper = Looper.getMainLooper();
                    }
                    z1.r_2 clock = z1.r_2.a;
                    s3.z_2 listenerFlags = new s3.z_2();
                    z1.m_2 listeners = new z1.m_2(looper, clock, listenerFlags);
                    String videoMime = i0.h("video/avc");
                    boolean isVideo = i0.g(videoMime);
                    z1.b_2.e("Not a video MIME type: " + videoMime, isVideo);
                    String audioMime = i0.h("audio/mp4a-latm");
                    boolean isAudio = i0.e(audioMime);
                    z1.b_2.e("Not an audio MIME type: " + audioMime, isAudio);
                    s3.s_2 encoderBuilder = new s3.s_2(context3, 0);
                    encoderBuilder.g = new i1_2(1500000, -1, -1, false);
                    s3.s_2 encoderFactory = new s3.s_2(encoderBuilder);
                    // The listener receives the shared done flag together with the attachment,
                    // output file and progress listener, so the conversion's outcome reaches the
                    // caller through it.
                    listeners.a(new VideoConvertListener(done, context3, attachment, outputFile, listener2));
                    String audioMimeType;
                    if (audioMime != null) {
                        audioMimeType = i0.h(audioMime);
                        boolean audioOk = audioMimeType == null || i0.e(audioMimeType);
                        z1.b_2.e("Not an audio MIME type: " + audioMimeType, audioOk);
                    } else {
                        audioMimeType = null;
                    }
                    String videoMimeType;
                    if (videoMime != null) {
                        videoMimeType = i0.h(videoMime);
                        boolean videoOk = videoMimeType == null || i0.g(videoMimeType);
                        z1.b_2.e("Not a video MIME type: " + videoMimeType, videoOk);
                    } else {
                        videoMimeType = null;
                    }
                    x0_2 transformationRequest = new x0_2(-1, 0, audioMimeType, videoMimeType);
                    String requestAudioMime = transformationRequest.b;
                    if (requestAudioMime != null) {
                        boolean audioSupported = muxerMimeTypes.a(i0.d(requestAudioMime)).contains(requestAudioMime);
                        z1.b_2.k("Unsupported sample MIME type ".concat(requestAudioMime), audioSupported);
                    }
                    String requestVideoMime = transformationRequest.c;
                    if (requestVideoMime != null) {
                        boolean videoSupported = muxerMimeTypes.a(i0.d(requestVideoMime)).contains(requestVideoMime);
                        z1.b_2.k("Unsupported sample MIME type ".concat(requestVideoMime), videoSupported);
                    }
                    y0_2 transformer = new y0_2(applicationContext, transformationRequest, listeners, codecHelper, frameProcessorFactory, encoderFactory, muxerFactory, looper);
                    s3.v_2 editedItem = new s3.v_2(mediaItem, false, false, -9223372036854775807L, -2147483647, effects);
                    String absolutePath = outputFile.getAbsolutePath();
                    s3.v_2[] moreItems = new s3.v_2[0];
                    s3.w_2 sequence = new s3.w_2(editedItem, moreItems);
                    s3.w_2[] moreSequences = new s3.w_2[0];
                    k6.l0_2 sequencesBuilder = new k6.l0_2(4);
                    sequencesBuilder.a(sequence);
                    sequencesBuilder.f(moreSequences);
                    AbstractCollection sequences = sequencesBuilder.g();
                    z1.b_2.e("The composition must contain at least one EditedMediaItemSequence.",
                            !sequences.isEmpty());
                    n0_2 sequenceList = n0_2.p(sequences);
                    a1_2 noAudioProcessors = a1_2.a;
                    s3.x_2 noEffects = s3.x_2.c;
                    s3.l_2 composition = new s3.l_2(sequenceList, noAudioProcessors, noEffects, false, false);
                    // Starting the conversion from a thread other than the transformer's throws
                    // IllegalStateException before any output is written.
                    if (Looper.myLooper() != transformer.i_2) {
                        throw new IllegalStateException("Transformer is accessed on the wrong thread.");
                    }
                    transformer.q = composition;
                    transformer.r = absolutePath;
                    transformer.n.o();
                    transformer.b(composition, new s3.q0_2(absolutePath, transformer.h, transformer.m, 0, null, transformer.c), transformer.m, 0L);
                    // The first progress poll runs 500 ms later on the main looper. It gets the
                    // same done flag, the transformer and the progress listener.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    androidx.media3.transformer.ProgressHolder progressHolder = new androidx.media3.transformer.ProgressHolder();
                    uiHandler.postDelayed(new VideoProgressPoller(done, transformer, progressHolder, listener2, uiHandler), 500L);
                    return;
                default:
                    // Attaches the converted file to its message and refreshes the message's file
                    // info from that file.
                    Context context4 = (Context) this.target;
                    ChatMessage convertedMessage = (ChatMessage) this.first;
                    File convertedFile = (File) this.second;
                    ProgressListener listener3 = (ProgressListener) this.third;
                    try {
                        HealthSharingHelper.attachFile(context4, convertedMessage, convertedFile);
                        HealthSharingHelper.updateFileInfo(convertedMessage, convertedFile);
                        // Success (2) or failure (3) is always reported on the main looper,
                        // whichever thread runs this task.
                        new Handler(Looper.getMainLooper()).post(new ItemCallbackTask(listener3, convertedMessage, 2));
                    } catch (Exception e) {
                        new Handler(Looper.getMainLooper()).post(new ProgressMessageTask(listener3, 3));
                    }
                    return;
            }
        } catch (Throwable th) {
            // rethrow never returns normally; the throw statement only satisfies the compiler.
            throw rethrow(th);
        }
    }

    /**
     * Unlike the first constructor, the String argument goes into second and the next object into
     * first, so the argument order differs from the field order.
     */
    public ActionTask(Object o0, String str, Object o1, Object o2, int kind) {
        this.kind = kind;
        this.target = o0;
        this.second = str;
        this.first = o1;
        this.third = o2;
    }

    /**
     * Fixes kind 3 and stores devices in first, the label in second and the samples in third, the
     * slots the export branch reads.
     */
    public ActionTask(HeartRateExporter heartRateExporter, ArrayList devices, ArrayList samples, String label) {
        this.kind = 3;
        this.target = heartRateExporter;
        this.first = devices;
        this.third = samples;
        this.second = label;
    }

    /**
     * Fixes kind 9 and stores the identity in first, the label in second and the sample in third;
     * the fourth argument is not stored.
     */
    public ActionTask(LiveModeController liveModeController, DeviceIdentity deviceIdentity, String label, String unused, HeartRateSample heartRateSample) {
        this.kind = 9;
        this.target = liveModeController;
        this.first = deviceIdentity;
        this.second = label;
        this.third = heartRateSample;
    }

    /**
     * Throws the given Throwable unchanged, even a checked one, through an unchecked cast to the
     * type parameter. The RuntimeException return type only lets callers write "throw
     * rethrow(th)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
