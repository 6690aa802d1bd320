package app.selection;

import app.core.SettingsStore;
import app.trends.DataManager;
import app.trends.IndexedLabel;

/**
 * The device saved as the Trends selection ("device_selection", written when the user picks a
 * device).
 */
public final class DeviceSelector {
    private DeviceSelector() {
    }

    /**
     * The saved selection as (0, name), or null when none is saved.
     */
    public static IndexedLabel findSelected(DataManager appContainer) {
        SettingsStore settings = (SettingsStore) appContainer.settingsManager;
        String selection;
        synchronized (settings) {
            selection = settings.getStringSetting("device_selection", null);
        }
        if (selection == null || selection.isEmpty()) return null;
        return new IndexedLabel(0, selection);
    }
}
