/*
 * Handles a long press on a device row. While the activity is recording, it only shows a toast;
 * otherwise it opens a confirmation dialog whose Delete button hands the MAC and record id to a
 * DialogActionListener with code 0.
 */
package app.device;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.cydarel.paiesque.recording.RecordingActivity;

/** Long-click on a device row: opens the delete dialog (only when no recording is active). */
public final class DeviceLongClickListener implements View.OnLongClickListener {
    public final RecordingActivity activity;
    public final String deviceName;
    public final String mac;
    public final String deviceRecordId;

    public DeviceLongClickListener(RecordingActivity activity, String deviceName, String mac,
                                   String deviceRecordId) {
        this.activity = activity;
        this.deviceName = deviceName;
        this.mac = mac;
        this.deviceRecordId = deviceRecordId;
    }

    @Override
    public boolean onLongClick(View v) {
        RecordingActivity act = activity;
        String name = deviceName;
        // The recording flag is read at press time, so the same listener refuses or offers
        // deletion depending on the current state.
        if (act.recording) {
            Toast.makeText(act, "Cannot delete device while recording", Toast.LENGTH_SHORT).show();
        } else {
            new MaterialAlertDialogBuilder(act)
                    .setTitle("Delete device")
                    .setMessage("Delete \"" + name + "\" and all its recorded samples?\n"
                            + "This cannot be undone.")
                    .setPositiveButton("Delete", new DialogActionListener(act, mac, deviceRecordId, 0))
                    .setNegativeButton("Cancel", null)
                    .show();
        }
        // Returning true consumes the long press in both branches.
        return true;
    }
}
