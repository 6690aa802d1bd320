/*
 * Runs one of sixteen recording-screen jobs chosen by `caseId`. Most read the repository or
 * settings inside `run` and then hand the result to the UI through `runOnUiThread`, wrapped in a
 * dialog or UI task. Several build option arrays for a settings dialog and pick the index that
 * matches the saved value. Others reconnect tracked BLE devices, load and cache the selected
 * devices, stop scanning, or refresh device views. Cases 10, 12 and 13 do the same refresh, and
 * any unmatched id dismisses the device dialog.
 */
package app.device;

import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.recording.RecordingActivity;

import app.core.SettingsStore;
import app.log.AppLogger;
import app.task.DeviceStatusTask;

public final class RecordingTask implements Runnable {
    /**
     * Values 0 to 14 have their own branch; every other value takes the default branch.
     */
    public final int caseId;
    public final RecordingActivity activity;

    public RecordingTask(RecordingActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (caseId) {
            case 14:
                RecordingActivity recordingActivity = this.activity;
                // Stops the scan only if one is running; both paths return without further work.
                if (recordingActivity.bleManager.scanning) {
                    AppLogger.debug("RecordingActivity", "All selected devices connected, stopping BLE scan");
                    recordingActivity.bleManager.stopScan2();
                    return;
                }
                return;
            case 13:
                RecordingActivity recordingActivity2 = this.activity;
                // The refresh is skipped once the activity is finishing; cases 12 and 10 repeat
                // this exact branch.
                if (!recordingActivity2.isFinishing()) {
                    RecordingActivity.refreshDeviceViews(recordingActivity2);
                    return;
                }
                return;
            case 12:
                RecordingActivity recordingActivity3 = this.activity;
                if (!recordingActivity3.isFinishing()) {
                    RecordingActivity.refreshDeviceViews(recordingActivity3);
                    return;
                }
                return;
            case 11:
                RecordingActivity recordingActivity4 = this.activity;
                // The permanent database is opened before the settings are read. The two values
                // are then handed to a DeviceStatusTask in mode 3 on the UI thread.
                recordingActivity4.repository.openPermanentDatabase();
                int recordingSampleInterval = recordingActivity4.settings.getRecordingSampleInterval();
                int recordingGpsAccuracyThreshold = recordingActivity4.settings.getRecordingGpsAccuracyThreshold();
                recordingActivity4.runOnUiThread(new DeviceStatusTask(recordingActivity4, recordingSampleInterval, recordingGpsAccuracyThreshold, 3));
                return;
            case 10:
                RecordingActivity recordingActivity5 = this.activity;
                if (!recordingActivity5.isFinishing()) {
                    RecordingActivity.refreshDeviceViews(recordingActivity5);
                    return;
                }
                return;
            case 9:
                RecordingActivity recordingActivity6 = this.activity;
                // Reconnection runs only while recording and only for names the tracker currently
                // holds.
                if (recordingActivity6.recording) {
                    Set<String> names = recordingActivity6.deviceTracker.devicesSnapshot();
                    if (!names.isEmpty()) {
                        Map<String, String> nameToAddress = new HashMap<>();
                        // `deviceEntries` is keyed by address with the name in the entry, so this
                        // builds the reverse map; if two entries share a name, the later one in
                        // iteration order wins.
                        for (Map.Entry<String, DeviceEntry> e : recordingActivity6.deviceEntries.entrySet()) {
                            nameToAddress.put(e.getValue().name, e.getKey());
                        }
                        List<DeviceInfo2> dbDevices = null;
                        for (String name : names) {
                            if (!nameToAddress.containsKey(name)) {
                                // The full device list is loaded lazily, at most once, and only if
                                // some tracked name is missing from the cache.
                                if (dbDevices == null) dbDevices = recordingActivity6.repository.getAllDevices();
                                for (DeviceInfo2 d : dbDevices) {
                                    // The first stored device with the same name and a non-null
                                    // address supplies the address.
                                    if (name.equals(d.name) && d.bleAddress != null) {
                                        nameToAddress.put(name, d.bleAddress);
                                        break;
                                    }
                                }
                            }
                        }

                        DeviceRegistry manager = DeviceRegistry.getInstance(recordingActivity6);
                        for (String name : names) {
                            String address = nameToAddress.get(name);
                            // Names that still lack an address are skipped, as are addresses
                            // already connected. The registry's display name is preferred, with
                            // the tracked name as fallback.
                            if (address != null && !recordingActivity6.bleManager.connectedAddresses.contains(address)) {
                                BleDevice device = manager.getDevice(address);
                                String displayName = device != null ? device.getDisplayName() : name;
                                AppLogger.debug("RecordingActivity", "Periodic retry: reconnecting " + displayName + " (" + address + ")");
                                recordingActivity6.bleManager.connect(displayName, address);
                            }
                        }
                    }
                }
                return;
            case 8:
                RecordingActivity recordingActivity7 = this.activity;
                // Loads every stored device and passes the list to a RecordingUiTask in mode 3.
                ArrayList dbDevices = recordingActivity7.repository.getAllDevices();
                recordingActivity7.runOnUiThread(new RecordingUiTask(recordingActivity7, dbDevices, 3));
                return;
            case 7:
                RecordingActivity recordingActivity8 = this.activity;
                // A missing setting yields "[]" and so an empty set. On malformed JSON the error
                // is logged, and ids parsed before the failure stay in the set, because each one
                // is added as it is read.
                String idsJson = recordingActivity8.settings.getStringOrDefault("selected_device_ids", "[]");
                final Set<Long> selectedIds = new HashSet<>();
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(idsJson);
                    for (int i = 0; i < arr.length(); i++) selectedIds.add(arr.getLong(i));
                } catch (Exception e) {
                    AppLogger.error("RecordingActivity", "Error loading selected device ids", e);
                }
                ArrayList filtered = new ArrayList();
                for (DeviceInfo2 d : recordingActivity8.repository.getAllDevices()) {
                    // A device is kept only if its id is selected and its name is non-empty. Kept
                    // devices that have an address also replace any cached entry under that
                    // address.
                    if (selectedIds.contains(d.deviceId)
                            && d.name != null && !d.name.isEmpty()) {
                        filtered.add(d);
                        // Remember the device's entry under its BLE address.
                        if (d.bleAddress != null) {
                            recordingActivity8.deviceEntries.put(d.bleAddress,
                                    new app.device.DeviceEntry(d.name, d.bleAddress, 0));
                        }
                    }
                }
                recordingActivity8.runOnUiThread(new RecordingUiTask(recordingActivity8, filtered, 1));
                return;
            case 6:
                RecordingActivity recordingActivity9 = this.activity;
                ArrayList result = new ArrayList();
                // Each tracked name is resolved first through the cache, then through the first
                // stored device with that name; a stored match may still carry a null address.
                for (String name : recordingActivity9.deviceTracker.devicesSnapshot()) {
                    String address = null;
                    for (DeviceEntry e : recordingActivity9.deviceEntries.values()) {
                        if (e.name.equals(name)) {
                            address = e.address;
                            break;
                        }
                    }
                    if (address == null) {
                        for (DeviceInfo2 d : recordingActivity9.repository.getAllDevices()) {
                            if (name.equals(d.name)) {
                                address = d.bleAddress;
                                break;
                            }
                        }
                    }
                    // Names with no address are left out of the result.
                    if (address == null) continue;
                    // The scan result for the address is stored through the sixth upsert argument.
                    // An id of -1 drops the device from the result.
                    long id = recordingActivity9.repository.upsertDevice(name, address, null, null, null, (String) recordingActivity9.bleManager.scanResults.get(address), null);
                    if (id != -1L) {
                        DeviceInfo2 d = recordingActivity9.repository.getDevice(id);
                        // If the row cannot be read back by id, a minimal device is built from the
                        // id, name and address already known.
                        if (d == null) {
                            d = new DeviceInfo2();
                            d.deviceId = id;
                            d.name = name;
                            d.bleAddress = address;
                        }
                        result.add(d);
                    }
                }
                recordingActivity9.runOnUiThread(new RecordingUiTask(recordingActivity9, result, 2));
                return;
            case 5:
                RecordingActivity recordingActivity10 = this.activity;
                SettingsStore dm = recordingActivity10.settings;
                int currentAccuracy = dm.getRecordingGpsAccuracyThreshold();
                // Thresholds are in metres, with 0 labelled "No limit". A saved 20 selects index 3
                // ("20 m"), while a value not in the list leaves index 0, the "No limit" entry.
                int[] accuracyValues = {0, 5, 10, 20, 50, 100};
                String[] accuracyLabels = new String[accuracyValues.length];
                int selectedIdx = 0;
                for (int i = 0; i < accuracyValues.length; i++) {
                    accuracyLabels[i] = accuracyValues[i] == 0 ? "No limit" : accuracyValues[i] + " m";
                    if (accuracyValues[i] == currentAccuracy) selectedIdx = i;
                }
                recordingActivity10.runOnUiThread(new IntervalDialogTask(recordingActivity10, accuracyLabels, selectedIdx, dm, accuracyValues, 0));
                return;
            case 4:
                RecordingActivity recordingActivity11 = this.activity;
                SensorManager sensorManager = (SensorManager) recordingActivity11.getSystemService("sensor");
                // True only when a sensor manager exists and reports a default sensor of type 6,
                // the Android pressure sensor type.
                boolean hasBarometer = sensorManager != null && sensorManager.getDefaultSensor(6) != null;
                final Integer[] gpsValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 25, 30};
                final Integer[] baroValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                // The saved threshold is rounded before lookup. For example, 11.4 rounds to 11,
                // which is not listed, so index 9 (value 10) is used. A baro value of 2.6 rounds
                // to 3 and finds index 2 directly.
                int gpsThreshold = (int) Math.round(recordingActivity11.settings.getAscentGpsThreshold());
                int gpsIdx = java.util.Arrays.asList(gpsValues).indexOf(gpsThreshold);
                if (gpsIdx < 0) gpsIdx = 9; // default: 10
                int baroThreshold = (int) Math.round(recordingActivity11.settings.getAscentBaroThreshold());
                int baroIdx = java.util.Arrays.asList(baroValues).indexOf(baroThreshold);
                if (baroIdx < 0) baroIdx = 2; // default: 3
                boolean conservative = recordingActivity11.settings.isConservativeAscent();
                recordingActivity11.runOnUiThread(new DeadbandDialogTask(recordingActivity11, gpsValues, gpsIdx, hasBarometer, baroValues, baroIdx, conservative));
                return;
            case 3:
                RecordingActivity recordingActivity12 = this.activity;
                // Step and interval values map one-to-one onto their labels by index. The saved
                // step is compared exactly as a float, and an unlisted step or interval falls back
                // to index 0 ("Raw" or "None").
                final float[] stepValues = {0f, 1f, 5f, 10f, 20f, 50f, 100f};
                String[] stepLabels = {"Raw", "1 m", "5 m", "10 m", "20 m", "50 m", "100 m"};
                final int[] intervalValues = {0, 1, 2, 5, 10, 15, 30};
                String[] intervalLabels = {"None", "1 s", "2 s", "5 s", "10 s", "15 s", "30 s"};
                float currentStep = recordingActivity12.settings.getDistanceStepMeters();
                int currentInterval = recordingActivity12.settings.getDistanceMinIntervalSec();
                int stepSelectedIdx = 0;
                for (int i = 0; i < stepValues.length; i++) {
                    if (stepValues[i] == currentStep) { stepSelectedIdx = i; break; }
                }
                int intervalSelectedIdx = 0;
                for (int i = 0; i < intervalValues.length; i++) {
                    if (intervalValues[i] == currentInterval) { intervalSelectedIdx = i; break; }
                }
                recordingActivity12.runOnUiThread(new DistanceSettingsDialog(recordingActivity12, stepLabels, stepSelectedIdx, intervalLabels, intervalSelectedIdx, stepValues, intervalValues));
                return;
            case 2:
                RecordingActivity recordingActivity13 = this.activity;
                ArrayList devices = recordingActivity13.repository.getAllDevices();
                recordingActivity13.runOnUiThread(new RecordingUiTask(recordingActivity13, devices, 0));
                return;
            case 1:
                RecordingActivity recordingActivity14 = this.activity;
                float[] multiplierValues = {0.5f, 1.0f, 2.0f, 0.0f};
                String[] multiplierLabels = {"Smooth", "Balanced", "Instant", "Off"};
                String[] sourceLabels = {"Location\u2011based", "GPS chip"};
                // A saved value that cannot be parsed falls back to 1.0.
                String savedMultiplier = recordingActivity14.settings.getStringSetting("recording_speed_smoothing_multiplier", "1.0");
                float currentMultiplier;
                try {
                    currentMultiplier = Float.parseFloat(savedMultiplier);
                    // Negative saved multipliers, like unparsable ones, fall back to 1.0,
                    // which selects "Balanced".
                    if (currentMultiplier < 0) currentMultiplier = 1.0f;
                } catch (NumberFormatException e) {
                    currentMultiplier = 1.0f;
                }
                String savedSource = recordingActivity14.settings.getStringSetting("recording_speed_source", "gps_chip");
                int selectedMultiplierIdx;
                // Buckets the multiplier. Values in (0, 0.5] select Smooth, values in (0.5, 1.0]
                // select Balanced, and anything above 1.0 selects Instant. For example, 0.75
                // selects Balanced and 3.0 selects Instant; exactly 0 reaches the last branch.
                if (currentMultiplier <= 0.5f && currentMultiplier > 0) selectedMultiplierIdx = 0;
                else if (currentMultiplier <= 1.0f && currentMultiplier > 0) selectedMultiplierIdx = 1;
                else if (currentMultiplier > 1.0f) selectedMultiplierIdx = 2;
                else selectedMultiplierIdx = 3; // Off maps to 0 in the values array
                // Any saved source other than "gps_chip", including unknown strings, selects
                // "Location-based" at index 0.
                int selectedSourceIdx = "gps_chip".equals(savedSource) ? 1 : 0;
                recordingActivity14.runOnUiThread(new SpeedSettingsDialog(recordingActivity14, sourceLabels, selectedSourceIdx, multiplierLabels, selectedMultiplierIdx, multiplierValues));
                return;
            case 0:
                RecordingActivity recordingActivity15 = this.activity;
                SettingsStore hrvSettings = recordingActivity15.settings;
                boolean gapDetectionEnabled = hrvSettings.getBooleanSetting("hrv_gap_detection_enabled", true);
                int savedWindow = hrvSettings.getIntSetting(60, "hrv_window_seconds");
                double savedFraction = hrvSettings.getDoubleSetting(0.20, "hrv_gap_fraction");
                int[] windowValues = {30, 60, 120, 300};
                String[] windowLabels = {"30 s", "60 s", "2 min", "5 min"};
                // An unlisted saved window, such as 90, leaves index 0, which is 30 s.
                int windowIdx = 0;
                for (int i = 0; i < windowValues.length; i++) {
                    if (windowValues[i] == savedWindow) { windowIdx = i; break; }
                }
                String[] fractionLabels = {"No limit", "10 %", "20 %", "30 %"};
                double[] fractionValues = {-1.0, 0.10, 0.20, 0.30};
                // With gap detection off, index 0 ("No limit", stored as -1.0) is chosen whatever
                // fraction is saved. When it is on, the search starts at 1 with a 0.001 tolerance,
                // so 0.2 selects index 2 and an unlisted fraction still ends at 0.
                int fractionIdx = 0;
                if (gapDetectionEnabled) {
                    for (int i = 1; i < fractionValues.length; i++) {
                        if (Math.abs(fractionValues[i] - savedFraction) < 0.001) { fractionIdx = i; break; }
                    }
                }
                recordingActivity15.runOnUiThread(new HrvWindowSettingsDialog(recordingActivity15, windowLabels, windowIdx, fractionLabels, fractionIdx, windowValues, fractionValues, hrvSettings));
                return;
            default:
                RecordingActivity recordingActivity16 = this.activity;
                // Only a dialog that is actually showing is dismissed and dropped.
                if (recordingActivity16.deviceDialog != null && recordingActivity16.deviceDialog.isShowing()) {
                    recordingActivity16.deviceDialog.dismiss();
                    recordingActivity16.deviceDialog = null;
                }
        }
    }
}
