/*
 * Loads the device list for MainActivity and reports it to the UI, with the step chosen by the
 * action code. The default action reads device names from the database, sorts them, and appends a
 * merged entry when there are two or more. It then keeps or picks the current device and posts
 * ActionRunnable to the UI thread; when the list is empty or unreadable, it posts action 0 of this
 * class instead, which shows the no-devices label. Action 1 reads the health permission state and
 * passes it, with the callback, to the UI thread.
 */
package app.background;

import java.util.ArrayList;
import java.util.Collections;

import androidx.emoji2.text.l_2;

import app.healthconnect.HealthPermissionState;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.devices.DeviceInfo;
import app.selection.DeviceSelector;
import app.trends.ActionRunnable;
import app.trends.DataManager;
import app.trends.IndexedLabel;
import app.trends.PaiesqueDbManager;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

public final class DeviceListLoader implements Runnable {
    public final int action;
    public final MainActivity activity;
    /**
     * May be null. Action 0 runs it directly, and the other actions pass it on to the task they
     * post.
     */
    public final Runnable callback;

    public DeviceListLoader(MainActivity activity, Runnable callback, int action) {
        this.action = action;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                Runnable callback = this.callback;
                MainActivity activity = this.activity;
                DataManager manager = activity.deviceButtonHelper;
                // Without a device button helper, the label reset is skipped but the callback
                // still runs.
                if (manager != null) {
                    String defaultText = activity.getString(R.string.no_devices_available);
                    // The helper's list is replaced with an empty one and its executor reference
                    // cleared before the no-devices text is shown.
                    manager.recordingRepository = new ArrayList<>();
                    manager.dbExecutor = null;
                    manager.setDeviceLabel(defaultText);
                }
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            case 1: {
                Runnable callback = this.callback;
                MainActivity activity = this.activity;
                HealthPermissionState permissionState = activity.sessionHelper.getPermissionState();
                activity.runOnUiThread(new l_2(activity, permissionState, callback, 14));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                ArrayList<String> deviceNames = null;
                try {
                    PaiesqueDbManager db = (PaiesqueDbManager) activity.appContainer.dbManager;
                    ArrayList<DeviceInfo> devices = db.readDevices();
                    deviceNames = new ArrayList<>();
                    for (DeviceInfo device : devices) {
                        deviceNames.add(device.getName());
                    }
                    // The names are sorted before the merged entry is appended, so that entry
                    // always comes last; for example, Watch and Band become Band, Watch, then the
                    // merged label. A single device gets no merged entry.
                    Collections.sort(deviceNames);
            
                    if (deviceNames.size() > 1) {
                        String allDevices = activity.getString(R.string.all_devices_merged);
                        deviceNames.add(allDevices);
                    }
                } catch (Exception e) {
                    AppLogger.error("MainActivity","Error getting device names", e);
                    // A read failure is treated like an empty result, so the no-devices path is
                    // taken.
                    deviceNames = null;
                }
            
                AppLogger.debug("MainActivity","Devices from database: " + deviceNames);
                Runnable callback = this.callback;
                if (deviceNames != null && !deviceNames.isEmpty()) {
                
                    activity.deviceList = deviceNames;
                    // The current choice is kept when it is still listed. Otherwise the stored
                    // selection is used, and the first name in the sorted list is the fallback.
                    if (activity.currentDevice == null || !deviceNames.contains(activity.currentDevice)) {
                        IndexedLabel defaultDevice = DeviceSelector.findSelected(activity.appContainer);
                        activity.currentDevice = defaultDevice != null ? defaultDevice.label : (String) activity.deviceList.get(0);
                        // A default is saved as the selection, so the calculation runs for it too.
                        if (defaultDevice == null) new DispatchTask(activity, 16, activity.currentDevice).run();
                        AppLogger.debug("MainActivity","Selected device: " + activity.currentDevice);
                    }
                
                    String currentDevice = activity.currentDevice;
                    // The id is looked up on this thread, and the UI task receives both the name
                    // and the id.
                    int deviceId = activity.getDeviceIdForCurrentDevice();
                    activity.runOnUiThread(new ActionRunnable(activity, currentDevice, deviceId, callback, 5));
                } else {
                    // The device list is cleared so later code does not use names from an earlier
                    // load.
                    activity.deviceList = null;
                    activity.runOnUiThread(new DeviceListLoader(activity, callback, 0));
                }
                return;
            }
        }
    }
}
