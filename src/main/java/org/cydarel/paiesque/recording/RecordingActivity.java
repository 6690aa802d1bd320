/*
 * Runs the heart-rate and GPS recording screen. It joins BLE heart-rate devices from
 * BleHeartRateManager with location and session data from a bound RecordingService. onCreate finds
 * the views, registers this activity as the manager's listener and checks runtime permissions.
 * Once they are granted, syncHealthPermissions asks for Health Connect access and binds the
 * service; onResume either binds or refreshes the screen. Device and service callbacks arrive
 * through runOnUiThread, and per-device views are kept in maps keyed by device address. The
 * recording flag controls the discovery timeout, scanning and the device button, and onPause and
 * onDestroy stop scans and GPS only when no recording is active.
 */
package org.cydarel.paiesque.recording;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.n_2;
import androidx.activity.result.contract.ActivityResultContracts;

import app.dispatch.NavButtonController;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import androidx.core.content.ContextCompat;


import app.log.AppLogger;
import app.log.LogLevel;

import androidx.appcompat.app.AlertDialog;
import android.widget.CheckBox;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.listeners2.ResultConsumer;
import app.listeners2.DispatchTask;

import app.device.BleHeartRateManager;
import app.device.RecordingListener;
import app.device.BleDevice;
import app.device.DeviceRegistry;
import app.device.DeviceCapabilities;
import app.device.DeviceEntry;
import app.device.DeviceSelectionSaver;
import app.device.DeviceSetTracker;
import app.device.GpsTracker;
import app.device.GpsTracker2;
import app.device.ActivityResultHandler;
import app.device.RecordingClickListener;
import app.device.RecordingFinishTask;
import app.device.RecordingLongClickListener;
import app.device.ServiceConnector;
import app.device.RecordingTask;
import app.device.RecordingState;
import app.device.RecordingStateUpdater;
import app.device.RecordingRepository;
import app.device.SampleListener;
import app.device.ZoneBarView;
import app.device.AltitudeCalibrator;
import app.device.RecordingUiUpdater;

import app.analysis.HeartRateSample;

import app.core.SettingsStore;

import app.concurrent.AppExecutors;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;


import polyline.TileTask;


import pool.ByteBufferPool;

import app.runnables.DispatchRunnable;

import app.health.HealthSharingHelper;

import app.chart.DeferredUiTask;


/**
 * Acts as both the device listener and the sample listener for the BLE manager and service, so a
 * single instance receives heart rate, sample and state callbacks.
 */
