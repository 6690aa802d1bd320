/*
 * Button handler for a BLE device info sheet, with mode picking one of five actions. The actions
 * are: copy the device's diagnostics JSON to the clipboard, share that JSON as a cached file, open
 * the system Bluetooth settings, confirm clearing the diagnostic event list, or open the log
 * viewer filtered on the device address. The three device-based actions look the device up in the
 * fragment's registry by MAC address at click time. They do nothing when the registry or the
 * device is missing. Exceptions in the copy, share, settings and log-viewer actions are caught and
 * shown as toasts instead of propagating.
 */
package app.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.dialog.AlertParams;
import app.dispatch.DialogActionListener;
import app.log.AppLogger;
import app.dialog.AlertDialogBuilder;

import org.cydarel.paiesque.logging.LogViewerActivity;

public final class DiagnosticsClickListener implements View.OnClickListener {
    public final int mode;
    public final BleDeviceInfoFragment fragment;

    public DiagnosticsClickListener(BleDeviceInfoFragment bleDeviceInfoFragment, int mode) {
        this.mode = mode;
        this.fragment = bleDeviceInfoFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                BleDeviceInfoFragment bleDeviceInfoFragment = this.fragment;
                DeviceRegistry deviceRegistry = bleDeviceInfoFragment.bleManager;
                BleDevice device = deviceRegistry == null ? null : deviceRegistry.getDevice(bleDeviceInfoFragment.macAddress);
                if (device != null) {
                    try {
                        // toString(2) pretty-prints the JSON with a two-space indent, and a
                        // JSONException from it lands in the catch below.
                        String json = device.toJson().toString(2);
                        ClipboardManager clipboardManager = (ClipboardManager) bleDeviceInfoFragment.requireContext().getSystemService("clipboard");
                        // If no clipboard service is available, the copy is skipped without any
                        // message.
                        if (clipboardManager != null) {
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("BLE diagnostics", json));
                        }
                        return;
                    } catch (Exception e) {
                        AppLogger.warn("BleDeviceInfoSheet", "copy failed", e);
                        Toast.makeText(bleDeviceInfoFragment.requireContext(), "Copy failed: " + e.getMessage(), 1).show();
                        return;
                    }
                }
                return;
            case 1:
                BleDeviceInfoFragment bleDeviceInfoFragment2 = this.fragment;
                DeviceRegistry deviceRegistry2 = bleDeviceInfoFragment2.bleManager;
                BleDevice device2 = deviceRegistry2 == null ? null : deviceRegistry2.getDevice(bleDeviceInfoFragment2.macAddress);
                if (device2 != null) {
                    try {
                        String json2 = device2.toJson().toString(2);
                        // The file goes into a "shared" folder under the app cache directory. If
                        // that folder neither exists nor can be created, the user sees a toast and
                        // nothing is shared.
                        File shareDir = new File(bleDeviceInfoFragment2.requireContext().getCacheDir(), "shared");
                        if (!shareDir.exists() && !shareDir.mkdirs()) {
                            Toast.makeText(bleDeviceInfoFragment2.requireContext(), "Could not prepare share directory", 0).show();
                            return;
                        }
                        // The file name is "ble_" plus the device's file name, so sharing the same
                        // device again overwrites the previous file.
                        File shareFile = new File(shareDir, "ble_" + device2.getFileName());
                        // try-with-resources closes the stream before the URI is handed out, so
                        // the receiving app reads the complete file.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(shareFile)) {
                            fileOutputStream.write(json2.getBytes(StandardCharsets.UTF_8));
                        }
                        // The authority is the package name plus ".fileprovider". FileProvider
                        // throws IllegalArgumentException if no provider with that authority
                        // exposes this folder, and that exception lands in the catch below.
                        Uri uri = FileProvider.getUriForFile(bleDeviceInfoFragment2.requireContext(), bleDeviceInfoFragment2.requireContext().getPackageName() + ".fileprovider", shareFile);
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("application/json");
                        intent.putExtra("android.intent.extra.STREAM", uri);
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the app chosen in
                        // the chooser read the content URI.
                        intent.addFlags(1);
                        bleDeviceInfoFragment2.startActivity(Intent.createChooser(intent, "Share BLE diagnostics"));
                        return;
                    } catch (Exception e) {
                        AppLogger.warn("BleDeviceInfoSheet", "share failed", e);
                        Toast.makeText(bleDeviceInfoFragment2.requireContext(), "Share failed: " + e.getMessage(), 1).show();
                        return;
                    }
                }
                return;
            case 2:
                BleDeviceInfoFragment hostFragment = this.fragment;
                try {
                    // The catch covers devices where no activity handles the Bluetooth settings
                    // intent.
                    hostFragment.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    return;
                } catch (Exception e) {
                    Toast.makeText(hostFragment.requireContext(), "Could not open Bluetooth settings", 0).show();
                    return;
                }
            case 3:
                BleDeviceInfoFragment bleDeviceInfoFragment3 = this.fragment;
                DeviceRegistry deviceRegistry3 = bleDeviceInfoFragment3.bleManager;
                BleDevice device3 = deviceRegistry3 == null ? null : deviceRegistry3.getDevice(bleDeviceInfoFragment3.macAddress);
                if (device3 != null) {
                    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(bleDeviceInfoFragment3.requireContext());
                    AlertParams alertParams = (AlertParams) alertDialogBuilder.params;
                    alertParams.title = "Clear diagnostics?";
                    alertParams.message = "Clear the diagnostic event list for " + device3.getDisplayName() + "?\n\nName, MAC, capabilities, and the current values are kept. Only the event history is removed.";
                    // The clearing itself is done by a DialogActionListener with action 3 and this
                    // fragment. Cancel passes no listener, so it only dismisses the dialog.
                    alertDialogBuilder.setPositiveButton("Clear", new DialogActionListener(3, bleDeviceInfoFragment3));
                    alertDialogBuilder.setNegativeButton("Cancel", null);
                    alertDialogBuilder.show();
                    return;
                }
                return;
            default:
                BleDeviceInfoFragment bleDeviceInfoFragment4 = this.fragment;
                try {
                    String address = bleDeviceInfoFragment4.macAddress;
                    // Search the log for the last five characters of the address.
                    String query = (address == null || address.length() < 5) ? bleDeviceInfoFragment4.macAddress : address.substring(address.length() - 5);
                    Intent intent2 = new Intent(bleDeviceInfoFragment4.requireContext(), LogViewerActivity.class);
                    // The search extra is added only for a non-empty query; otherwise the log
                    // viewer opens unfiltered.
                    if (query != null && !query.isEmpty()) {
                        intent2.putExtra("extra_search_query", query);
                    }
                    bleDeviceInfoFragment4.startActivity(intent2);
                    return;
                } catch (Exception e) {
                    Toast.makeText(bleDeviceInfoFragment4.requireContext(), "Could not open log viewer", 0).show();
                    return;
                }
        }
    }
}
