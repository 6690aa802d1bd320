/*
 * Packs a receiver, an integer kind and a payload into one Runnable, so that many small unrelated
 * jobs can be handed to executors, Handlers or runOnUiThread without a class of their own. When
 * run, the kind picks a branch, and that branch casts target and payload to the types it expects
 * and does the work. The jobs include saving BLE device profiles, setting up GATT connections,
 * copying and deleting recording data, saving setup-wizard answers, building share dialogs and
 * starting live mode. Some branches block on database work or sleeps and then pass their UI
 * updates back through runOnUiThread or a main-looper Handler. Others write to views directly, so
 * they must already be running on the main thread. Kind 24 chains into kind 25 by posting a new
 * DispatchTask to the io executor, and any kind above 28 falls into the default branch.
 */
package app.listeners2;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.analysis.AnalysisSessionController2;
import app.analysis.ChartLoadTask;
import app.analysis.ControllerTask;
import app.analysis.DeviceIdentity;
import app.analysis.DeviceListController;
import app.analysis.HeartRateSample;
import app.analysis.LiveModeController;
import app.analysis.LiveRecordingManager;
import app.analysis.LiveSharingController;
import app.analysis.LiveTickController;
import app.analysis.PublicLiveTrackDialog;
import app.analysis.ResultCallback;
import app.analysis.ChartUpdateTask;
import app.analysis.SessionSummary;
import app.analysis.MapHelper;
import app.chart.DeferredUiTask;
import app.chat.ChatRepository;
import app.core.SettingsStore;
import app.healthconnect.AppUtils;
import app.core.DeviceDao;
import app.core.JobId;
import app.device.BleDevice;
import app.device.BleGattCallback;
import app.device.BleHeartRateManager;
import app.device.BleManager;
import app.device.ChatDatabaseHelper;
import app.device.DeviceInfo2;
import app.device.IntervalDialogTask;
import app.device.GattTask;
import app.device.RecordingRepository;
import app.device.RecordingTask;
import app.dispatch2.DispatchRunnable;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.jobs.Event;
import app.jobs.Listener;
import app.jobs.ListenerRegistry;
import app.log.AppLogger;
import app.scheduling.Dispatcher;
import app.share.ChartSettings;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import android.app.Dialog;
import app.trends.DataManager;
import app.tasks.DataManagerTask;
import app.util.StringJoiner;
import app.concurrent.AppExecutors;
import app.ui.ChartView;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * All three fields are final, so a task carries exactly the receiver, kind and payload it was
 * built with to whichever thread runs it.
 */
public final class DispatchTask implements Runnable {
    public final int kind;   // discriminator of the task to run
    public final Object target;  // first captured value, the receiver of the task
    public final Object payload; // second captured value (Intent / Event / String / etc.)

    /**
     * The argument order is target, kind, payload, which differs from the field order. The caller
     * must pair each kind with the target and payload types that its branch casts to; otherwise
     * run() throws ClassCastException when it executes, not when the task is built.
     */
    public DispatchTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Fixed-kind constructor for handing a SessionSummary to a ResultCallback. The int argument is
     * never read, and kind is always 23.
     */
    public DispatchTask(ResultCallback target, SessionSummary payload, int ignored) {
        this.kind = 23;
        this.target = target;
        this.payload = payload;
    }

    // ---- bodies of the wrapped tasks ----

