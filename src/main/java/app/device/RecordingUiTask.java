/*
 * Runs one of four jobs on a RecordingActivity, picked by action, using a device list whose
 * elements are DeviceInfo2 objects. Action 0 walks the tracker's device names, matches each to a
 * scanned DeviceEntry or a list entry, builds a panel per match, and registers its views in the
 * activity's maps keyed by BLE address, where later updates find them. Action 1 rewrites the
 * DeviceSetTracker while it is paused, then resumes it. Action 2 fills the service's pending map,
 * resets those same views, copies the calibration baseline, then starts the service and posts the
 * updaters. Because every branch touches Android views, run() has to execute on the main thread.
 */
package app.device;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.dialog.AlertParams;
import app.concurrent.AppExecutors;
import app.dialog.AlertDialogBuilder;
import app.chart.ActionClickListener;
import app.log.AppLogger;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * UI work for {@link RecordingActivity} driven by a device list. The action selects the work:
 * 0 builds the live device views, 1 replaces the device selection, 2 starts recording and
 * any other value shows the device selection dialog.
 */
public final class RecordingUiTask implements Runnable {

    /**
     * Fixed at construction; run() reads it once to pick its branch.
     */
    public final int action;

    public final RecordingActivity activity;

    /**
     * Raw list; each branch that walks it casts its elements to DeviceInfo2, so any other element
     * type makes run() throw ClassCastException.
     */
    public final ArrayList devices;

