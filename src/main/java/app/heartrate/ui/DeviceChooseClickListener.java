/*
 * Handles a tap on one device entry in a bottom sheet. The tap closes the sheet and, unless the
 * sheet was opened from settings, makes that device the current one. The shared DataManager first
 * gets a fresh copy of its recording list and the device name. Then the main activity's
 * currentDevice is updated and two background tasks are queued on the disk executor. If the choice
 * equals the current device, it is ignored only after the data manager has already been updated.
 */
package app.heartrate.ui;

import android.view.View;

import app.background.ActivityActionTask;
import app.background.MainActivityCallbacks;
import app.concurrent.AppExecutors;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.trends.DataManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

public final class DeviceChooseClickListener implements View.OnClickListener {
    public final DataManager service;
    public final BottomSheetDialog dialog;
    public final boolean isSettings;
    public final String deviceName;

    public DeviceChooseClickListener(
            DataManager service, BottomSheetDialog dialog, boolean isSettings, String deviceName) {
        this.service = service;
        this.dialog = dialog;
        this.isSettings = isSettings;
        this.deviceName = deviceName;
    }

    @Override
    public final void onClick(View view) {
        // The sheet closes on every tap, including the settings case, which does nothing more.
        this.dialog.dismiss();
        if (!this.isSettings) {

            DataManager manager = this.service;
            // A new list replaces the old reference, so anything holding the previous list keeps
            // its contents.
            manager.recordingRepository = new ArrayList<>((ArrayList)manager.recordingRepository);
            manager.dbExecutor = this.deviceName;
            manager.setDeviceLabel(this.deviceName);

            MainActivity activity = ((MainActivityCallbacks)manager.settingsManager).activity;
            final String selectedName = this.deviceName;
            AppLogger.debug("MainActivity",
                "Device chosen: " + selectedName +
                ", isSettings=" + false);

            // Without a loaded device list, the activity stays unchanged even though the data
            // manager above was already updated.
            if (activity.deviceList != null) {
                String actualDeviceId;
                // The localized all-devices entry maps to the fixed key MERGED_ALL; any other name
                // is used as the device id unchanged.
                if (selectedName.equals(activity.getString(R.string.all_devices_merged))) {
                    actualDeviceId = "MERGED_ALL";
                } else {
                    actualDeviceId = selectedName;
                }

                // The comparison uses the mapped id, so picking the merged entry again while
                // MERGED_ALL is current is also ignored.
                if (actualDeviceId.equals(activity.currentDevice)) {
                    AppLogger.debug("MainActivity",
                        "Same device selected, ignoring");
                    return;
                }

                AppLogger.debug("MainActivity",
                    "User selected device: " + selectedName + " (was: "
                    + activity.currentDevice
                    + ")");

                if (selectedName.equals(activity.getString(R.string.all_devices_merged))) {
                    activity.currentDevice = "MERGED_ALL";
                } else {
                    activity.currentDevice = selectedName;
                }

                // Both tasks are queued only after currentDevice is set; the first also receives
                // the new value directly.
                AppExecutors.getInstance().diskIO.execute(
                    new DispatchTask(activity, 16, activity.currentDevice));
                AppExecutors.getInstance().diskIO.execute(
                    new ActivityActionTask(activity, 20));
            }
        }
    }
}
