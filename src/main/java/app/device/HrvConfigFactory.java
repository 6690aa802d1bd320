/*
 * Builds a new SmoothingWindow from the current HRV settings each time apply runs, ignoring its
 * argument.
 */
package app.device;

import android.content.Context;

import java.util.function.Function;

import org.cydarel.paiesque.PaiesqueApplication;

import app.core.SettingsStore;

public final class HrvConfigFactory implements Function {
    private final BleGattCallback owner;

    public HrvConfigFactory(BleGattCallback owner) {
        this.owner = owner;
    }

    @Override
    public final Object apply(Object obj) {
        // appContext must be the PaiesqueApplication instance, or the casts throw
        // ClassCastException.
        Context context = this.owner.manager.appContext;
        boolean gapDetectionEnabled = ((SettingsStore) ((PaiesqueApplication) context).dataManager.settings).getBooleanSetting("hrv_gap_detection_enabled", true);
        PaiesqueApplication paiesqueApplication = (PaiesqueApplication) context;
        // Seconds to milliseconds with a long multiply; the default 60 gives 60000.
        long intSetting = ((SettingsStore) paiesqueApplication.dataManager.settings).getIntSetting(60, "hrv_window_seconds") * 1000L;
        double doubleSetting = ((SettingsStore) paiesqueApplication.dataManager.settings).getDoubleSetting(0.2d, "hrv_gap_fraction");
        return new SmoothingWindow(gapDetectionEnabled, intSetting, doubleSetting);
    }
}
