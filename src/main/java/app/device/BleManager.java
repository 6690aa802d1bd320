package app.device;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The BLE device profiles written out for diagnostics: DispatchTask kind 1 drops a device's cached
 * profile and writes its JSON to Documents/Paiesque/Diagnostics. devices are the stored devices
 * by MAC address (DeviceRegistry's map), profileCache the profiles built since their last write.
 */
public final class BleManager {
    public final Object context;
    public final Object devices;
    public final Object profileCache = new ConcurrentHashMap<String, Object>();

    public BleManager(Context context, DeviceRegistry registry) {
        this.context = context.getApplicationContext();
        this.devices = registry.devices;
    }
}