    private void startLiveRecording() {
        // Puts the analysis screen into live mode for the device in payload. A null payload keeps
        // the current tracked selection. The method calls view, chart and menu methods, so it
        // expects to run on the main thread.
        AnalysisActivity analysisActivity = (AnalysisActivity) target;
        DeviceIdentity deviceIdentity = (DeviceIdentity) payload;
        analysisActivity.trackController.live = true;
        // With a null identity, neither the tracked selection nor the active sharing record is
        // touched.
        if (deviceIdentity != null) {
            analysisActivity.trackController.setSelection(deviceIdentity);
            // Only identities with details are looked up by manufacturer and model, and if no
            // record matches, the previous active record stays in place. Identities without
            // details clear the active record instead.
            if (deviceIdentity.hasDetails) {
                DeviceRecord deviceRecord = analysisActivity.sharingController.findByKey(deviceIdentity.manufacturer,
                        deviceIdentity.model);
                if (deviceRecord != null) {
                    analysisActivity.sharingController.setActiveRecord(deviceRecord);
                }
            } else {
                analysisActivity.sharingController.setActiveRecord(null);
            }
        }
        // Drops all samples loaded earlier, the map, chart data, TRIMP summary and live views, so
        // the live session starts from an empty display.
        LiveModeController liveModeController = analysisActivity.liveModeController;
        liveModeController.samples = null;
        liveModeController.chartSamples = null;
        liveModeController.displayController.resetMap();
        liveModeController.chartController.chartView.setData(null, 0L, 0L);
        liveModeController.chartController.bindTrimpSummary(null);
        liveModeController.resetLiveViews();
        ChartView chartView = liveModeController.overlayController;
        if (chartView != null) {
            chartView.clear();
        }
        liveModeController.lastUpdate = 0L;
        // The recording manager is created lazily, once per controller, and reused on later
        // starts.
        if (liveModeController.intervalSink == null) {
            liveModeController.intervalSink = new LiveRecordingManager(liveModeController.analysisActivity,
                    liveModeController, liveModeController.sessionSource.store);
        }
        liveModeController.recordingMode = true;
        liveModeController.sessionSource.active = true;
        LiveRecordingManager liveRecordingManager = liveModeController.intervalSink;
        Context context = liveRecordingManager.context;
        // bindService runs only when the manager is not already listening, so a repeated start
        // does not bind a second time. Flag 1 is BIND_AUTO_CREATE, which starts the service if it
        // is not running.
        if (!liveRecordingManager.listening) {
            AppLogger.debug("LiveRecordingManager", "Binding to RecordingService");
            context.bindService(new Intent(context, RecordingService.class),
                    liveRecordingManager.serviceListener, 1);
        } else {
            AppLogger.debug("LiveRecordingManager", "LiveRecordingManager already started");
        }
        // The tick interval is the configured sample interval in seconds times 1000, but never
        // below 5000 ms. A 2 s setting gives max(5000, 2000) = 5000 ms, and a 10 s setting gives
        // 10000 ms. The multiply uses long arithmetic, so large settings do not overflow.
        int recordingSampleInterval = liveModeController.settings.getRecordingSampleInterval();
        LiveTickController liveTickController = liveModeController.updateThrottle;
        liveTickController.tickIntervalMs = Math.max(5000L, recordingSampleInterval * 1000L);
        liveModeController.intervalSink.setIntervalMillis(liveModeController.updateThrottle.tickIntervalMs);
        // When the service is already connected, its buffered heart rates are copied into a new
        // list held by the manager. Before the connection exists, pendingEvents is left as it was.
        LiveRecordingManager liveRecordingManager2 = liveModeController.intervalSink;
        RecordingService recordingService = liveRecordingManager2.recordingService;
        if (recordingService != null) {
            liveRecordingManager2.pendingEvents = new ArrayList<>(recordingService.pendingHeartRates.values());
        }
        // The chart history is loaded on the io executor. A new main-looper Handler is created on
        // every start and immediately given the periodic callback.
        AppExecutors.get().io.execute(new ChartLoadTask(liveModeController, 1));
        liveModeController.uiHandler = new Handler(Looper.getMainLooper());
        liveModeController.activityCallback = new androidx.activity.i(13, liveModeController);
        liveModeController.uiHandler.post(liveModeController.activityCallback);
        analysisActivity.liveMode = true;
        // The map follows the device when its details are known; otherwise location tracking is
        // switched on instead.
        if (deviceIdentity != null && deviceIdentity.hasDetails) {
            ((MapHelper) analysisActivity.mapController.delegate).setFollowing(true);
        } else {
            ((MapHelper) analysisActivity.mapController.delegate).setLocationTracking(true);
        }
        LiveSharingController liveSharingController = analysisActivity.sharingController.mapHelper;
        // The active flag keeps polling from being started a second time while it is already
        // running.
        if (!liveSharingController.active) {
            liveSharingController.active = true;
            AppLogger.info("LiveSharingHelper", "Live sharing polling started");
            liveSharingController.activity.runOnUiThread(new ControllerTask(liveSharingController, 1));
            liveSharingController.refreshSharing(true);
        }
        // This is the selection set above, or the earlier one when payload was null. Devices with
        // details are resolved on the io executor, while the others are placed on the map directly
        // with no extra data.
        DeviceIdentity selectedDevice = analysisActivity.trackController.selection;
        if (selectedDevice != null) {
            DeviceInfo2 deviceInfo2 = new DeviceInfo2();
            deviceInfo2.deviceId = selectedDevice.deviceId;
            deviceInfo2.name = selectedDevice.advertisingName;
            if (selectedDevice.hasDetails) {
                AppExecutors.get().io.execute(
                        new androidx.emoji2.text.l_2(analysisActivity, selectedDevice, deviceInfo2, 18));
            } else {
                analysisActivity.mapController.positionOnDevice(deviceInfo2, null);
            }
        }
        // Last, the spinner is rebound and the tabs, date button and options menu are refreshed,
        // so they show the screen in live mode.
        analysisActivity.deviceSpinnerController.bindRecordingService(analysisActivity.recordingService);
        analysisActivity.refreshTabAndDateButton();
        analysisActivity.invalidateOptionsMenu();
    }

