/*
 * Shows a bottom sheet of live details for the one BLE device named by the "mac" argument.
 * onAttach fetches the DeviceRegistry and BleHeartRateManager. onCreateDialog inflates the sheet,
 * binds the view fields and wires the buttons, then fills the sheet once through refreshContent.
 * onResume posts GATT work to the manager's worker handler for a discovered device, first marking
 * RSC and CSC attempts as running in the shared store, and then starts a one-second main-thread
 * loop that calls refreshContent again. onPause stops that loop, and createInfoRow turns each
 * DeviceInfo into an indented row view.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import app.log.AppLogger;
import app.ui.ThemeColors;
import kf.DeviceInfoRows;
import org.cydarel.paiesque.R;

/**
 * Dialog showing detailed information about a single BLE device.
 * Content: header, "At a glance" block, Device structure (GATT composition),
 * Legend, Events (notifications).
 * Buttons: copy, share, open Bluetooth settings, clear diagnostics, open app log.
 */
public class BleDeviceInfoFragment extends DialogFragment {

    /**
     * Delay in milliseconds between refreshContent runs in the loop that onResume starts; each run
     * reposts itself after this delay.
     */
    private static final int REFRESH_MS = 1000;

    /**
     * Read from the "mac" argument in onCreate; while it is null, onResume skips every GATT
     * request.
     */
    @Nullable
    public String macAddress;
    /**
     * Set in onAttach; refreshContent looks the device up here and treats a null registry the same
     * as a missing device.
     */
    @Nullable
    public DeviceRegistry bleManager;
    /**
     * Set in onAttach; it supplies the discovered set that decides Connected status, plus the GATT
     * handles and worker handler used in onResume.
     */
    @Nullable
    public BleHeartRateManager bleService;
    /**
     * Main-looper handler, created anew on each onResume to drive the refresh loop.
     */
    @Nullable
    public Handler handler;
    /**
     * Self-reposting refresh runnable; onPause sets it to null, and the runnable checks it before
     * reposting, so a run already underway when the fragment pauses schedules no further run.
     */
    @Nullable
    public Runnable refreshTask;

    /**
     * These view references stay null until onCreateDialog binds them; refreshContent treats a
     * null deviceNameView as the sign that nothing is bound yet.
     */
    public TextView deviceNameView;
    public TextView statusChipView;
    public TextView macLineView;
    public LinearLayout atAGlanceContainer;
    public View deviceStructureSection;
    public LinearLayout gattTreeContainer;
    public View legendSection;
    public LinearLayout legendContainer;
    public LinearLayout eventsContainer;
    public View eventsMoreHint;