public class RecordingActivity extends AppCompatActivity
        implements RecordingListener, SampleListener {

    /**
     * Set through serviceConnection once the bind completes; it stays null before then, which is
     * why most service-touching methods check it first.
     */
    public RecordingService recordingService;
    /**
     * Marks an active bind; onResume binds only when this is false, and onDestroy unbinds only
     * when it is true, so each bind is paired with one unbind.
     */
    public boolean bound = false;
    /**
     * Set while this screen shows a running recording; it blocks startDiscoveryTimeout, disables
     * device selection in updateControls and keeps onPause from stopping the scan.
     */
    public boolean recording = false;
    public boolean paused = false;
    /** True once Bluetooth and location permissions are granted. */
    public boolean hasPermissions = false;
    public static final int NO_OPTIONS = 0;
    /** Request code of the runtime permission request. */
    public static final int REQUEST_CODE = 100;
    /** True while a session is in progress. */
    public boolean sessionStarted = false;

    public MaterialButton startPauseButton;
    public MaterialButton saveButton;
    public MaterialButton discardButton;
    public Button selectDevicesButton;
    public Button sampleIntervalButton;
    public LinearLayout selectedDevicesContainer;

    public TextView speedView;
    public TextView distanceView;
    public TextView elapsedView;
    public TextView altitudeView;
    public TextView gpsStatusView;
    public boolean hasPressureSensor = false;
    /**
     * Posts on the main looper: immediateUpdate, pendingUpdate, stopTask and finishTask all run
     * here, and onDestroy removes the last three from this same handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RecordingFinishTask stopTask;
    /**
     * Holds entries that carry a device name and address; refreshDeviceViews searches the values
     * to map a selected name to its address.
     */
    public final ConcurrentHashMap<String, DeviceEntry> deviceEntries = new ConcurrentHashMap<>();
    public Runnable pendingUpdate;
    public RecordingUiUpdater immediateUpdate;

    /**
     * Built in onCreate from this activity; syncHealthPermissions reads its field a to test Health
     * Connect availability.
     */
    public n_2 healthPermissions;

    public SettingsStore settings;
    public RecordingRepository repository;
    public RecordingFinishTask finishTask;
    public AlertDialog deviceDialog;
    /** Device selection dialog content: the checkbox list, its rows and the "none found" text. */
    public LinearLayout dialogDeviceList;
    /**
     * Holds the checkboxes of the device dialog, keyed by a device string.
     */
    public final HashMap<String, CheckBox> deviceCheckBoxes = new HashMap<>();
    public TextView emptyView;
    /**
     * Belongs to this activity; calibrationHandler and calibrationTask sit beside it and both run
     * on the main looper.
     */
    public final AltitudeCalibrator calibrator = new AltitudeCalibrator();
    public final Handler calibrationHandler = new Handler(Looper.getMainLooper());
    public RecordingUiUpdater calibrationTask;
    public BleHeartRateManager bleManager;
    /**
     * Tracks the selected device set; updateDeviceButtonText counts its keys, and
     * refreshDeviceViews and saveSelectedDevices read its snapshot.
     */
    public DeviceSetTracker deviceTracker;
    public LinearLayout deviceListLayout;
    public TextView deviceStatusView;

    public TileTask tileTask;

    public ActivityResultLauncher healthPermissionLauncher;
    public ActivityResultLauncher folderPickerLauncher;

    public MaterialButtonToggleGroup navToggleGroup;
    public MaterialButton trendsButton;
    public MaterialButton recordButton;
    public NavButtonController navController;

    public final HashMap<String, Boolean> selectionCache = new HashMap<>();

    /**
     * Each of these per-device view maps is keyed by BLE address, and it is the address, not the
     * name, that the callbacks and refreshDeviceViews use for lookup.
     */
    public final ConcurrentHashMap<String, TextView> bpmViews = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, TextView> badgeViews = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, TextView> hrvViews = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, TextView> spo2Views = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ZoneBarView> zoneBars = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, TextView> nameViews = new ConcurrentHashMap<>();
    /**
     * Holds the names found by the current discovery; openDeviceSelection clears it before each
     * scan.
     */
    public final HashSet<String> discovered = new HashSet<>();
    /** The names listed in the open device dialog: the same set as discovered. */
    public final HashSet<String> listedDevices = discovered;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public RecordingUiUpdater delayedUpdate;
    public Handler discoveryHandler;
    public RecordingUiUpdater discoveryTimeout;
    /**
     * Registered in a field initializer, so the registration happens while the activity is being
     * constructed, before it starts, as the Activity Result API requires.
     */
    public final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));

    /**
     * The same instance must go to bindService and to unbindService in onDestroy, because Android
     * matches the unbind to the connection object.
     */
    public final ServiceConnector serviceConnection = new ServiceConnector(0, this);

    /** Refresh the name, heart rate, HRV, SpO2 and badge views of each selected device. */
    public static void refreshDeviceViews(RecordingActivity activity) {
        // Reads the clock once so that every device in this pass is judged against the same now.
        long now = System.currentTimeMillis();
        DeviceRegistry registry = DeviceRegistry.getInstance(activity);
        int secondaryColor = activity.getSecondaryTextColor();
        // Only devices currently in the tracker are refreshed; views for devices outside the
        // selection are left as they are.
        Set<String> selected = activity.deviceTracker.devicesSnapshot();
        for (String name : selected) {
            String address = null;
            // Finds the address linearly by name, and the first entry with a matching name wins,
            // so two entries sharing a name resolve to whichever the map yields first.
            for (DeviceEntry entry : activity.deviceEntries.values()) {
                if (entry.name.equals(name)) {
                    address = entry.address;
                    break;
                }
            }
            if (address == null) continue;

            boolean connected = activity.bleManager.connectedAddresses.contains(address);
            Long lastSample = activity.bleManager.lastNotifyByAddress.get(address);
            // A missing timestamp becomes 0, which means the device has never sent a sample; the
            // staleness test below then ignores time and clears the reading only on disconnect.
            long lastSampleTime = lastSample != null ? lastSample : 0L;
            BleDevice device = registry.getDevice(address);
            if (device == null) continue;

            TextView nameView = activity.nameViews.get(address);
            if (nameView != null) {
                String displayName = device.getDisplayName();
                // Compares the text before setting it, so an unchanged name causes no text update.
                if (displayName != null && !displayName.contentEquals(nameView.getText())) {
                    nameView.setText(displayName);
                }
            }

            // Clear the reading when disconnected or when no sample arrived for 10 seconds
            if (!connected || lastSampleTime > 0L && now - lastSampleTime > 10000L) {
                TextView bpmView = activity.bpmViews.get(address);
                // Skips the write and the log when the placeholder is already shown, so a stale
                // device logs its clearing once rather than on every tick.
                if (bpmView != null && !"-- bpm".contentEquals(bpmView.getText())) {
                    AppLogger.debug("RecordingActivity",
                            "ticker: clearing " + name + " (was: " + bpmView.getText() + ")");
                    bpmView.setText("-- bpm");
                    bpmView.setTextColor(activity.getPrimaryTextColor());
                }
            }

            TextView hrvView = activity.hrvViews.get(address);
            if (hrvView != null) {
                // Shows HRV only for a connected device with a positive RMSSD and an RR timestamp
                // no older than 60 s; otherwise the view is emptied and removed from layout.
                if (connected && device.lastRrTimestampMs > 0L && now - device.lastRrTimestampMs <= 60000L
                        && device.lastHrvRmssd > 0.0) {
                    // The cast truncates, so an RMSSD of 42.9 is shown as HRV 42 ms.
                    hrvView.setText("  HRV " + (int) device.lastHrvRmssd + " ms");
                    hrvView.setTextColor(secondaryColor);
                    hrvView.setVisibility(View.VISIBLE);
                } else {
                    hrvView.setText("");
                    hrvView.setVisibility(View.GONE);
                }
            }

            TextView spo2View = activity.spo2Views.get(address);
            if (spo2View != null) {
                // Uses the same 60 s freshness window as HRV, applied to the SpO2 timestamp, and
                // also requires a positive value.
                if (connected && device.lastSpo2TimestampMs > 0L && now - device.lastSpo2TimestampMs <= 60000L
                        && device.lastSpo2 > 0) {
                    spo2View.setText("  SpO2 " + device.lastSpo2 + "%");
                    spo2View.setTextColor(secondaryColor);
                    spo2View.setVisibility(View.VISIBLE);
                } else {
                    spo2View.setText("");
                    spo2View.setVisibility(View.GONE);
                }
            }

            TextView badgeView = activity.badgeViews.get(address);
            if (badgeView != null) {
                DeviceCapabilities capabilities = device.capabilities;
                // Hides the badge only when service discovery has finished and found no heart-rate
                // measurement characteristic; while discovery is still pending the badge stays
                // visible.
                if (capabilities.discoveryCompleted && !capabilities.hasHeartRateMeasurementChar) {
                    badgeView.setVisibility(View.GONE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /** Convert density-independent pixels to pixels. */
    public static int dpToPx(Context context, int dp) {
        // Example: 8 dp at a density of 2.75 gives 22.0, which rounds to 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Schedule background work when resuming while bound to the service.
     */
    public void startRecordingTask() {
        // Runs on the disk I/O executor, so the task must not touch views directly unless it posts
        // back to the main thread.
        AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 2));
    }

    /** Bind to the recording service, logging how long it took. */
    public void bindToService() {
        Intent serviceIntent = new Intent(this, RecordingService.class);
        long t0 = System.currentTimeMillis();
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later
        // through serviceConnection, so the logged time covers only the bindService call itself.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        AppLogger.verbose("Transition", "Record.bindToService: " + (System.currentTimeMillis() - t0) + "ms");
    }

    /**
     * Request the Health Connect permissions if Health Connect is available
     * on this device, then bind to the recording service.
     */
    public void syncHealthPermissions() {
        AppLogger.debug("RecordingActivity",
                "Checking Health Connect permissions...");

        // Requests permissions only when Health Connect is available; in both cases execution
        // falls through to bindToService.
        if (HealthSharingHelper.isHealthConnectAvailable(healthPermissions.a)) {
            Set<String> health = n_2.k();
            // Copies the base set into a HashSet, so the two write permissions added below are not
            // duplicated if the set already contains them.
            Set<String> permissionsToRequest = new HashSet<>(health);
            // HealthPermission.getWritePermission for HeartRateRecord and
            // HeartRateVariabilityRmssdRecord.
            permissionsToRequest.addAll(java.util.Arrays.asList(
                    "android.permission.health.WRITE_HEART_RATE",
                    "android.permission.health.WRITE_HEART_RATE_VARIABILITY"));
            healthPermissionLauncher.launch(permissionsToRequest);
        } else {
            AppLogger.debug("RecordingActivity",
                    "Health Connect not available, skipping");
        }

        // Binds here whatever happens with Health Connect, because the launcher result arrives
        // asynchronously and is not awaited.
        bindToService();
    }

    /** True when both Bluetooth runtime permissions are granted. */
    public boolean hasBlePermissions() {
        // Requires both SCAN and CONNECT to be granted; a single grant returns false.
        return HealthSharingHelper.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
            && HealthSharingHelper.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Update the GPS Status field with the latest fix info from the service. */
    public void updateGpsStatus() {
        // Returns early while unbound, since every branch below reads service state.
        if (recordingService == null) return;

        // A stale fix replaces speed, distance and altitude with dashes and returns, so the old
        // location is not drawn under the Searching label.
        if (recordingService.isGpsStale()) {
            gpsStatusView.setText("Searching…");
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorOnSurfaceVariant, tv, true);
            gpsStatusView.setTextColor(tv.data);
            speedView.setText("---");
            distanceView.setText("---");
            altitudeView.setText("---");
            return;
        } else if (recordingService.hasPressure) {
            float spread = recordingService.rawPressure;
            gpsStatusView.setText("🚫 Weak signal (±" + Math.round(spread) + "m) · ignoring");
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorError, tv, true);
            gpsStatusView.setTextColor(tv.data);
        } else {
            // Otherwise the service supplies its own status text in the neutral variant color.
            gpsStatusView.setText(recordingService.gpsStatus());
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorOnSurfaceVariant, tv, true);
            gpsStatusView.setTextColor(tv.data);
        }

        Location loc = recordingService.gpsTracker.lastLocation;
        // With no location yet, the speed, distance and altitude views keep whatever text they
        // last had.
        if (loc != null) {
            float spd = recordingService.gpsTracker.speedKmh;
            // Speeds under 1 km/h are shown as zero; for example 0.7 shows 0.0 km/h and 12.34
            // shows 12.3 km/h.
            if (spd < 1f) {
                speedView.setText("0.0 km/h");
            } else {
                speedView.setText(String.format("%.1f km/h", spd));
            }

            // Falls back to 0.00 km when the service has no session state yet.
            distanceView.setText(String.format("%.2f km", recordingService.state != null
                    ? (float) recordingService.state.distanceTracker.totalKm : 0.0f));
            altitudeView.setText(String.format("%.0f m", loc.getAltitude()));
        }
    }

    public void resetSession() {
        // Clears recording before startDiscoveryTimeout runs below, because that method returns at
        // once while recording is true.
        recording = false;
        sessionStarted = false;
        // IDLE maps to the first case of applyRecordingState, which shows START and hides save and
        // discard.
        applyRecordingState(RecordingState.IDLE);
        selectDevicesButton.setEnabled(true);
        speedView.setText("0.0 km/h");
        distanceView.setText("0.00 km");
        altitudeView.setText("--- m");
        elapsedView.setText("00:00:00");
        gpsStatusView.setText("Searching...");

        // Restart GPS
        if (recordingService != null) {
            // Restarts GPS only when bound; before the bind completes, the GPS restart is skipped.
            recordingService.startGps();
        }

        // Schedule the live UI refresh
        scheduleUiUpdate();

        // Restart discovery scan
        startDiscoveryTimeout();
        if (bleManager != null) bleManager.startScan();
    }

    /** Resolve the theme's primary text color. */
    public int getPrimaryTextColor() {
        TypedArray a = obtainStyledAttributes(new int[]{
                android.R.attr.textColorPrimary});
        // Falls back to black when the theme does not define the attribute, and the TypedArray is
        // recycled before returning.
        int color = a.getColor(0, android.graphics.Color.BLACK);
        a.recycle(); return color;
    }

    /** Resolve the theme's secondary text color (used for subtle informational text). */
    public int getSecondaryTextColor() {
        TypedArray a = obtainStyledAttributes(new int[]{
                R.attr.colorOnSurfaceVariant});
        // Falls back to gray when colorOnSurfaceVariant cannot be resolved.
        int color = a.getColor(0, android.graphics.Color.GRAY);
        a.recycle(); return color;
    }

    /** Persist the currently selected devices in the background. */
    public void saveSelectedDevices() {
        // Reads the selection here on the calling thread and hands that set to the saver, which
        // runs on the disk I/O executor.
        Set<String> selected = deviceTracker.devicesSnapshot();
        AppLogger.debug("RecordingActivity", "Saving selected devices: " + selected);
        AppExecutors.getInstance().diskIo.execute(new DeviceSelectionSaver(this, selected, 1));
    }

    /** Open the BLE scan dialog and start discovery. */
    public void openDeviceSelection() {
        AppLogger.debug("RecordingActivity", "Opening device selection dialog");

        // Dismisses an already open dialog first so that two selection dialogs are not stacked.
        if (deviceDialog != null && deviceDialog.isShowing()) deviceDialog.dismiss();

        // Start BLE discovery
        if (bleManager != null && !bleManager.scanning) {
            bleManager.startScan();
            AppLogger.debug("RecordingActivity", "BLE discovery started");
        }
        // Also empties listedDevices, which refers to the same set, before the dialog task runs.
        discovered.clear();
        AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 8));
    }

    /** Schedule the discovery timeout task to run after 15 seconds (not while recording). */
    public void startDiscoveryTimeout() {
        if (recording) return;
        // Cancels first so at most one timeout is pending; repeated calls move the 15 s deadline
        // forward instead of adding more timeouts.
        cancelDiscoveryTimeout();
        discoveryHandler = new Handler(Looper.getMainLooper());
        discoveryTimeout = new RecordingUiUpdater(this, 4);
        discoveryHandler.postDelayed(discoveryTimeout, 15000L);
    }

    /** Schedule an immediate GPS/status update on the main thread (safely cancels any pending). */
    public void scheduleUiUpdate() {
        // Removes any earlier immediate update so that a single one is queued.
        cancelImmediateUpdate();
        immediateUpdate = new RecordingUiUpdater(this, 2);
        mainHandler.post(immediateUpdate);
        // Also updates the GPS status now, synchronously, in addition to the posted updater.
        updateGpsStatus();
    }

    /** Cancel the discovery timeout if it's running. */
    public void cancelDiscoveryTimeout() {
        if (discoveryHandler != null && discoveryTimeout != null) {
            discoveryHandler.removeCallbacks(discoveryTimeout);
        }
        // The fields are nulled even when nothing was pending, so later calls and the removal in
        // onDestroy have nothing left to cancel.
        discoveryHandler = null;
        discoveryTimeout = null;
    }

    /** Cancel a pending immediate update. */
    public void cancelImmediateUpdate() {
        // Does nothing when no update is pending, so calling it twice is harmless.
        if (immediateUpdate != null) {
            mainHandler.removeCallbacks(immediateUpdate);
            immediateUpdate = null;
        }
    }

    /** Update UI to reflect the current recording state. */
    public void applyRecordingState(RecordingState state) {
        // Switches on ordinal, so cases 0, 1 and 2 depend on the declaration order of
        // RecordingState; any other ordinal leaves the buttons unchanged.
        switch (state.ordinal()) {
            case 0:
                startPauseButton.setText("START RECORDING");
                startPauseButton.setIcon(null);
                startPauseButton.setBackgroundTintList(null);
                // Idle and paused both draw an outlined button with a 2 dp stroke in the primary
                // color and no fill.
                startPauseButton.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                startPauseButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primaryColor)));
                startPauseButton.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
                saveButton.setVisibility(View.GONE);
                discardButton.setVisibility(View.GONE);
                break;
            case 1:
                startPauseButton.setText("PAUSE");
                startPauseButton.setIconResource(android.R.drawable.ic_media_pause);
                // While recording, the button is filled with the primary color, the stroke is
                // removed, and the text uses colorOnPrimary so it stays readable on the fill.
                startPauseButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primaryColor)));
                startPauseButton.setStrokeWidth(0);
                { TypedValue tv = new TypedValue(); getTheme().resolveAttribute(R.attr.colorOnPrimary, tv, true); startPauseButton.setTextColor(tv.data); }
                // Save and discard are offered during both recording and pause, and hidden only
                // when idle.
                saveButton.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                startPauseButton.setText("RESUME");
                startPauseButton.setIconResource(android.R.drawable.ic_media_play);
                startPauseButton.setBackgroundTintList(null);
                startPauseButton.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                startPauseButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primaryColor)));
                startPauseButton.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
                saveButton.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /** Device selection is locked while a recording runs. */
    public void updateControls() {
        selectDevicesButton.setEnabled(!recording);
    }

    /** The selection changed: update the button, store the selection and rebuild the device rows. */
    public void onDevicesChanged() {
        updateDeviceButtonText();
        saveSelectedDevices();
        // The same background task that onResume starts also runs here, after the new selection
        // has been handed to the saver.
        startRecordingTask();
    }

    /** Update the "Select Devices" button text. */
    public void updateDeviceButtonText() {
        // Example: 0 gives the prompt text, 1 gives 1 device selected, and 3 gives 3 devices
        // selected.
        int n = deviceTracker.keys.size();
        selectDevicesButton.setText(n == 0
            ? "Select heart rate device(s)"
            : n + " device" + (n > 1 ? "s" : "") + " selected");
    }

    @Override
    public void onHeartRate(int bpm, String address) {
        // Looks up views by address on the calling thread and posts work only for the views that
        // exist, so a device without a row causes no UI work.
        TextView tv = bpmViews.get(address);
        if (tv != null) {
            runOnUiThread(new DeferredUiTask(this, bpm, tv, 1));
        }
        ZoneBarView bar = zoneBars.get(address);
        if (bar != null) {
            runOnUiThread(new DeferredUiTask(this, bar, bpm, 2));
        }
    }

    @Override
    public void onSample(HeartRateSample sample) {
        // Forwards each sample to the main thread; the dispatch task carries this activity and the
        // sample.
        runOnUiThread(new DispatchTask(this, 7, sample));
    }

    @Override
    public void onStateChanged(boolean isRecording, boolean sessionActive) {
        // Applies the service's recording and session flags on the main thread through the
        // updater.
        runOnUiThread(new RecordingStateUpdater(this, isRecording, sessionActive));
    }

    @Override
    public void finish() {
        // The exception is never thrown; it only captures the call stack so the log shows who
        // closed the screen, and it is logged only when DEBUG is enabled.
        Exception stack = new Exception("Dump stack");
        LogLevel level = LogLevel.DEBUG;
        if (AppLogger.isLoggable(level)) {
            AppLogger.log(level, "RecordingActivity", "finish() called", stack);
            Log.d("RecordingActivity", "finish() called", stack);
        }
        // Always delegates, so the logging cannot keep the activity from finishing.
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug("RecordingActivity", "onCreate");
        setContentView(R.layout.activity_recording);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar acts as the action bar, and its title is cleared so that the toolbar shows
        // no title.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // Initialise UI references
        startPauseButton = findViewById(R.id.btn_start_pause_resume);
        saveButton = findViewById(R.id.btn_save);
        discardButton = findViewById(R.id.btn_discard);

        selectDevicesButton = findViewById(R.id.btn_select_devices);
        sampleIntervalButton = findViewById(R.id.btn_sample_interval);
        selectedDevicesContainer = findViewById(R.id.selected_devices_container);

        speedView = findViewById(R.id.speed);
        distanceView = findViewById(R.id.distance);
        altitudeView = findViewById(R.id.altitude);
        elapsedView = findViewById(R.id.elapsed);
        gpsStatusView = findViewById(R.id.gps_status);

        long bleMgrStart = System.currentTimeMillis();
        // Times the manager lookup for the transition log.
        bleManager = BleHeartRateManager.getInstance(this);
        AppLogger.verbose("Transition", "Record.onCreate.bleManager: " + (System.currentTimeMillis() - bleMgrStart) + "ms");
        healthPermissions = new n_2(this, 5);
        settings = (SettingsStore) ((PaiesqueApplication) getApplication()).dataManager.settings;
        repository = ((PaiesqueApplication) getApplication()).dataManager.getRepository();
        // The tracker reports selection changes through this handler, which is one of three
        // ActivityResultHandler instances this activity creates with different codes.
        deviceTracker = new DeviceSetTracker(new ActivityResultHandler(this, 0));
        tileTask = new TileTask(0, 7);
        AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 11));

        // Folder picker for the export folder
        folderPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));

        speedView.setOnLongClickListener(new RecordingLongClickListener(this, 2));

        discardButton.setOnLongClickListener(new RecordingLongClickListener(this, 3));

        // Button listeners
        startPauseButton.setOnClickListener(new RecordingClickListener(this, 1));
        saveButton.setOnClickListener(new RecordingClickListener(this, 2));
        // Routes every BLE callback to this activity; onDestroy clears these same six fields so
        // the manager stops referencing it.
        bleManager.heartRateListener = this;
        bleManager.batteryListener = this;
        bleManager.measurementListener = this;
        bleManager.deviceInfoListener = this;
        bleManager.recordingActivity = this;
        bleManager.retryTask = new ByteBufferPool(28, this);
        selectDevicesButton.setOnClickListener(new RecordingClickListener(this, 3));
        sampleIntervalButton.setOnClickListener(new RecordingClickListener(this, 0));
        gpsStatusView.setOnLongClickListener(new RecordingLongClickListener(this, 0));

        healthPermissionLauncher = HealthSharingHelper.registerHealthPermissionLauncher(this, new ResultConsumer(1, this));

        altitudeView.setOnLongClickListener(new RecordingLongClickListener(this, 1));

        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // True only when the system has a default barometer; a missing SensorManager also counts
        // as no sensor.
        hasPressureSensor = sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;

        long resumeStart = System.currentTimeMillis();

        // Check and request permissions, or start resume flow directly
        AppLogger.debug("RecordingActivity", "Checking permissions...");
        List<String> needed = new ArrayList<>();
        // The two Bluetooth permissions are requested together whenever either one is missing.
        if (!hasBlePermissions()) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (HealthSharingHelper.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Notifications are requested but not required; onRequestPermissionsResult skips them when
        // deciding whether to continue.
        if (HealthSharingHelper.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.POST_NOTIFICATIONS);

        // Readiness needs Bluetooth and fine location only, so a missing notification permission
        // does not clear this flag.
        hasPermissions = hasBlePermissions() && !needed.contains(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!needed.isEmpty()) {
            // Code 100 equals REQUEST_CODE, which onRequestPermissionsResult checks; health
            // permissions and binding then happen there after the grant.
            HealthSharingHelper.requestPermissionsSafely(this, needed.toArray(new String[0]), 100);
        } else {
            // With nothing left to ask for, goes straight to health permissions and the service
            // bind.
            syncHealthPermissions();
        }
        AppLogger.verbose("Transition", "Record.onCreate.checkPermissionsAndResume: " + (System.currentTimeMillis() - resumeStart) + "ms");

        // Bottom nav group
        navToggleGroup = findViewById(R.id.nav_toggle_group);
        trendsButton = findViewById(R.id.btn_trends);
        recordButton = findViewById(R.id.btn_record);
        MaterialButton analysisButtonLocal = findViewById(R.id.btn_analysis);
        // The controller receives the three nav buttons and marks btn_record as the current
        // screen; its update is cancelled in onPause and onDestroy and scheduled again in
        // onResume.
        navController = new NavButtonController(this, navToggleGroup,
                trendsButton, recordButton, analysisButtonLocal, R.id.btn_record);
        navController.scheduleUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recording_menu, menu);
        MenuItem batterySaverItem = menu.findItem(R.id.action_battery_saver_gps);
        if (batterySaverItem != null) {
            // Shows the stored battery-saver setting, which defaults to off when it has never been
            // set.
            batterySaverItem.setChecked(settings.getBooleanSetting("battery_saver_gps", false));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("RecordingActivity", "onDestroy");
        // Removes every pending callback posted by this activity so that none runs against a
        // destroyed activity.
        cancelDiscoveryTimeout();
        if (stopTask != null) {
            mainHandler.removeCallbacks(stopTask);
        }
        if (finishTask != null) {
            mainHandler.removeCallbacks(finishTask);
        }
        if (bound) {
            // GPS is stopped only when the service has no active recording and its own session is
            // inactive, so a recording keeps receiving locations after the screen closes.
            if (!RecordingService.recordingActive) {
                // No active session: stop GPS before unbinding.
                RecordingService service = recordingService;
                // While a session is active, location updates continue.
                if (service.gpsStarted && !service.sessionActive) {
                    GpsTracker2 tracker = service.gpsTracker;
                    LocationManager locationManager = tracker.locationManager;
                    if (locationManager != null) {
                        GpsTracker listener = tracker.locationListener;
                        if (listener != null) {
                            // Removes the listener from LocationManager and clears the reference,
                            // then marks GPS as stopped so startGps can begin again later.
                            locationManager.removeUpdates(listener);
                            tracker.locationListener = null;
                        }
                    }
                    AppLogger.debug("GpsTracker", "GPS tracking stopped");
                    service.gpsStarted = false;
                }
            }
            // Detaches this activity from the service listeners before unbinding, so the service
            // does not call back into a destroyed screen.
            if (recordingService != null) recordingService.listeners.remove(this);
            unbindService(serviceConnection);
            bound = false;
        }
        mainHandler.removeCallbacks(pendingUpdate);
        cancelImmediateUpdate();
        if (delayedUpdate != null) {
            uiHandler.removeCallbacks(delayedUpdate);
            delayedUpdate = null;
        }
        if (bleManager != null) {
            // Clears every callback field this activity set in onCreate.
            bleManager.heartRateListener = null;
            bleManager.batteryListener = null;
            bleManager.measurementListener = null;
            bleManager.deviceInfoListener = null;
            bleManager.recordingActivity = null;
            bleManager.retryTask = null;
        }
        // Scanning and the posted manager task run only when no recording is active, so a running
        // recording keeps its BLE work.
        if (bleManager != null && !RecordingService.recordingActive) {
            bleManager.stopScan2();
        }
        if (bleManager != null && !RecordingService.recordingActive) {
            BleHeartRateManager manager = bleManager;
            manager.workerHandler.post(new DispatchRunnable(27, manager));
        }
        // Repeats the GPS stop for a service reference that remains after the bound block; when
        // that block already ran, gpsStarted is false and this does nothing.
        if (recordingService != null && !RecordingService.recordingActive) {
            RecordingService service = recordingService;
            if (service.gpsStarted && !service.sessionActive) {
                GpsTracker2 tracker = service.gpsTracker;
                LocationManager locationManager = tracker.locationManager;
                if (locationManager != null) {
                    GpsTracker listener = tracker.locationListener;
                    if (listener != null) {
                        locationManager.removeUpdates(listener);
                        tracker.locationListener = null;
                    }
                }
                AppLogger.debug("GpsTracker", "GPS tracking stopped");
                service.gpsStarted = false;
            }
        }
        if (navController != null) navController.cancelUpdate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each settings item runs a task on the disk I/O executor, identified by a code, and
        // consumes the event by returning true.
        if (id == R.id.action_speed_settings) {
            AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 1));
            return true;
        } else if (id == R.id.action_ascent_thresholds) {
            AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 4));
            return true;
        } else if (id == R.id.action_distance_settings) {
            AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 3));
            return true;
        } else if (id == R.id.action_gps_accuracy) {
            AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 5));
            return true;
        } else if (id == R.id.action_sample_interval) {
            SettingsStore ss = settings;
            // Passes the settings store along with this activity to the dispatch task.
            AppExecutors.getInstance().diskIo.execute(new DispatchTask(this, 4, ss));
            return true;
        } else if (id == R.id.action_altitude_options) {
            AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 4));
            return true;
        } else if (id == R.id.action_hrv_settings) {
            AppExecutors.getInstance().diskIo.execute(new RecordingTask(this, 0));
            return true;
        } else if (id == R.id.action_select_export_folder) {
            // Asks for a document tree with read and write grants; the chosen folder comes back
            // through folderPickerLauncher's handler.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            folderPickerLauncher.launch(intent);
            return true;
        } else if (id == R.id.action_battery_saver_gps) {
            // Flips the checked state and stores the new value before applying it, so the menu and
            // the setting stay in step.
            boolean wasChecked = item.isChecked();
            item.setChecked(!wasChecked);
            settings.putGeneralBoolean("battery_saver_gps", !wasChecked);
            // Apply immediately to a running GPS tracker
            if (recordingService != null && bound) {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                // With the screen off and the saver just enabled, GPS slows to the recording
                // sample interval; for example 5 s becomes 5000 ms.
                if (pm != null && !pm.isInteractive() && !wasChecked) {
                    long interval = TimeUnit.SECONDS.toMillis(settings.getRecordingSampleInterval());
                    recordingService.gpsTracker.setUpdateInterval(interval);
                } else if (pm != null && pm.isInteractive()) {
                    recordingService.gpsTracker.setUpdateInterval(1000L);
                } else if (wasChecked) {
                    recordingService.gpsTracker.setUpdateInterval(1000L);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelDiscoveryTimeout();
        // The dialog is dismissed and dropped so it does not remain attached to a paused activity.
        if (deviceDialog != null && deviceDialog.isShowing()) {
            deviceDialog.dismiss();
            deviceDialog = null;
        }
        // Keeps scanning when either this screen or the service reports an active recording.
        if (bleManager != null && !recording && !RecordingService.recordingActive) {
            bleManager.stopScan2();
        }
        if (navController != null) navController.cancelUpdate();
        cancelImmediateUpdate();
        AppLogger.info("RecordingActivity", "Recording paused by user");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the request made in onCreate, matched by the same code 100.
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                    continue; // notification permission is non-blocking
                }
                // Any denied Bluetooth or location permission stops the flow here, and the start
                // button stays disabled, so no recording can start without them.
                if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    android.widget.Toast.makeText(this,
                            "Bluetooth and Location permissions are required.",
                            android.widget.Toast.LENGTH_LONG).show();
                    startPauseButton.setEnabled(false);
                    return;          // don't proceed with health permissions
                }
            }
            // Reached only when every required permission was granted; it then goes on to health
            // permissions and the bind.
            hasPermissions = true;
            syncHealthPermissions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When bound with a connected service the screen refreshes; when bound but still waiting
        // for the connection, it does nothing until the connection arrives.
        if (bound && recordingService != null) {
            startRecordingTask();
            if (recording) {
                if (pendingUpdate != null) {
                    // Removes the update before posting it again, so resuming never leaves two
                    // copies of pendingUpdate queued.
                    mainHandler.removeCallbacks(pendingUpdate);
                    mainHandler.post(pendingUpdate);
                }
                updateGpsStatus();
            } else {
                // Not recording: refresh the live status
                scheduleUiUpdate();
            }
        } else if (!bound) {
            // Binds here when onCreate did not, for example while the permission request is still
            // open.
            bindToService();
        }
        // Restarts the 15 s discovery timeout cancelled in onPause, but only while not recording.
        if (!recording) startDiscoveryTimeout();
        // Highlight the Record nav button
        if (navToggleGroup != null) navToggleGroup.check(R.id.btn_record);
        if (navController != null) navController.scheduleUpdate();
        AppLogger.info("RecordingActivity", "Resumed by user");
    }
}