    /**
     * Only stores the arguments; all the work happens in run().
     */
    public RecordingUiTask(RecordingActivity recordingActivity, ArrayList devices, int action) {
        this.action = action;
        this.activity = recordingActivity;
        this.devices = devices;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                RecordingActivity recordingActivity = this.activity;
                ArrayList arrayList = this.devices;
                // The map is keyed by BLE address (see the put below), so a lookup by device name
                // has to scan its values.
                ConcurrentHashMap<String, DeviceEntry> scannedDevices = recordingActivity.deviceEntries;
                // The container and all six view maps are emptied first, so afterwards they hold
                // exactly the panels built in this pass.
                recordingActivity.selectedDevicesContainer.removeAllViews();
                recordingActivity.bpmViews.clear();
                recordingActivity.badgeViews.clear();
                recordingActivity.hrvViews.clear();
                recordingActivity.spo2Views.clear();
                recordingActivity.nameViews.clear();
                recordingActivity.zoneBars.clear();
                // Falls back to the given defaults when the theme lacks either attribute;
                // recycle() hands the TypedArray back to the framework once both colors are read.
                TypedArray obtainStyledAttributes = recordingActivity.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
                int color = obtainStyledAttributes.getColor(0, -1);
                int color2 = obtainStyledAttributes.getColor(1, -3355444);
                obtainStyledAttributes.recycle();
                TypedValue typedValue = new TypedValue();
                // resourceId stays 0 when the attribute does not resolve to a resource, which the
                // button code below checks.
                recordingActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
                DeviceRegistry deviceRegistry = DeviceRegistry.getInstance(recordingActivity);
                // Each tracked name gets at most one panel; names without a usable entry are
                // skipped.
                Iterator<String> it = recordingActivity.deviceTracker.devicesSnapshot().iterator();
                while (it.hasNext()) {
                    String next = it.next();
                    DeviceEntry deviceEntry;
                    // Linear search by name; the first entry whose name matches wins, and no match
                    // leaves deviceEntry null.
                    Iterator<DeviceEntry> it2 = scannedDevices.values().iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            deviceEntry = null;
                            break;
                        }
                        deviceEntry = it2.next();
                        if (deviceEntry.name.equals(next)) {
                            break;
                        }
                    }
                    // Fallback to the list: the first DeviceInfo2 with this name and a non-null
                    // bleAddress becomes a new DeviceEntry, stored under its address so the next
                    // rebuild finds it in the search above.
                    if (deviceEntry == null) {
                        Iterator it3 = arrayList.iterator();
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            }
                            DeviceInfo2 device = (DeviceInfo2) it3.next();
                            String address;
                            if (device.name.equals(next) && (address = device.bleAddress) != null) {
                                deviceEntry = new DeviceEntry(next, address, 0);
                                scannedDevices.put(address, deviceEntry);
                                break;
                            }
                        }
                    }
                    // A name matching neither source gets no panel and no connect attempt.
                    if (deviceEntry != null) {
                        String deviceAddress = deviceEntry.address;
                        BleDevice bleDevice = deviceRegistry.getDevice(deviceAddress);
                        // Prefers the registry's display name and falls back to the tracked name
                        // when the address is not registered.
                        String displayName = bleDevice != null ? bleDevice.getDisplayName() : next;
                        LinearLayout linearLayout = new LinearLayout(recordingActivity);
                        // Vertical outer column holding a horizontal header row; gravity 16
                        // centers the row's children vertically.
                        linearLayout.setOrientation(1);
                        linearLayout.setPadding(16, 12, 16, 12);
                        linearLayout.setTag(next);
                        LinearLayout linearLayout2 = new LinearLayout(recordingActivity);
                        linearLayout2.setOrientation(0);
                        linearLayout2.setGravity(16);
                        TextView textView = new TextView(recordingActivity);
                        textView.setText(displayName);
                        textView.setTextSize(14.0f);
                        textView.setTextColor(color2);
                        linearLayout2.addView(textView);
                        recordingActivity.nameViews.put(deviceAddress, textView);
                        BleDevice bleDevice2 = deviceRegistry.getDevice(deviceAddress);
                        // The battery badge is left out only when the registry knows the device,
                        // its discovery has completed and it has no battery service; unknown
                        // devices or unfinished discovery still get one.
                        if (bleDevice2 == null || !bleDevice2.capabilities.discoveryCompleted || bleDevice2.capabilities.hasBatteryService) {
                            TextView textView2 = new TextView(recordingActivity);
                            textView2.setTextSize(14.0f);
                            Integer num = (Integer) recordingActivity.bleManager.batteryByAddress.get(deviceAddress);
                            // A missing reading becomes -1, which fails the >= 0 test and shows
                            // "--".
                            int batteryLevel = num != null ? num.intValue() : -1;
                            if (recordingActivity.bleManager.connectedAddresses.contains(deviceAddress) && batteryLevel >= 0) {
                                // Green above 50, amber from 21 to 50, red at 20 or below; for
                                // example 75 gives green, 35 amber, 20 red.
                                int statusColor = batteryLevel > 50 ? Color.parseColor("#4CAF50") : batteryLevel > 20 ? Color.parseColor("#FFC107") : Color.parseColor("#F44336");
                                textView2.setText("  ● " + batteryLevel + "%");
                                textView2.setTextColor(statusColor);
                            } else {
                                textView2.setText("  ● --");
                                textView2.setTextColor(color2);
                            }
                            linearLayout2.addView(textView2);
                            recordingActivity.badgeViews.put(deviceAddress, textView2);
                        }
                        TextView textView3 = new TextView(recordingActivity);
                        textView3.setTextSize(14.0f);
                        textView3.setText("");
                        // Visibility 8 is GONE, so the HRV and SpO2 placeholders take no space
                        // until something shows them.
                        textView3.setVisibility(8);
                        linearLayout2.addView(textView3);
                        recordingActivity.hrvViews.put(deviceAddress, textView3);
                        TextView textView4 = new TextView(recordingActivity);
                        textView4.setTextSize(14.0f);
                        textView4.setText("");
                        textView4.setVisibility(8);
                        linearLayout2.addView(textView4);
                        recordingActivity.spo2Views.put(deviceAddress, textView4);
                        ImageButton imageButton = new ImageButton(recordingActivity);
                        imageButton.setImageResource(R.drawable.ic_info_outline_24);
                        // Uses the theme's borderless ripple when it resolved; otherwise the
                        // button gets no background.
                        if (typedValue.resourceId != 0) {
                            imageButton.setBackgroundResource(typedValue.resourceId);
                        } else {
                            imageButton.setBackground(null);
                        }
                        imageButton.setContentDescription("Device info");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RecordingActivity.dpToPx(recordingActivity, 40), RecordingActivity.dpToPx(recordingActivity, 40));
                        layoutParams.leftMargin = RecordingActivity.dpToPx(recordingActivity, 4);
                        imageButton.setLayoutParams(layoutParams);
                        // Action 2 of ActionClickListener, bound to this panel's address.
                        imageButton.setOnClickListener(new ActionClickListener(recordingActivity, 2, deviceAddress));
                        linearLayout2.addView(imageButton);
                        linearLayout.addView(linearLayout2);
                        TextView textView5 = new TextView(recordingActivity);
                        // Full width, wrap-content height; the later calls make the large bpm text
                        // bold and centered horizontally.
                        textView5.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                        textView5.setText("-- bpm");
                        textView5.setTextSize(72.0f);
                        textView5.setTextColor(color);
                        textView5.setTypeface(textView5.getTypeface(), 1);
                        textView5.setGravity(1);
                        linearLayout.addView(textView5);
                        recordingActivity.bpmViews.put(deviceAddress, textView5);
                        ZoneBarView zoneBarView = new ZoneBarView(recordingActivity);
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
                        layoutParams2.topMargin = RecordingActivity.dpToPx(recordingActivity, 8);
                        zoneBarView.setLayoutParams(layoutParams2);
                        linearLayout.addView(zoneBarView);
                        recordingActivity.zoneBars.put(deviceAddress, zoneBarView);
                        recordingActivity.selectedDevicesContainer.addView(linearLayout);
                        // Connects only devices not already in connectedAddresses, passing the
                        // display name chosen above.
                        if (!recordingActivity.bleManager.connectedAddresses.contains(deviceAddress)) {
                            recordingActivity.bleManager.connect(displayName, deviceAddress);
                        }
                    }
                }
                if (recordingActivity.bleManager == null) {
                    return;
                }
                // Persists a fresh snapshot of the tracked devices on the background executor
                // rather than on the UI thread.
                AppExecutors.getInstance().executor.execute(new DeviceSelectionSaver(recordingActivity, recordingActivity.deviceTracker.devicesSnapshot(), 0));
                return;
            case 1:
                RecordingActivity recordingActivity2 = this.activity;
                ArrayList arrayList2 = this.devices;
                // Changes are batched while paused so the listener is notified at most once.
                recordingActivity2.deviceTracker.paused = true;
                // Because paused was just set, clearing a non-empty set only marks
                // changedWhilePaused here instead of notifying.
                DeviceSetTracker analysisSessionController = recordingActivity2.deviceTracker;
                ConcurrentHashMap.KeySetView selectedDevices = analysisSessionController.keys;
                if (!selectedDevices.isEmpty()) {
                    selectedDevices.clear();
                    if (analysisSessionController.paused) {
                        analysisSessionController.changedWhilePaused = true;
                    } else {
                        ActivityResultHandler listener = analysisSessionController.listener;
                        if (listener != null) {
                            listener.activity.onDevicesChanged();
                        }
                    }
                }
                // Adds each list entry by name and deviceId; the list fully defines the new
                // selection.
                for (Object item : arrayList2) {
                    DeviceInfo2 selectedDevice = (DeviceInfo2) item;
                    recordingActivity2.deviceTracker.addDevice(selectedDevice.name, selectedDevice.deviceId);
                }
                // Resuming delivers at most one notification for all changes made above, and only
                // when something was flagged.
                DeviceSetTracker resumedController = recordingActivity2.deviceTracker;
                resumedController.paused = false;
                if (resumedController.changedWhilePaused) {
                    resumedController.changedWhilePaused = false;
                    ActivityResultHandler listener = resumedController.listener;
                    if (listener != null) {
                        listener.activity.onDevicesChanged();
                    }
                }
                // Both calls run whether or not the selection actually changed.
                recordingActivity2.updateDeviceButtonText();
                recordingActivity2.onDevicesChanged();
                return;
            case 2:
                final RecordingActivity recordingActivity3 = this.activity;
                final ArrayList arrayList3 = this.devices;
                // Rebuilt from scratch, keyed by deviceId; when two entries share an id, the later
                // one in the list wins.
                ConcurrentHashMap devicesById = recordingActivity3.recordingService.pendingHeartRates;
                devicesById.clear();
                Iterator it4 = arrayList3.iterator();
                while (it4.hasNext()) {
                    DeviceInfo2 device2 = (DeviceInfo2) it4.next();
                    devicesById.put(device2.deviceId, device2);
                }
                ConcurrentHashMap zoneBarViews = recordingActivity3.zoneBars;
                ConcurrentHashMap statusViews = recordingActivity3.hrvViews;
                ConcurrentHashMap batteryViews = recordingActivity3.badgeViews;
                int primaryColor = recordingActivity3.getPrimaryTextColor();
                int secondaryColor = recordingActivity3.getSecondaryTextColor();
                ConcurrentHashMap heartRateViews = recordingActivity3.bpmViews;
                // Resets every registered panel to its placeholder state before the new recording
                // produces data.
                for (Object key : heartRateViews.keySet()) {
                    TextView textView6 = (TextView) heartRateViews.get(key);
                    if (textView6 != null) {
                        textView6.setText("-- bpm");
                        textView6.setTextColor(primaryColor);
                    }
                }
                for (Object key : batteryViews.keySet()) {
                    TextView textView7 = (TextView) batteryViews.get(key);
                    if (textView7 != null) {
                        textView7.setText("  ● --");
                        textView7.setTextColor(secondaryColor);
                    }
                }
                for (Object key : statusViews.keySet()) {
                    TextView textView8 = (TextView) statusViews.get(key);
                    if (textView8 != null) {
                        textView8.setText("");
                    }
                }
                for (Object key : recordingActivity3.spo2Views.keySet()) {
                    TextView spo2View = (TextView) recordingActivity3.spo2Views.get(key);
                    if (spo2View != null) {
                        spo2View.setText("");
                    }
                }
                // All five zone values go to 0 and invalidate() requests a redraw with the cleared
                // bar.
                for (Object key : zoneBarViews.keySet()) {
                    ZoneBarView zoneBarView2 = (ZoneBarView) zoneBarViews.get(key);
                    if (zoneBarView2 != null) {
                        zoneBarView2.min = 0.0f;
                        zoneBarView2.midLow = 0.0f;
                        zoneBarView2.midHigh = 0.0f;
                        zoneBarView2.max = 0.0f;
                        zoneBarView2.markerValue = 0.0f;
                        zoneBarView2.invalidate();
                    }
                }
                // With a baseline, the value is stored and baselineSet is set to true. Without one,
                // both are reset, so a baseline from an earlier start does not carry over.
                Double baseline = recordingActivity3.calibrator.baseline;
                if (baseline != null) {
                    if (baseline != null) {
                        RecordingService recordingService = recordingActivity3.recordingService;
                        double baselineValue = baseline.doubleValue();
                        recordingService.baselinePressure = baselineValue;
                        recordingService.baselineSet = true;
                        // The service's state object may be null; then only the service's own
                        // baseline fields are updated.
                        if (recordingService.state != null) {
                            recordingService.state.altitudeOffset = baselineValue;
                        }
                    }
                } else {
                    RecordingService recordingService2 = recordingActivity3.recordingService;
                    recordingService2.baselinePressure = 0.0d;
                    recordingService2.baselineSet = false;
                    if (recordingService2.state != null) {
                        recordingService2.state.altitudeOffset = 0.0d;
                    }
                }
                // Explicit intent naming RecordingService, carrying the START action string.
                recordingActivity3.startService(new Intent("org.cydarel.paiesque.recording.START", null, recordingActivity3, RecordingService.class));
                recordingActivity3.recording = true;
                recordingActivity3.paused = false;
                recordingActivity3.applyRecordingState(RecordingState.RECORDING);
                recordingActivity3.startPauseButton.setEnabled(false);
                recordingActivity3.updateControls();
                // Replaces the activity's delayedUpdate with a new updater in mode 0 and posts it
                // on uiHandler.
                recordingActivity3.delayedUpdate = new RecordingUiUpdater(recordingActivity3, 0);
                recordingActivity3.uiHandler.post(recordingActivity3.delayedUpdate);
                // The calibration updater is created and posted only while the field is null, so
                // later starts reuse the existing task.
                if (recordingActivity3.calibrationTask == null) {
                    recordingActivity3.calibrationTask = new RecordingUiUpdater(recordingActivity3, 3);
                    recordingActivity3.calibrationHandler.post(recordingActivity3.calibrationTask);
                }
                AppLogger.info("RecordingActivity", "Recording started by user");
                return;
            default:
                RecordingActivity recordingActivity4 = this.activity;
                ArrayList arrayList4 = this.devices;
                // These collections are filled and overwritten by name here but never cleared in
                // this branch.
                ConcurrentHashMap<String, DeviceEntry> knownEntries = recordingActivity4.deviceEntries;
                HashSet<String> listedDevices = recordingActivity4.listedDevices;
                HashMap<String, CheckBox> checkBoxes = recordingActivity4.deviceCheckBoxes;
                ScrollView scrollView = new ScrollView(recordingActivity4);
                scrollView.setFillViewport(false);
                // A new list layout replaces any previous one on the activity and sits inside the
                // scroll view used as the dialog body.
                recordingActivity4.dialogDeviceList = new LinearLayout(recordingActivity4);
                recordingActivity4.dialogDeviceList.setOrientation(1);
                recordingActivity4.dialogDeviceList.setPadding(16, 16, 16, 16);
                scrollView.addView(recordingActivity4.dialogDeviceList);
                Iterator it5 = arrayList4.iterator();
                while (it5.hasNext()) {
                    DeviceInfo2 device3 = (DeviceInfo2) it5.next();
                    // Entries with deviceId -999 get no row; every other entry gets a multi-line
                    // checkbox labeled with its display name.
                    if (device3.deviceId != -999L) {
                        String label = device3.getDisplayName();
                        CheckBox checkBox = new CheckBox(recordingActivity4);
                        checkBox.setSingleLine(false);
                        checkBox.setMaxLines(Integer.MAX_VALUE);
                        checkBox.setEllipsize(null);
                        checkBox.setText(label);
                        String deviceName = device3.name;
                        boolean selected;
                        // Checked only when the tracker holds the name; a null name always starts
                        // unchecked.
                        if (deviceName != null) {
                            selected = recordingActivity4.deviceTracker.keys.contains(deviceName);
                        } else {
                            selected = false;
                        }
                        checkBox.setChecked(selected);
                        // List devices use listener mode 0 and also get a long-press handler;
                        // scanned-only entries below use mode 1 and no long-press.
                        checkBox.setOnCheckedChangeListener(new CheckChangeListener(recordingActivity4, 0, device3));
                        checkBox.setOnLongClickListener(new DeviceLongClickListener(recordingActivity4, label, device3.name, device3.bleAddress));
                        recordingActivity4.dialogDeviceList.addView(checkBox);
                        checkBoxes.put(device3.name, checkBox);
                        listedDevices.add(device3.name);
                    }
                }
                // The map's values have no defined order, so they are copied and sorted for a
                // stable dialog order.
                ArrayList sortedEntries = new ArrayList(knownEntries.values());
                sortedEntries.sort(new comparators.SortComparator(11));
                Iterator it6 = sortedEntries.iterator();
                // A scanned entry whose name already appears in the list is skipped, so each
                // device shows once, under its list label.
                entries:
                while (it6.hasNext()) {
                    DeviceEntry deviceEntry2 = (DeviceEntry) it6.next();
                    Iterator it7 = arrayList4.iterator();
                    while (it7.hasNext()) {
                        if (((DeviceInfo2) it7.next()).name.equals(deviceEntry2.name)) {
                            continue entries;
                        }
                    }
                    String entryName = deviceEntry2.name;
                    // Label built from name and rssi, for example "HRM (-62 dBm)".
                    String entryLabel = entryName + " (" + deviceEntry2.rssi + " dBm)";
                    CheckBox checkBox2 = new CheckBox(recordingActivity4);
                    checkBox2.setSingleLine(false);
                    checkBox2.setMaxLines(Integer.MAX_VALUE);
                    checkBox2.setEllipsize(null);
                    checkBox2.setText(entryLabel);
                    boolean selected;
                    if (entryName != null) {
                        selected = recordingActivity4.deviceTracker.keys.contains(entryName);
                    } else {
                        selected = false;
                    }
                    checkBox2.setChecked(selected);
                    checkBox2.setOnCheckedChangeListener(new CheckChangeListener(recordingActivity4, 1, deviceEntry2));
                    recordingActivity4.dialogDeviceList.addView(checkBox2);
                    checkBoxes.put(entryName, checkBox2);
                    listedDevices.add(entryName);
                }
                // The message appears only when both sources are empty; a list holding only -999
                // entries counts as non-empty, so the dialog then shows no rows and no message.
                if (arrayList4.isEmpty() && knownEntries.isEmpty()) {
                    TextView textView9 = new TextView(recordingActivity4);
                    recordingActivity4.emptyView = textView9;
                    textView9.setText("No BLE devices found. Ensure Bluetooth is on and your HR sensor is active.");
                    recordingActivity4.emptyView.setGravity(17);
                    recordingActivity4.emptyView.setPadding(32, 32, 32, 32);
                    recordingActivity4.dialogDeviceList.addView(recordingActivity4.emptyView);
                } else {
                    // Cleared so the field never points at a message that is no longer shown.
                    recordingActivity4.emptyView = null;
                }
                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(recordingActivity4);
                // Title and body are set directly on the builder's params object.
                AlertParams alertParams = (AlertParams) alertDialogBuilder.params;
                alertParams.title = "Select Heart Rate Devices";
                alertParams.view = scrollView;
                // Done uses listener mode 3 and Cancel mode 4; the shown dialog is kept on the
                // activity as deviceDialog.
                alertDialogBuilder.setPositiveButton("Done", new RecordingDialogListener(recordingActivity4, 3));
                alertDialogBuilder.setNegativeButton("Cancel", new RecordingDialogListener(recordingActivity4, 4));
                recordingActivity4.deviceDialog = alertDialogBuilder.show();
                return;
        }
    }
}
