package app.selection;

import app.core.SettingsStore;
import app.devices.DeviceInfo;
import app.trends.DataManager;
import app.trends.IndexedLabel;
import app.trends.PaiesqueDbManager;

/**
 * The device saved as the Trends selection ("device_selection", written when the user picks a
 * device).
 */
public final class DeviceSelector {
    private DeviceSelector() {
    }

    /**
     * The saved selection as (device id, name): -1 for all devices merged, 0 for a device that no
     * longer exists; null when none is saved.
     */
    public static IndexedLabel findSelected(DataManager appContainer) {
        SettingsStore settings = (SettingsStore) appContainer.settingsManager;
        String selection;
        synchronized (settings) {
            selection = settings.getStringSetting("device_selection", null);
        }
        if (selection == null || selection.isEmpty()) return null;
        if ("MERGED_ALL".equals(selection)) return new IndexedLabel(-1, selection);
        for (DeviceInfo device : ((PaiesqueDbManager) appContainer.dbManager).readDevices()) {
            if (device.getName().equals(selection)) return new IndexedLabel((int) device.id, selection);
        }
        return new IndexedLabel(0, selection);
    }
}
