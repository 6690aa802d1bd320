package app.analysis;

/**
 * Two jobs around the selected device: 0 (main thread) selects a restored device, which starts
 * its reload; 1 (background) remembers the selection, so the screen opens on it next time.
 * A shared device is remembered by its user uuid and device name, a local one by its id.
 */
public final class DeviceSettingsTask implements Runnable {
    public final AnalysisSessionController controller;
    public final DeviceIdentity selection;
    public final int kind;

    public DeviceSettingsTask(AnalysisSessionController controller, DeviceIdentity selection, int kind) {
        this.controller = controller;
        this.selection = selection;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                controller.setSelection(selection);
                return;
            default:
                if (selection.hasDetails) {
                    controller.settings.putStringSetting("analysis_last_device_type", "remote", "general");
                    controller.settings.putStringSetting("analysis_last_remote_uuid", selection.manufacturer, "general");
                    controller.settings.putStringSetting("analysis_last_remote_name", selection.model, "general");
                } else {
                    controller.settings.putStringSetting("analysis_last_device_type", "local", "general");
                    controller.settings.putStringSetting("analysis_last_device", String.valueOf(selection.deviceId), "general");
                }
        }
    }
}