    /**
     * macAddress stays null when there are no arguments. Every later step that checks macAddress then skips its
     * GATT requests.
     */
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            macAddress = getArguments().getString("mac");
        }
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both lookups use the attaching context, so the fields are already set when
        // onCreateDialog makes its first refreshContent call.
        bleManager = DeviceRegistry.from(context);
        bleService = BleHeartRateManager.getInstance(context);
    }

    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The sheet is inflated without a parent because setContentView attaches it to the dialog.
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        @SuppressLint("InflateParams")
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_ble_device_info, null, false);
        dialog.setContentView(sheet);

        deviceNameView = sheet.findViewById(R.id.device_name);
        statusChipView = sheet.findViewById(R.id.status_chip);
        macLineView = sheet.findViewById(R.id.mac_line);
        atAGlanceContainer = sheet.findViewById(R.id.at_a_glance);
        deviceStructureSection = sheet.findViewById(R.id.device_structure_section);
        gattTreeContainer = sheet.findViewById(R.id.gatt_tree_container);
        legendSection = sheet.findViewById(R.id.legend_section);
        legendContainer = sheet.findViewById(R.id.legend_container);
        eventsContainer = sheet.findViewById(R.id.events_container);
        eventsMoreHint = sheet.findViewById(R.id.events_more_hint);

        View headerEvents = sheet.findViewById(R.id.header_events);
        View contentEvents = sheet.findViewById(R.id.content_events);
        TextView indicatorEvents = sheet.findViewById(R.id.indicator_events);
        // The events section collapses and expands when its header is tapped; the toggle is wired
        // only if both header and content exist, and the indicator may be null.
        if (headerEvents != null && contentEvents != null) {
            headerEvents.setOnClickListener(new VisibilityToggleListener(contentEvents, indicatorEvents, 0));
        }

        // Each action button gets a DiagnosticsClickListener that holds this fragment and its own
        // code, from 0 for copy to 4 for the app log; a button missing from the layout is skipped.
        View copyBtn = sheet.findViewById(R.id.btn_copy);
        if (copyBtn != null) copyBtn.setOnClickListener(new DiagnosticsClickListener(this, 0));

        View shareBtn = sheet.findViewById(R.id.btn_share);
        if (shareBtn != null) shareBtn.setOnClickListener(new DiagnosticsClickListener(this, 1));

        View openBtSettingsBtn = sheet.findViewById(R.id.btn_open_bt_settings);
        if (openBtSettingsBtn != null) {
            openBtSettingsBtn.setOnClickListener(new DiagnosticsClickListener(this, 2));
        }

        View clearDiagnosticsBtn = sheet.findViewById(R.id.btn_clear_diagnostics);
        if (clearDiagnosticsBtn != null) {
            clearDiagnosticsBtn.setOnClickListener(new DiagnosticsClickListener(this, 3));
        }

        View openAppLogBtn = sheet.findViewById(R.id.btn_open_app_log);
        if (openAppLogBtn != null) {
            openAppLogBtn.setOnClickListener(new DiagnosticsClickListener(this, 4));
        }

        // Fills the sheet once straight away, so it is not empty until the first timed refresh,
        // which comes one REFRESH_MS after onResume.
        refreshContent();
        return dialog;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every GATT request below needs both the manager and a device key; without either, only
        // the refresh loop starts.
        if (bleService != null && macAddress != null) {
            BleDevice connected = bleService.dataStore.getDevice(macAddress);
            if (connected != null) {
                // An RSC or CSC attempt is needed when its data object is missing or not active.
                boolean needRsc = connected.rscData == null || !connected.rscData.active;
                boolean needCsc = connected.cscData == null || !connected.cscData.active;
                // A registered timeout handler for this address is taken to mean an attempt is in
                // progress; an active, unpaused attempt without one is stale. For example, rscData
                // active=true, paused=false and no timeout entry gives staleRsc true, so the
                // stored attempt is reset and both services are requested again.
                boolean hasTimeout = bleService.timeoutHandlers.containsKey(macAddress);
                boolean staleRsc = !hasTimeout && connected.rscData != null
                        && connected.rscData.active && !connected.rscData.paused;
                boolean staleCsc = !hasTimeout && connected.cscData != null
                        && connected.cscData.active && !connected.cscData.paused;
                if (staleRsc || staleCsc) {
                    AppLogger.debug("BleHeartRateManager",
                            "requestCadenceDiagnostics: stale attempt for " + macAddress + " \u2013 resetting");
                    bleService.dataStore.resetAttempt(macAddress);
                    needRsc = true;
                    needCsc = true;
                }
                if (needRsc || needCsc) {
                    BluetoothGatt gatt = (BluetoothGatt)
                            bleService.gattByAddress.get(macAddress);
                    // Subscriptions are posted only when a GATT handle exists and the address is
                    // listed in discoveredSet.
                    if (gatt != null &&
                            bleService.discoveredSet.contains(macAddress)) {
                        // Mark both attempts as running before subscribing
                        DeviceRegistry dataStore = bleService.dataStore;
                        // The device is taken straight from the registry's devices map, and its
                        // flags are changed while holding its lock, so code that synchronizes on
                        // the same device sees both attempts updated together.
                        BleDevice stored = (BleDevice) ((ConcurrentHashMap) dataStore.devices).get(macAddress);
                        if (stored != null) {
                            synchronized (stored) {
                                if (stored.rscData == null) {
                                    stored.rscData = new RscData();
                                }
                                RscData rsc = stored.rscData;
                                rsc.active = true;
                                rsc.paused = false;
                                if (stored.cscData == null) {
                                    stored.cscData = new CscData();
                                }
                                CscData csc = stored.cscData;
                                csc.active = true;
                                csc.paused = false;
                            }
                            // Called after the lock is released, once both attempts are marked
                            // active and unpaused.
                            dataStore.persistAttempt(macAddress);
                        }
                        // The subscribe task runs on the manager's worker handler, and the two
                        // flags tell it which services still need subscribing.
                        bleService.workerHandler.post(
                                new GattSubscribeTask(
                                        bleService,
                                        gatt,
                                        macAddress,
                                        needRsc,
                                        needCsc
                                )
                        );
                    }
                }
            }
            BleDevice device = bleService.dataStore.getDevice(macAddress);
            if (device != null) {
                CyclingPowerState powerState = device.cyclingPowerData;
                // Task code 2 is posted when the device has no power state yet or its
                // featureBitmap is negative.
                if (powerState == null || powerState.featureBitmap < 0) {
                    BluetoothGatt gatt = (BluetoothGatt) bleService.gattByAddress.get(macAddress);
                    if (gatt != null && bleService.discoveredSet.contains(macAddress)) {
                        bleService.workerHandler.post(new GattTask(bleService, gatt, macAddress, 2));
                    }
                }
            }
            // Task code 1 is posted on every resume for a discovered device, whatever the checks
            // above decided.
            BluetoothGatt gatt = (BluetoothGatt) bleService.gattByAddress.get(macAddress);
            if (gatt != null && bleService.discoveredSet.contains(macAddress)) {
                bleService.workerHandler.post(new GattTask(bleService, macAddress, gatt, 1));
            }
        }
        // A new handler and runnable are built on each resume; the first refresh waits REFRESH_MS
        // because onCreateDialog has already filled the sheet once.
        handler = new Handler(Looper.getMainLooper());
        refreshTask = () -> {
            refreshContent();
            if (handler != null && refreshTask != null) {
                handler.postDelayed(refreshTask, REFRESH_MS);
            }
        };
        handler.postDelayed(refreshTask, REFRESH_MS);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        // Clearing the field keeps a run that is already executing from rescheduling, since the
        // runnable reposts only while refreshTask is non-null.
        refreshTask = null;
    }

    public final void refreshContent() {
        if (deviceNameView == null) return;
        // If there is no registry or no stored device for the key, every section is cleared and
        // hidden, and only the MAC line keeps the requested address.
        BleDevice device = bleManager == null ? null : bleManager.getDevice(macAddress);
        if (device == null) {
            deviceNameView.setText("Unknown device");
            statusChipView.setText("");
            macLineView.setText(macAddress != null ? macAddress : "");
            atAGlanceContainer.removeAllViews();
            deviceStructureSection.setVisibility(View.GONE);
            gattTreeContainer.removeAllViews();
            legendSection.setVisibility(View.GONE);
            legendContainer.removeAllViews();
            eventsContainer.removeAllViews();
            eventsMoreHint.setVisibility(View.GONE);
            return;
        }
        String mac = device.macAddress;
        ArrayList<DeviceRow> events = device.events;
        long now = System.currentTimeMillis();
        BleHeartRateManager service = bleService;
        // Connected here means only that the manager lists the address in discoveredSet; a bonded
        // or previously seen device still counts as not connected.
        boolean isConnected = service != null && service.discoveredSet.contains(mac);

        // Header: name, MAC, status chip
        deviceNameView.setText(device.getDisplayName());
        macLineView.setText(mac);

        int colorOnSurface = ThemeColors.resolveAttrColor(
                statusChipView, R.attr.colorOnSurface);
        int colorPrimary = ThemeColors.resolveAttrColor(
                statusChipView, R.attr.colorPrimary);

        String statusText;
        int statusColor;

        // Connected takes precedence, then Bonding, then Disconnected when lastConnectedMs is
        // positive, and otherwise Not connected. For example, lastConnectedMs 0 with bondState
        // null gives Not connected in the on-surface colour; only Connected uses the primary
        // colour.
        if (isConnected) {
            statusText = "Connected";
            statusColor = colorPrimary;
        } else if ("BONDING".equals(device.bondState)) {
            statusText = "Bonding";
            statusColor = colorOnSurface;
        } else {
            statusText = device.lastConnectedMs > 0
                    ? "Disconnected"
                    : "Not connected";
            statusColor = colorOnSurface;
        }
        statusChipView.setText(statusText);
        statusChipView.setTextColor(statusColor);

        // Clean "At a glance" block
        atAGlanceContainer.removeAllViews();

        ArrayList<DeviceInfo> glance = new ArrayList<>();
        // Battery takes one of three forms: the text from DeviceInfoRows when it returns one, a
        // "--" placeholder when the battery service is known but no text is available, or an em
        // dash with a note when the service is absent.
        String battery = DeviceInfoRows.batteryText(device, now);
        if (battery != null) {
            glance.add(new DeviceInfo("Battery", battery, null));
        } else if (device.capabilities.hasBatteryService) {
            glance.add(new DeviceInfo("Battery", "--", null));
        } else {
            glance.add(new DeviceInfo("Battery", "\u2014", "BAS not exposed (0x180F)"));
        }
        glance.add(new DeviceInfo("Heart rate", DeviceInfoRows.heartRateText(device, now), null));
        DeviceCapabilities services = device.capabilities;
        // HRV is computed only when RR intervals are present; otherwise the note says whether the
        // heart-rate service exists without RR fields or is missing entirely.
        if (services.hasRrIntervals) {
            glance.add(new DeviceInfo("HRV (RMSSD)", DeviceInfoRows.hrvText(device, now), null));
        } else if (services.hasHeartRateService) {
            glance.add(new DeviceInfo("HRV (RMSSD)", "\u2014", "No RR fields in 2A37 (HRV unavailable)"));
        } else {
            glance.add(new DeviceInfo("HRV (RMSSD)", "\u2014", "HRS not exposed (0x180D)"));
        }
        String spo2Hint = "Reading\u2026";
        // The SpO2 branches are checked in order: an active wait while connected, then any past
        // reading, then a PLX service with no reading, then no PLX service at all.
        if (device.spO2Waiting && isConnected) {
            glance.add(new DeviceInfo("SpO2", "Reading\u2026", "Place a finger in the sensor if it needs one"));
        } else if (device.lastSpo2TimestampMs > 0) {
            // Example: lastSpo2 97 with pulse rate 64 shows 97% followed by an age from formatAgo,
            // and the note begins with Pulse rate 64 bpm. A timestamp with lastSpo2 0 shows -- %
            // instead.
            String spo2Value = device.lastSpo2 > 0 && device.lastSpo2TimestampMs > 0
                    ? device.lastSpo2 + "% \u00b7 " + DeviceInfoRows.formatAgo(now - device.lastSpo2TimestampMs)
                    : "-- %";
            String spo2Note = (device.lastSpo2PulseRate > 0 ? "Pulse rate " + device.lastSpo2PulseRate + " bpm \u00b7 " : "")
                    + "shown for diagnosis only, not recorded";
            glance.add(new DeviceInfo("SpO2", spo2Value, spo2Note));
        } else if (device.capabilities.hasPlxService) {
            // The default hint Reading… stays when the device is connected, has not timed out and
            // is not waiting.
            if (device.spO2TimedOut) {
                spo2Hint = "No value received within 10 s";
            } else if (!isConnected) {
                spo2Hint = "Connect the device to read a value";
            }
            glance.add(new DeviceInfo("SpO2", "\u2014", spo2Hint));
        } else {
            glance.add(new DeviceInfo("SpO2", "\u2014", "PLX not exposed (0x1822)"));
        }
        glance.add(DeviceInfoRows.linkRow(device, isConnected));

        for (DeviceInfo info : glance) {
            atAGlanceContainer.addView(createInfoRow(requireContext(), info));
        }

        // GATT composition
        deviceStructureSection.setVisibility(View.VISIBLE);
        // Each section is cleared before it is rebuilt on every refresh, so rows never pile up
        // across the one-second cycle.
        gattTreeContainer.removeAllViews();

        ArrayList<DeviceInfo> tree =
                DeviceInfoRows.buildRows(device, isConnected, now);

        for (DeviceInfo info : tree) {
            gattTreeContainer.addView(createInfoRow(requireContext(), info));
        }

        // Legend
        legendSection.setVisibility(View.VISIBLE);
        legendContainer.removeAllViews();

        // The legend text is fixed but rebuilt on every refresh; setPadding here takes raw pixels,
        // while createInfoRow scales its spacing by display density.
        ArrayList<String> legend = new ArrayList<>();
        legend.add("If the manufacturer's own app shows a value that the open Bluetooth standard defines a way to publish — "
                + "for example running speed, cadence, body composition, or battery level — but that value does not appear above "
                + "under any standard service, the manufacturer has chosen not to publish it through the open standard. "
                + "The manufactures has choosento use an own proprietary services instead. ");
        legend.add("Proprietary services are undocumented, or documented only under a non-disclosure agreement, "
                + "or discovered by reverse engineering. They work only with the manufacturer's own app, "
                + "or with apps willing to reverse-engineer them.");
        legend.add("This is a deliberate departure from the open standard by the manufacturer. "
                + "So, if you want to change it, approach the manufacturer or buy devices that use open standards.");

        for (String line : legend) {
            TextView text = new TextView(requireContext());
            text.setText(line);
            text.setTextSize(12);
            text.setLineSpacing(4, 1);
            text.setPadding(16, 4, 16, 4);
            text.setTextColor(ThemeColors.resolveAttrColor(
                    text, R.attr.colorOnSurface));
            legendContainer.addView(text);
        }

        // ── Events (notifications) – show the latest 20, newest first, then a hint ──
        eventsContainer.removeAllViews();
        int maxInitial = 20;
        ArrayList<DeviceRow> display = new ArrayList<>();
        int size = events.size();
        // Walks backwards from the end of the list and stops after at most maxInitial items. With
        // 25 events, i runs from 24 down to 5, giving 20 rows newest first; with no events, the
        // loop body never runs.
        for (int i = size - 1; i >= Math.max(0, size - maxInitial); i--) {
            display.add(events.get(i));
        }

        for (DeviceRow ev : display) {
            TextView evText = new TextView(requireContext());
            // rowId is read as epoch milliseconds and shown as a 24-hour time in the device's
            // default time zone.
            String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(ev.rowId));
            String line = ts + "  " + ev.name + "  " + ev.type;
            evText.setText(line);
            evText.setTextSize(11);
            evText.setTypeface(android.graphics.Typeface.MONOSPACE);
            evText.setPadding(16, 4, 16, 4);
            evText.setTextColor(
                    ThemeColors.resolveAttrColor(evText, R.attr.colorOnSurface));
            eventsContainer.addView(evText);
        }
        // The hint appears only when events were cut off, for example Showing 20 of 25 events.
        if (size > display.size()) {
            eventsMoreHint.setVisibility(View.VISIBLE);
            ((TextView) eventsMoreHint).setText("Showing " + display.size() + " of " + size + " events. "
                    + "Older entries are in the file and in the app log.");
        } else {
            eventsMoreHint.setVisibility(View.GONE);
        }
    }

    /** Creates a single info row view from DeviceInfo. */
    @SuppressLint("InflateParams")
    public static View createInfoRow(Context context, DeviceInfo info) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.sheet_ble_device_info_row, null, false);

        TextView statusBadge = row.findViewById(R.id.row_status);
        TextView rowLabel = row.findViewById(R.id.row_label);
        TextView rowValue = row.findViewById(R.id.row_value);
        TextView rowPurpose = row.findViewById(R.id.row_purpose);

        int colorOnSurface = ThemeColors.resolveAttrColor(
                rowLabel, R.attr.colorOnSurface);
        // The status badge is always hidden, so a row shows only its label, value and purpose
        // lines.
        statusBadge.setVisibility(View.GONE);

        // DeviceInfo fields are read here under other roles: serviceUuid supplies the purpose
        // line, address the value text, and status the nesting depth.
        String label = info.name;
        String purpose = info.serviceUuid;
        String detail = info.address;
        int depth = info.status;

        rowLabel.setText(label);
        rowLabel.setTextColor(colorOnSurface);

        // Depth styling applies only when info.connected is true; otherwise the row keeps the
        // layout's defaults whatever its depth.
        if (info.connected) {
            float density = context.getResources().getDisplayMetrics().density;
            // Depth 0 is a bold 14 sp heading with an 8 dp top margin. Deeper rows are indented 20
            // dp per level and use 13 sp at depth 1 and 12 sp below that; at density 2.0, a
            // depth-2 row gains 80 px of left padding.
            if (depth == 0) {
                rowLabel.setTypeface(rowLabel.getTypeface(), android.graphics.Typeface.BOLD);
                rowLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                android.widget.LinearLayout.LayoutParams lp =
                        new android.widget.LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int) (8 * density);
                row.setLayoutParams(lp);
            } else {
                int indent = (int) (depth * 20 * density);
                row.setPadding(
                        row.getPaddingLeft() + indent,
                        row.getPaddingTop(),
                        row.getPaddingRight(),
                        row.getPaddingBottom());
                rowLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,
                        depth == 1 ? 13 : 12);
            }
        }

        // The value and purpose lines are hidden when their text is null or empty, so the row
        // leaves no blank space.
        if (detail != null && !detail.isEmpty()) {
            rowValue.setText(detail);
            rowValue.setTextColor(colorOnSurface);
            rowValue.setVisibility(View.VISIBLE);
        } else {
            rowValue.setVisibility(View.GONE);
        }

        if (purpose != null && !purpose.isEmpty()) {
            rowPurpose.setText(purpose);
            rowPurpose.setTextColor(colorOnSurface);
            rowPurpose.setVisibility(View.VISIBLE);
        } else {
            rowPurpose.setVisibility(View.GONE);
        }

        return row;
    }
}
