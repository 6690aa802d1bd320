package pool;

import java.util.concurrent.ConcurrentHashMap;

import app.concurrent.AppExecutors;
import app.device.ActionTask;

/**
 * Small holder of the BLE manager's helpers; kind says which one:
 * 26 carries the manager for the heart-rate watchdog that DispatchHolder/DispatchRunnable post
 * every 5 s; 27 is the group-upload cache of HeartRateExporter (entries already sent this
 * session, cleared at each start); 28 is the recording screen's device-information listener
 * (owner is the activity).
 */
public final class ByteBufferPool {
    public final int kind;
    public final Object owner;
    public final ConcurrentHashMap.KeySetView<String, Boolean> entries = ConcurrentHashMap.newKeySet();

    public ByteBufferPool(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public ByteBufferPool(int kind) {
        this(kind, null);
    }

    /**
     * Kind 28: a Device Information or name read finished. The values are stored with the device
     * in the background (ActionTask kind 0).
     */
    public void onDeviceInfo(String address, String manufacturer, String model, String serial,
                             byte[] systemId, String name) {
        AppExecutors.getInstance().background.execute(
                new ActionTask(this, address, manufacturer, model, serial, systemId, name));
    }
}
