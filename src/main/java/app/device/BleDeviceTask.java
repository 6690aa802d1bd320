/*
 * Runs one of two deferred actions for the BLE address held with the callback's manager, chosen by
 * mode. Mode 0 reconnects the device, but only while a recording is active. Any other mode acts
 * only if a device-info read for the address is still listed in pendingCharReads. In that case it
 * drops the address from pendingCharReads and readingSet, then reports empty info to the retryTask
 * object if one is set.
 */
package app.device;

import app.log.AppLogger;
import pool.ByteBufferPool;
import org.cydarel.paiesque.recording.RecordingService;

import java.util.concurrent.ConcurrentHashMap;

public final class BleDeviceTask implements Runnable {

    /** 0 reconnects the device, anything else handles a device info read timeout. */
    public final int mode;

    public final BleGattCallback callback;

    public final String address;

    public BleDeviceTask(BleGattCallback bleGattCallback, String address, int mode) {
        this.mode = mode;
        this.callback = bleGattCallback;
        this.address = address;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BleGattCallback bleGattCallback = this.callback;
                String address = this.address;
                // Outside an active recording the reconnect is skipped and the task ends without
                // effect; the name lookup falls back to the address itself when no name is stored.
                if (RecordingService.recordingActive) {
                    BleHeartRateManager manager = bleGattCallback.manager;
                    manager.connect((String) manager.deviceNameByAddress.getOrDefault(address, address), address);
                }
                return;
            }
            default: {
                BleGattCallback bleGattCallback2 = this.callback;
                String address2 = this.address;
                BleHeartRateManager manager2 = bleGattCallback2.manager;
                ConcurrentHashMap pendingReads = manager2.pendingCharReads;
                // If the address is no longer pending, the timeout has nothing to clean up and
                // does nothing.
                if (pendingReads.containsKey(address2)) {
                    AppLogger.warn("BleHeartRateManager", "Timeout reading device info for " + address2);
                    // Removing the address from both collections keeps them in step, so no trace
                    // of the abandoned read is left behind.
                    pendingReads.remove(address2);
                    manager2.readingSet.remove(address2);
                    ByteBufferPool listener = manager2.retryTask;
                    // The four nulls stand for the info fields that were never read; the trailing
                    // name may itself be null if none was stored for the address.
                    if (listener != null) {
                        listener.onDeviceInfo(address2, null, null, null, null, (String) manager2.deviceNameByAddress.get(address2));
                    }
                }
                return;
            }
        }
    }
}
