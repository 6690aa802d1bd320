/*
 * A Runnable that applies one UI update to an activity; which update depends on the constructor
 * that built it. The first constructor records a scanned BLE device on a RecordingActivity and,
 * while the device dialog is showing, adds a checkbox for it wired to a kind-2
 * CheckChangeListener. The second refreshes a HealthConnectActivity's availability, permission and
 * button states. Both modes share the same fields: in mode 0 state and permissions hold the name
 * and address, signalDbm the RSSI and installed the isNew flag, while in mode 1 signalDbm is shown
 * as the device count.
 */
package app.device;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.Set;

import app.background.HealthConnectClickListener;
import app.healthconnect.HealthPermissionState;
import org.cydarel.paiesque.HealthConnectActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

public final class UiUpdateTask implements Runnable {
    public final int mode;
    public final AppCompatActivity activity;
    public final boolean installed;
    public final Object state;
    public final Object permissions;
    public final int signalDbm;

    public UiUpdateTask(RecordingActivity activity, String name, String address, int rssi, boolean isNew) {
        this.mode = 0;
        this.activity = activity;
        this.state = name;
        this.permissions = address;
        this.signalDbm = rssi;
        this.installed = isNew;
    }

    public UiUpdateTask(HealthConnectActivity activity, boolean installed, HealthPermissionState permissionState, Set permissions, int signalDbm) {
        this.mode = 1;
        this.activity = activity;
        this.installed = installed;
        this.state = permissionState;
        this.permissions = permissions;
        this.signalDbm = signalDbm;
    }

    @Override
    public final void run() {
        // Mode 0 adds a scanned device to the recording dialog; other modes refresh the Health Connect status
        switch (this.mode) {
            case 0:
                RecordingActivity recordingActivity = (RecordingActivity) this.activity;
                String name = (String) this.state;
                String address = (String) this.permissions;
                HashSet seen = recordingActivity.discovered;
                // The entry is keyed by name and replaced on every report, even when no checkbox
                // is added, so its signal value stays current.
                recordingActivity.deviceEntries.put(name, new DeviceEntry(address, name, this.signalDbm));
                Dialog dialog = recordingActivity.deviceDialog;
                // A checkbox is added only while the dialog is showing, for an address not yet in
                // discovered, and when isNew is false; the address then joins discovered, so
                // repeat reports add nothing.
                if (dialog != null && dialog.isShowing() && !seen.contains(address) && !this.installed) {
                    // The label is the address followed by the signal in brackets, such as " (-60
                    // dBm)".
                    String label = address + " (" + this.signalDbm + " dBm)";
                    CheckBox checkBox = new CheckBox(recordingActivity);
                    checkBox.setText(label);
                    DeviceSetTracker tracker = recordingActivity.deviceTracker;
                    // Starts checked if the tracker already holds this address; a null address
                    // always starts unchecked.
                    checkBox.setChecked(address != null && tracker.keys.contains(address));
                    checkBox.setOnCheckedChangeListener(new CheckChangeListener(recordingActivity, 2, address));
                    recordingActivity.dialogDeviceList.addView(checkBox);
                    recordingActivity.deviceCheckBoxes.put(address, checkBox);
                    seen.add(address);
                }
                // The empty-state view is removed on any scan report, whether the dialog is shown
                // or not, and the field is cleared so later runs skip this step.
                View view = recordingActivity.emptyView;
                if (view != null && view.getParent() != null) {
                    ((ViewGroup) recordingActivity.emptyView.getParent()).removeView(recordingActivity.emptyView);
                    recordingActivity.emptyView = null;
                }
                return;
            default:
                HealthConnectActivity healthConnectActivity = (HealthConnectActivity) this.activity;
                HealthPermissionState permissionState = (HealthPermissionState) this.state;
                Set permissions = (Set) this.permissions;
                boolean installed = this.installed;
                if (installed) {
                    healthConnectActivity.availabilityText.setText("Yes");
                    healthConnectActivity.availabilityText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_green_dark));
                } else {
                    healthConnectActivity.availabilityText.setText("No");
                    healthConnectActivity.availabilityText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_red_dark));
                }
                // permissionState must not be null, since switching on a null enum throws
                // NullPointerException.
                switch (permissionState) {
                    case FULLY_GRANTED: {
                        healthConnectActivity.permissionsText.setText("Granted");
                        healthConnectActivity.permissionsText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_green_dark));
                        healthConnectActivity.requestPermissionsButton.setEnabled(false);
                        healthConnectActivity.requestPermissionsButton.setText("Permissions Granted");
                        // Even when fully granted, sync is enabled only if both the heart-rate and
                        // the HRV read permissions are in the set.
                        boolean hr = permissions.contains("android.permission.health.READ_HEART_RATE");
                        boolean hrv = permissions.contains("android.permission.health.READ_HEART_RATE_VARIABILITY");
                        healthConnectActivity.syncNowButton.setEnabled(hr && hrv);
                        break;
                    }
                    case PARTIALLY_GRANTED: {
                        healthConnectActivity.permissionsText.setText("Partial");
                        healthConnectActivity.permissionsText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_orange_dark));
                        healthConnectActivity.requestPermissionsButton.setEnabled(true);
                        healthConnectActivity.requestPermissionsButton.setText("Grant Missing Permissions");
                        boolean hr = permissions.contains("android.permission.health.READ_HEART_RATE");
                        boolean hrv = permissions.contains("android.permission.health.READ_HEART_RATE_VARIABILITY");
                        healthConnectActivity.syncNowButton.setEnabled(hr && hrv);
                        break;
                    }
                    case NOT_GRANTED:
                        healthConnectActivity.permissionsText.setText("Not Granted");
                        healthConnectActivity.permissionsText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_red_dark));
                        healthConnectActivity.requestPermissionsButton.setEnabled(true);
                        healthConnectActivity.requestPermissionsButton.setText("Grant Permissions");
                        healthConnectActivity.syncNowButton.setEnabled(false);
                        break;
                    // This case leaves the request button's text as it was before.
                    case NOT_AVAILABLE:
                        healthConnectActivity.permissionsText.setText("N/A");
                        healthConnectActivity.permissionsText.setTextColor(healthConnectActivity.getColor(android.R.color.darker_gray));
                        healthConnectActivity.requestPermissionsButton.setEnabled(false);
                        healthConnectActivity.syncNowButton.setEnabled(false);
                        break;
                }
                healthConnectActivity.deviceCountText.setText(String.valueOf(this.signalDbm));
                healthConnectActivity.openHealthConnectButton.setEnabled(installed);
                // This runs after the permission switch, so the install prompt overrides whatever
                // that switch set on requestPermissionsButton, and leaves it enabled for the store.
                if (!installed) {
                    healthConnectActivity.requestPermissionsButton.setEnabled(true);
                    healthConnectActivity.requestPermissionsButton.setText("Install Health Connect");
                    // Only the not-installed case sets a click listener here; when installed, the
                    // button keeps whatever listener it had.
                    healthConnectActivity.requestPermissionsButton.setOnClickListener(new HealthConnectClickListener(healthConnectActivity, 5));
                }
                // Restore and skip are enabled in every state.
                healthConnectActivity.restoreBackupButton.setEnabled(true);
                healthConnectActivity.skipButton.setEnabled(true);
                return;
        }
    }
}