    /**
     * Erases every stored trace of one shared sender device: its samples, its device row and its
     * day-file rows. It then reloads tracks through kind 25 on the io executor.
     */
    private void deleteSharedDevice() {
        AnalysisSessionController2 analysisSessionController2 = (AnalysisSessionController2) target;
        DeviceRecord deviceRecord = (DeviceRecord) payload;
        SharedRecordingRepository sharedRecordingRepository = SharedRecordingRepository.getInstance(analysisSessionController2.activity);
        String userUuid = deviceRecord.userUuid;
        String deviceName = deviceRecord.deviceName;
        // Locking the repository instance serialises this delete with other writers that
        // synchronise on it, such as resetRecordingStartTimes.
        synchronized (sharedRecordingRepository) {
            SQLiteDatabase writableDatabase = ((ChatDatabaseHelper) sharedRecordingRepository.dbHelper).getWritableDatabase();
            // The three deletes commit together. If any of them throws, endTransaction runs
            // without setTransactionSuccessful, so all three are rolled back; the exception then
            // propagates and the cache update and reload are skipped.
            writableDatabase.beginTransaction();
            try {
                String[] selectionArgs = {userUuid, deviceName};
                writableDatabase.delete("shared_samples", "user_uuid=? AND device_name=?", selectionArgs);
                writableDatabase.delete("shared_devices", "user_uuid=? AND device_name=?", selectionArgs);
                writableDatabase.delete("shared_day_files", "user_uuid=? AND device_name=?", selectionArgs);
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
            // The in-memory set of active senders is keyed by uuid and device name joined with a
            // bar, for example "u1|Strap". The null check avoids removing a key built from a
            // missing part.
            if (userUuid != null && deviceName != null) {
                ((ConcurrentHashMap.KeySetView) sharedRecordingRepository.activeSenderDevices).remove(userUuid + "|" + deviceName);
            }
        }
        // Chaining through kind 25 means the track reload, and then this DispatchRunnable on the
        // UI thread, happen only after the delete has committed.
        DispatchRunnable dispatchRunnable = new DispatchRunnable(6, analysisSessionController2);
        AppExecutors.get().io.execute(new DispatchTask(analysisSessionController2, 25, dispatchRunnable));
    }

    /**
     * The payload maps one user uuid to the set of device names currently recording for that user.
     * Every other device of that user that still has a positive recording start time gets its
     * start time reset to 0.
     */
    private void resetRecordingStartTimes() {
        SharedRecordingRepository sharedRecordingRepository = (SharedRecordingRepository) target;
        Map.Entry entry = (Map.Entry) payload;
        String userUuid = (String) entry.getKey();
        Set activeDevices = (Set) entry.getValue();
        synchronized (sharedRecordingRepository) {
            SQLiteDatabase writableDatabase = ((ChatDatabaseHelper) sharedRecordingRepository.dbHelper).getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // Names are collected first and updated only after the cursor is closed, so rows
                // are not changed while the query is still being read.
                ArrayList<String> staleDevices = new ArrayList<>();
                try (Cursor cursor = writableDatabase.query("shared_devices", new String[]{"device_name"}, "user_uuid=? AND recording_start_time_epoch>0", new String[]{userUuid}, null, null, null)) {
                    while (cursor.moveToNext()) {
                        String deviceName = cursor.getString(0);
                        // For example, with active devices {A} and rows A and B both holding start
                        // times, only B is reset; rows whose start time is already 0 are never
                        // selected.
                        if (!activeDevices.contains(deviceName)) {
                            staleDevices.add(deviceName);
                        }
                    }
                }
                for (String deviceName : staleDevices) {
                    String[] selectionArgs = {userUuid, deviceName};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("recording_start_time_epoch", 0);
                    writableDatabase.update("shared_devices", contentValues, "user_uuid=? AND device_name=?", selectionArgs);
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Selects the work by kind. Each branch casts target and payload, so a mismatched pair fails
     * here with ClassCastException.
     */
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                WizardStepPage wizardStepPage = (WizardStepPage) target;
                String message = (String) payload;
                Activity activity = (SetupWizardActivity) wizardStepPage.host;
                // The page is updated only while the host activity is neither finishing nor
                // destroyed, so a result that arrives after the wizard closes does not touch dead
                // views.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ((MaterialButton) wizardStepPage.mainControl).setEnabled(true);
                    wizardStepPage.summary.setText(message);
                    // 0 is View.VISIBLE, which shows the summary that holds the message.
                    wizardStepPage.summary.setVisibility(0);
                }
                break;
            }
            case 1: {
                // Saves the profile of the BLE device at this address as indented JSON in shared
                // Documents storage. An existing file with the same name is overwritten, and if
                // there is none, a new file is created.
                BleManager bleManager = (BleManager) target;
                String address = (String) payload;
                ((ConcurrentHashMap) bleManager.profileCache).remove(address);
                BleDevice bleDevice = (BleDevice) ((ConcurrentHashMap) bleManager.devices).get(address);
                if (bleDevice != null) {
                    String fileName = bleDevice.getFileName();
                    String macAddress = bleDevice.macAddress;
                    // The display name is BLE_ followed by the device's file name. The trailing %
                    // in the LIKE pattern also matches subfolders of the diagnostics folder.
                    String[] selectionArgs = {"BLE_" + fileName, "Documents/Paiesque/Diagnostics%"};
                    String json = null;
                    try {
                        // toString(2) indents with two spaces. If serialising fails, json stays
                        // null and nothing is written.
                        json = bleDevice.toJson().toString(2);
                    } catch (Exception e) {
                        AppLogger.warn("BleDeviceProfileStore", "serialize failed for " + macAddress, e);
                    }
                    if (json != null) {
                        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                        ContentResolver contentResolver = ((Context) bleManager.context).getContentResolver();
                        Uri contentUri = MediaStore.Files.getContentUri("external");
                        Uri uri;
                        // A null cursor, no matching row or any query error all leave uri null,
                        // and the code falls through to inserting a new entry.
                        try (Cursor query = contentResolver.query(contentUri, new String[]{"_id"}, "_display_name = ? AND relative_path LIKE ?", selectionArgs, null)) {
                            uri = query != null && query.moveToFirst()
                                    ? ContentUris.withAppendedId(contentUri, query.getLong(0))
                                    : null;
                        } catch (Exception e) {
                            AppLogger.warn("BleDeviceProfileStore", "findExistingUri failed for " + selectionArgs[0], e);
                            uri = null;
                        }
                        if (uri != null) {
                            // Mode wt truncates the file before writing, so a shorter profile
                            // leaves no stale tail. After a successful write, run returns at once.
                            try (OutputStream outputStream = contentResolver.openOutputStream(uri, "wt")) {
                                if (outputStream != null) {
                                    outputStream.write(bytes);
                                    return;
                                }
                            } catch (Exception e) {
                                // an entry that cannot be overwritten is written as a new entry below
                            }
                        }
                        // Reached when no entry exists, when the existing entry could not be
                        // opened, or when its stream was null. A new JSON entry is inserted into
                        // the diagnostics folder.
                        try {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_display_name", selectionArgs[0]);
                            contentValues.put("mime_type", "application/json");
                            contentValues.put("relative_path", Environment.DIRECTORY_DOCUMENTS + "/Paiesque/Diagnostics");
                            Uri insert = contentResolver.insert(contentUri, contentValues);
                            if (insert == null) {
                                AppLogger.warnMessage("BleDeviceProfileStore", "insert returned null for " + selectionArgs[0]);
                                return;
                            }
                            try (OutputStream outputStream = contentResolver.openOutputStream(insert)) {
                                if (outputStream != null) {
                                    outputStream.write(bytes);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.warn("BleDeviceProfileStore", "persist failed for " + macAddress, e);
                        }
                    }
                }
                break;
            }
            case 2: {
                ((BleHeartRateManager) target).proceedAfterMtu((BluetoothGatt) payload);
                break;
            }
            case 3: {
                // Sets up a newly connected GATT. It asks for connection priority 1, which is
                // CONNECTION_PRIORITY_HIGH, and then for an MTU of 251. Before the MTU request is
                // made, the GATT is added to connectedGatts and a GattTask is posted 3 s later on
                // the worker handler.
                BleGattCallback bleGattCallback = (BleGattCallback) target;
                BluetoothGatt gatt = (BluetoothGatt) payload;
                BleHeartRateManager manager = bleGattCallback.manager;
                ConcurrentHashMap.KeySetView pendingMtu = manager.connectedGatts;
                String address = gatt.getDevice().getAddress();
                boolean priorityRequested;
                try {
                    // A SecurityException is logged and treated as a refused request rather than
                    // being allowed to propagate; the MTU request below does the same.
                    priorityRequested = gatt.requestConnectionPriority(1);
                } catch (SecurityException e) {
                    AppLogger.error("BleHeartRateManager", "SecurityException requesting connection priority", e);
                    priorityRequested = false;
                }
                manager.log(address, "Connection priority request: " + priorityRequested);
                pendingMtu.add(gatt);
                manager.workerHandler.postDelayed(new GattTask(manager, gatt, address, 0), 3000L);
                boolean mtuRequested;
                try {
                    mtuRequested = gatt.requestMtu(251);
                } catch (SecurityException e) {
                    AppLogger.error("BleHeartRateManager", "SecurityException requesting MTU", e);
                    mtuRequested = false;
                }
                manager.log(address, "MTU request (251): " + mtuRequested);
                // If the MTU request is refused, the GATT is taken out of the set and
                // proceedAfterMtu runs at once. remove returns false when the GATT is no longer in
                // the set, and then this branch does not call proceedAfterMtu.
                if (!mtuRequested && pendingMtu.remove(gatt)) {
                    manager.proceedAfterMtu(gatt);
                }
                break;
            }
            case 4: {
                // Builds labels for the six fixed sample intervals and preselects the stored one
                // before posting the dialog through runOnUiThread. A stored 10 selects index 3. A
                // stored value that is not in the list leaves index 0 (1 second) selected.
                RecordingActivity recordingActivity = (RecordingActivity) target;
                SettingsStore appSettings = (SettingsStore) payload;
                int[] intervals = {1, 2, 5, 10, 30, 60};
                String[] labels = new String[6];
                int recordingSampleInterval = appSettings.getRecordingSampleInterval();
                int selectedIndex = 0;
                for (int index = 0; index < 6; index++) {
                    labels[index] = StringJoiner.formatInterval(new StringBuilder(), intervals[index], " seconds");
                    if (intervals[index] == recordingSampleInterval) {
                        selectedIndex = index;
                    }
                }
                recordingActivity.runOnUiThread(new IntervalDialogTask(recordingActivity, labels, selectedIndex, appSettings, intervals, 1));
                break;
            }
            case 5: {
                // Gathers altitude offsets for recalibration. For up to 5 s, checking every 500
                // ms, it keeps the difference between the last GPS fix's altitude and the
                // service's altitude estimate, and it stops after 5 samples. The loop blocks its
                // thread for the whole time.
                RecordingActivity recordingActivity = (RecordingActivity) target;
                Dialog dailyTime = (Dialog) payload;
                ArrayList offsets = new ArrayList();
                long startMillis = System.currentTimeMillis();
                while (System.currentTimeMillis() - startMillis < 5000L && offsets.size() < 5) {
                    RecordingService service = recordingActivity.recordingService;
                    if (service != null) {
                        Location location = service.gpsTracker.lastLocation;
                        double recalibration = recordingActivity.recordingService.estimateAltitude();
                        // A sample needs a fix that reports accuracy and an estimate that is not
                        // 0.0. An estimate of 0.0 is skipped as if there were none.
                        if (location != null && location.hasAccuracy() && recalibration != 0.0) {
                            int recordingMinAccuracy = recordingActivity.settings.getRecordingMinAccuracy();
                            // A minimum accuracy setting of 0 turns the filter off. With a setting
                            // of 20 m, a fix at 15 m is kept and one at 25 m is skipped.
                            if (recordingMinAccuracy == 0 || location.getAccuracy() <= recordingMinAccuracy) {
                                // For example, a GPS altitude of 312.0 and an estimate of 305.5
                                // give an offset of 6.5.
                                double offset = location.getAltitude() - recalibration;
                                offsets.add(Double.valueOf(offset));
                                AppLogger.debug("RecordingActivity", "Recalibration sample " + offsets.size() + ": offset=" + offset);
                            }
                        }
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // The list may be empty when no fix qualified; it is passed to the UI thread
                // together with the dialog.
                recordingActivity.runOnUiThread(new androidx.emoji2.text.l_2(recordingActivity, dailyTime, offsets, 8));
                break;
            }
            case 6: {
                // Deletes a recorded device of user id 1, found by its advertising name, together
                // with all its samples. The recording screen is then refreshed on the UI thread.
                RecordingActivity recordingActivity = (RecordingActivity) target;
                String advertisingName = (String) payload;
                SQLiteDatabase database = recordingActivity.repository.getDatabase();
                database.beginTransaction();
                try {
                    Cursor cursor = database.query("devices", new String[]{"device_id"}, "user_id = ? AND advertising_name = ?", new String[]{String.valueOf(1L), advertisingName}, null, null, null);
                    // -1 marks no match. In that case nothing is deleted and
                    // setTransactionSuccessful is never called, so endTransaction just closes an
                    // empty transaction.
                    long deviceId = cursor.moveToFirst() ? cursor.getLong(0) : -1L;
                    cursor.close();
                    if (deviceId != -1) {
                        // Samples are deleted before the device row, inside one transaction, so
                        // either both go or neither does. An exception is logged, rolls back both
                        // deletes and is not rethrown.
                        database.delete("recording_samples", "device_id = ?", new String[]{String.valueOf(deviceId)});
                        database.delete("devices", "device_id = ?", new String[]{String.valueOf(deviceId)});
                        database.setTransactionSuccessful();
                        AppLogger.info("RecordingRepository", "Deleted device '" + advertisingName + "' (id=" + deviceId + ") and all its samples");
                    }
                } catch (Exception e) {
                    AppLogger.error("RecordingRepository", "Error deleting device '" + advertisingName + "'", e);
                } finally {
                    database.endTransaction();
                }
                // The refresh is posted whether the device was deleted, was not found, or failed
                // to delete.
                recordingActivity.runOnUiThread(new RecordingTask(recordingActivity, 15));
                break;
            }
            case 7: {
                RecordingActivity recordingActivity = (RecordingActivity) target;
                HeartRateSample heartRateSample = (HeartRateSample) payload;
                // Writes to views directly, so this kind must run on the UI thread. String.format
                // uses the default locale, so a speed of 12.345 shows as 12.3 or 12,3 km/h
                // depending on that locale.
                recordingActivity.speedView.setText(String.format("%.1f km/h", heartRateSample.speed));
                recordingActivity.distanceView.setText(String.format("%.2f km", heartRateSample.distanceKm));
                break;
            }
            case 8: {
                // Moves the current session's samples from the cache database into the permanent
                // recording_samples table. Pending samples are flushed first, so both the count
                // and the copy include them.
                RecordingRepository recordingRepository = (RecordingRepository) target;
                Runnable runnable = (Runnable) payload;
                recordingRepository.flushSamples();
                SQLiteDatabase readableDatabase = ((ChatDatabaseHelper) recordingRepository.cacheDbHelper).getReadableDatabase();
                SQLiteDatabase database = recordingRepository.getDatabase();
                int sampleCount;
                try (Cursor countCursor = readableDatabase.query("cache_samples", new String[]{"COUNT(*)"}, "session_id = ?", new String[]{(String) recordingRepository.sessionId}, null, null, null)) {
                    // When the count query returns no row, the count is taken as 0.
                    sampleCount = countCursor.moveToFirst() ? countCursor.getInt(0) : 0;
                }
                // An empty session has nothing to save, so the cache is reset and the callback is
                // posted straight away.
                if (sampleCount == 0) {
                    recordingRepository.resetCache();
                    if (runnable != null) {
                        new Handler(Looper.getMainLooper()).post(runnable);
                    }
                } else {
                    AppLogger.info("RecordingRepository", "Saving " + sampleCount + " samples to recordings.db");
                    boolean saved = false;
                    database.beginTransaction();
                    try {
                        // Rows are copied in timestamp order, one insert per row. A single
                        // ContentValues is reused and cleared on each pass, so no column from the
                        // previous row carries over.
                        try (Cursor cursor = readableDatabase.query("cache_samples", null, "session_id = ?", new String[]{(String) recordingRepository.sessionId}, null, null, "timestamp ASC")) {
                            if (cursor != null) {
                                ContentValues contentValues = new ContentValues();
                                while (cursor.moveToNext()) {
                                    contentValues.clear();
                                    contentValues.put("user_id", Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("user_id"))));
                                    contentValues.put("device_id", Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("device_id"))));
                                    contentValues.put("group_id", Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("group_id"))));
                                    contentValues.put("timestamp", Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))));
                                    contentValues.put("heart_rate", Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("heart_rate"))));
                                    contentValues.put("rmssd", Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("rmssd"))));
                                    contentValues.put("rr_interval", Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("rr_interval"))));
                                    contentValues.put("latitude", Double.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"))));
                                    contentValues.put("longitude", Double.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
                                    contentValues.put("altitude", Double.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("altitude"))));
                                    contentValues.put("speed_kmh", Double.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("speed_kmh"))));
                                    contentValues.put("distance_km", Double.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("distance_km"))));
                                    contentValues.put("altitude_source", Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("altitude_source"))));
                                    // insert returns -1 instead of throwing when a row fails, so
                                    // that row is skipped without rolling back the others.
                                    database.insert("recording_samples", null, contentValues);
                                }
                            }
                            // A null cursor also reaches this point, so an empty copy still counts
                            // as saved and the cache is reset.
                            database.setTransactionSuccessful();
                            saved = true;
                        }
                    } catch (Exception e) {
                        AppLogger.error("RecordingRepository", "Error saving recording", e);
                    } finally {
                        database.endTransaction();
                    }
                    // The cache is reset only when the copy succeeded, so cached samples are kept
                    // after a failure. The callback is posted on the main thread either way.
                    if (saved) {
                        recordingRepository.resetCache();
                    }
                    if (runnable != null) {
                        new Handler(Looper.getMainLooper()).post(runnable);
                    }
                }
                break;
            }
            case 9: {
                RecordingRepository recordingRepository = (RecordingRepository) target;
                HeartRateSample heartRateSample = (HeartRateSample) payload;
                // Queues one sample while holding the list's lock and flushes once 50 or more are
                // pending. flushSamples runs while the lock is still held, so other threads that
                // synchronise on the list cannot add to it during the flush.
                synchronized (recordingRepository.pendingSamples) {
                    ((ArrayList) recordingRepository.pendingSamples).add(heartRateSample);
                    if (((ArrayList) recordingRepository.pendingSamples).size() >= 50) {
                        recordingRepository.flushSamples();
                    }
                }
                break;
            }
            case 10: {
                RecordingService recordingService = (RecordingService) target;
                Exception exception = (Exception) payload;
                // The service itself serves as the Context, and 1 is Toast.LENGTH_LONG.
                Toast.makeText(recordingService, "Could not start recording: " + exception.getMessage(), 1).show();
                break;
            }
            case 11: {
                ListenerRegistry listenerRegistry = (ListenerRegistry) target;
                JobId jobId = (JobId) payload;
                // Reports the job as not executed (false) to every listener while holding the
                // registry lock, so code that locks the same object cannot change the list during
                // the loop.
                synchronized (listenerRegistry.lock) {
                    for (Listener listener : (ArrayList<Listener>) listenerRegistry.listeners) {
                        listener.onExecuted(jobId, false);
                    }
                }
                break;
            }
            case 12: {
                Dispatcher dispatcher = (Dispatcher) target;
                Event event = (Event) payload;
                dispatcher.launcher.stop(event, 3);
                break;
            }
            case 13: {
                MainActivity mainActivity = (MainActivity) target;
                Intent intent = (Intent) payload;
                // The device id is looked up on the thread running this task and then passed, with
                // the intent, to DeferredUiTask on the UI thread.
                int deviceId = mainActivity.getDeviceIdForCurrentDevice();
                mainActivity.runOnUiThread(new DeferredUiTask(mainActivity, intent, deviceId, 4));
                break;
            }
            case 14: {
                MainActivity mainActivity = (MainActivity) target;
                // Writes the setup wizard's answers into settings in one pass, then posts
                // follow-up UI work with the reloaded chart settings.
                SetupProfile setupProfile = (SetupProfile) payload;
                Context applicationContext = mainActivity.getApplicationContext();
                SettingsStore appSettings = (SettingsStore) mainActivity.appContainer.settingsManager;
                // The stored gender is read before anything is overwritten, because it is compared
                // further down with the new answer to decide whether method parameters are reset.
                String globalGender = appSettings.getGlobalGender();
                appSettings.setAge(setupProfile.age);
                if (setupProfile.sex != null) {
                    appSettings.setGlobalGender(setupProfile.sex);
                }
                appSettings.setGlobalFitness(setupProfile.fitnessLevel);
                // A nightWear of 2 stores the resting heart rate mode as manual; any other value
                // stores app_calculated.
                appSettings.setGlobalRhrMode(setupProfile.nightWear == 2 ? "manual" : "app_calculated");
                appSettings.setRestingHeartRate(setupProfile.restingHr);
                // HRmax is manual, keeping the entered value, when the user knows it or gave a lab
                // profile. Otherwise the formula name becomes the mode and the value is computed
                // from age, formula and whether sex is female.
                String hrMaxMode = (setupProfile.hrmaxKnown || setupProfile.labProfile) ? "manual" : setupProfile.hrmaxFormula;
                int hrMax = setupProfile.hrmaxValue;
                if (!setupProfile.hrmaxKnown && !setupProfile.labProfile) {
                    hrMax = AppUtils.computeThreshold(setupProfile.age, setupProfile.hrmaxFormula, "female".equals(setupProfile.sex));
                }
                appSettings.setHrMaxMode(hrMaxMode);
                appSettings.setHrMaxManual(hrMax);
                // Parameters are reset only when a sex was given and it differs from the stored
                // one. A null answer keeps both the gender and the parameters.
                if (setupProfile.sex != null && !setupProfile.sex.equals(globalGender)) {
                    appSettings.resetMethodParameters();
                }
                appSettings.setManualPhysiologicalEnabled(setupProfile.labProfile);
                // Lab thresholds and lactate values are written only when labProfile is true;
                // otherwise any previously stored manual values are left untouched.
                if (setupProfile.labProfile) {
                    appSettings.setManualVt1(setupProfile.vt1);
                    appSettings.setManualVt2(setupProfile.vt2);
                    appSettings.setManualLactateRest(setupProfile.lactateRest);
                    appSettings.setManualLactateVt1(setupProfile.lactateVt1);
                    appSettings.setManualLactateVt2(setupProfile.lactateVt2);
                    appSettings.setManualLactateMax(setupProfile.lactateMax);
                }
                // nightWear 0 stores the entered sleep window, 1 stores the whole day from 00:00
                // to 23:59, and any other value leaves sleep times unchanged.
                if (setupProfile.nightWear == 0) {
                    appSettings.setSleepTimes(setupProfile.sleepStartHour, setupProfile.sleepStartMinute, setupProfile.sleepEndHour, setupProfile.sleepEndMinute);
                } else if (setupProfile.nightWear == 1) {
                    appSettings.setSleepTimes(0, 0, 23, 59);
                }
                int trimpMethod = setupProfile.trimpMethod;
                synchronized (appSettings) {
                    appSettings.putIntSetting(trimpMethod, "chart_trimp_method", "general");
                }
                // TRIMP method 4 also switches the 7-day layer on; other methods leave that layer
                // as it was.
                if (setupProfile.trimpMethod == 4) {
                    appSettings.setLayer7Day(true);
                }
                // Sharing is set up only in the full setup with sharing switched on. Names are
                // trimmed, and a group is created only when its trimmed name is not empty and no
                // group of that name exists yet, so running setup again does not duplicate it.
                if (!setupProfile.quickSetup && setupProfile.shareEnabled) {
                    HealthSharingHelper.saveUserName(applicationContext, setupProfile.shareUserName.trim());
                    appSettings.setSharingEnabled(true);
                    String groupName = setupProfile.shareGroupName.trim();
                    if (!groupName.isEmpty() && GroupStore.findGroup(applicationContext, groupName) == null) {
                        PrefsProvider.createGroup(applicationContext, groupName, ChatTarget.of(setupProfile.shareMode), PrefsProvider.getInstallKey(applicationContext));
                    }
                }
                // First run is marked complete only after every setting above has been written, so
                // an exception earlier in this branch leaves it not complete.
                appSettings.markFirstRunComplete();
                AppLogger.info("SetupCommitter", "Setup assistant answers saved (source " + setupProfile.dataSource + ")");
                ChartSettings chartSettings = mainActivity.dataStore.loadChartSettings();
                mainActivity.runOnUiThread(new androidx.emoji2.text.l_2(mainActivity, chartSettings, setupProfile, 15));
                break;
            }
            case 15: {
                MainActivity mainActivity = (MainActivity) target;
                Exception exception = (Exception) payload;
                DataManager dataManager = mainActivity.progressView;
                ((MainActivity) dataManager.context).runOnUiThread(new DataManagerTask(dataManager, false, 3));
                Toast.makeText(mainActivity, "Error: " + exception.getMessage(), 1).show();
                break;
            }
            case 16: {
                MainActivity mainActivity = (MainActivity) target;
                String selection = (String) payload;
                SettingsStore appSettings = (SettingsStore) mainActivity.appContainer.settingsManager;
                // The write is synchronised on the settings object, as the TRIMP method write in
                // case 14 is.
                synchronized (appSettings) {
                    appSettings.putStringSetting("device_selection", selection, "general");
                }
                break;
            }
            case 17: {
                // 0 is Toast.LENGTH_SHORT, and the payload is the failure message shown after the
                // prefix.
                Toast.makeText((MainActivity) ((DeviceDao) target).activity, "CSV export failed: " + ((String) payload), 0).show();
                break;
            }
            case 18: {
                // Reads the sharing settings and builds share texts, one for the sender and one
                // per saved group, then opens the public live-track dialog on the UI thread.
                AnalysisActivity analysisActivity = (AnalysisActivity) target;
                DeviceInfo2 deviceInfo2 = (DeviceInfo2) payload;
                boolean isPublicLiveSharingEnabled = analysisActivity.settings.isPublicLiveSharingEnabled();
                boolean isSharingEnabled = analysisActivity.settings.isSharingEnabled();
                boolean isSharingUserOnly = analysisActivity.settings.isSharingUserOnly();
                String userName = analysisActivity.settings.getStringOrDefault("sharing_user_name", "");
                String senderName = PrefsProvider.getSenderName(analysisActivity);
                String userUuid = analysisActivity.trackController.store.getUserUuid();
                boolean isSharingLocationOnly = analysisActivity.settings.isSharingLocationOnly();
                // The sender's text passes true as the last argument. Each group's text passes
                // false and uses the group key in place of the sender name.
                String shareText = analysisActivity.buildShareText(deviceInfo2, userName, senderName, userUuid, true);
                LinkedHashMap groupShareTexts = new LinkedHashMap();
                for (EntryKey entryKey : (ArrayList<EntryKey>) GroupStore.loadGroups(analysisActivity)) {
                    String key = entryKey.key;
                    groupShareTexts.put(key, analysisActivity.buildShareText(deviceInfo2, userName, key, userUuid, false));
                }
                // Only the user's own link is offered when sharing is limited to the user or when
                // there are no groups to share with.
                boolean userOnly = isSharingUserOnly || groupShareTexts.isEmpty();
                final AnalysisActivity activity = analysisActivity;
                activity.runOnUiThread(new PublicLiveTrackDialog(activity, isPublicLiveSharingEnabled, isSharingEnabled, userOnly, shareText, groupShareTexts, senderName, isSharingLocationOnly));
                break;
            }
            case 19: {
                AnalysisActivity analysisActivity = (AnalysisActivity) target;
                Uri trackUri = (Uri) payload;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("application/gpx+xml");
                intent.putExtra("android.intent.extra.STREAM", trackUri);
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the app chosen in the
                // chooser read the GPX stream through its content URI.
                intent.addFlags(1);
                analysisActivity.startActivity(Intent.createChooser(intent, "Share track"));
                break;
            }
            case 20: {
                startLiveRecording();
                break;
            }
            case 21: {
                RadioButton radioButton = (RadioButton) target;
                TextView textView = (TextView) payload;
                // The text is recomputed from the button's current checked state each time this
                // runs. Checked gives the explanation for a personal link, and unchecked the one
                // for a group link.
                textView.setText(radioButton.isChecked()
                        ? "Anyone with the link can view the track. A personal link shows only your own shares, not those of other group members."
                        : "Anyone with the link can view the track. The link also opens the group's public shares, so recordings that other members have published publicly are reachable from it.");
                break;
            }
            case 22: {
                ((DeviceListController) target).publish((ArrayList) payload);
                break;
            }
            case 23: {
                ((ResultCallback) target).onResult((SessionSummary) payload);
                break;
            }
            case 24: {
                deleteSharedDevice();
                break;
            }
            case 25: {
                // Second step of deleteSharedDevice. Tracks are reloaded on this thread, and only
                // then is the prepared runnable posted to the UI thread.
                AnalysisSessionController2 analysisSessionController2 = (AnalysisSessionController2) target;
                DispatchRunnable dispatchRunnable = (DispatchRunnable) payload;
                analysisSessionController2.reloadTracks();
                analysisSessionController2.activity.runOnUiThread(dispatchRunnable);
                break;
            }
            case 26: {
                // The LiveModeController is read from target's d field, and the share refresh is
                // passed on to its analysis activity.
                LiveModeController liveModeController = (LiveModeController) ((androidx.activity.i) target).d;
                String shareId = (String) payload;
                liveModeController.analysisActivity.refreshLiveShare(shareId);
                break;
            }
            case 27: {
                LiveRecordingManager liveRecordingManager = (LiveRecordingManager) ((androidx.activity.i) target).d;
                ArrayList newSamples = (ArrayList) payload;
                // The in-flight flag is cleared before anything else, so that a new poll can
                // start. If polling was stopped in the meantime, the result is dropped and no
                // further poll is scheduled.
                liveRecordingManager.pollInFlight = false;
                CopyOnWriteArrayList<HeartRateSample> copyOnWriteArrayList = liveRecordingManager.listeners;
                if (liveRecordingManager.polling) {
                    if (!newSamples.isEmpty()) {
                        // lastPollTime takes the timestamp of the last sample in the new batch; an
                        // empty batch leaves it unchanged.
                        liveRecordingManager.lastPollTime = ((HeartRateSample) StringJoiner.lastOf(1, newSamples)).timestamp;
                        copyOnWriteArrayList.addAll(newSamples);
                        LiveModeController liveModeController = liveRecordingManager.callback;
                        // A separate copy of all samples goes to the UI thread, so later additions
                        // to the shared list do not change the data being drawn.
                        ArrayList allSamples = new ArrayList(copyOnWriteArrayList);
                        if (!allSamples.isEmpty()) {
                            liveModeController.analysisActivity.runOnUiThread(new ChartUpdateTask(liveModeController, allSamples, 0));
                        }
                        AppLogger.debug("LiveRecordingManager", "Polled " + newSamples.size() + " new samples");
                    }
                    // The next poll is scheduled even when this one returned nothing, which keeps
                    // the cycle running while polling is on.
                    LiveRecordingManager.scheduleNextPoll(liveRecordingManager);
                }
                break;
            }
            case 28: {
                resetRecordingStartTimes();
                break;
            }
            default: {
                // Every kind above 28 lands here, with target taken as a LiveSharingController.
                // The spinner is rebound only when it exists, and the sync client is then asked
                // for a forced refresh with a ControllerTask as its completion.
                LiveSharingController liveSharingController = (LiveSharingController) target;
                app.sharing.HistorySharingHelper chatRepository = (app.sharing.HistorySharingHelper) payload;
                AnalysisActivity analysisActivity = liveSharingController.activity;
                ChartView chartView = analysisActivity.deviceSpinnerController;
                if (chartView != null) {
                    chartView.bindRecordingService(analysisActivity.recordingService);
                }
                analysisActivity.sharingController.syncClient.refresh(true, new ControllerTask(liveSharingController, 2));
                break;
            }
        }
    }
}
