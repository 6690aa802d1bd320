package app.device;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs a {@link BleHeartRateManager} with a single device BLE address
 * and executes a specific cleanup action for it.
 *
 * <p>The {@link #action} field selects between {@code 0} (close GATT connection)
 * and any other value (reset device state).
 */
public final class DeviceCleanupTask implements Runnable {

    /**
     * {@code 0} closes the GATT connection, any other value resets the device state.
     */
    public final int action;

    /**
     * The manager.
     */
    public final BleHeartRateManager manager;

    /**
     * The address.
     */
    public final String address;

    /**
     * Instantiates a new device cleanup task.
     *
     * @param manager the manager
     * @param address the device address
     * @param action               {@code 0} for GATT disconnect, any other value for reset
     */
    public DeviceCleanupTask(BleHeartRateManager manager, String address, int action) {
        this.action = action;
        this.manager = manager;
        this.address = address;
    }

    @Override
    public final void run() {
        // Action 0 drops every per-address entry and closes the GATT. Any other action stops the
        // device and hands the GATT to the worker thread.
        switch (action) {
            case 0: {
                BleHeartRateManager mgr = manager;
                String address = this.address;
                mgr.rssiByAddress.remove(address);
                // Removed from the map before closing, so no other lookup can return a closed
                // GATT. disconnect() precedes close(), which releases the client.
                BluetoothGatt gatt = mgr.gattByAddress.remove(address);
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                mgr.discoveredSet.remove(address);
                mgr.connectingSet.remove(address);
                mgr.lastSeenByAddress.remove(address);
                mgr.pendingCharReads.remove(address);
                mgr.readingSet.remove(address);
                // The window is reset after removal, in case other code still holds it.
                SmoothingWindow hrvWindow = mgr.hrvWindowByAddress.remove(address);
                if (hrvWindow != null) hrvWindow.reset();
                mgr.writeQueues.remove(address);
                mgr.inFlightWrites.remove(address);
                break;
            }

            default: {
                BleHeartRateManager mgr = manager;
                String address = this.address;
                mgr.timeoutHandlers.remove(address);
                mgr.rssiHandlers.remove(address);
                DeviceRegistry dm = mgr.dataStore;
                if (address != null) {
                    // devices must be a ConcurrentHashMap, or the cast throws. A null address is
                    // never used as a key here.
                    BleDevice device = ((ConcurrentHashMap<String, BleDevice>) dm.devices).get(address);
                    if (device != null) {
                        // Both flags are set under the device's lock, so code that synchronizes on
                        // the device sees them change together.
                        synchronized (device) {
                            if (device.rscData != null) device.rscData.cancelled = true;
                            if (device.cscData != null) device.cscData.paused = true;
                        }
                        dm.forgetDevice(address);
                    }
                }
                // Unlike action 0, this branch leaves the GATT in gattByAddress and posts GattTask
                // 5 to the worker handler instead of closing it here.
                BluetoothGatt gatt = mgr.gattByAddress.get(address);
                if (gatt != null) {
                    mgr.workerHandler.post(
                            new GattTask(mgr, gatt, address, 5)
                    );
                }
                break;
            }
        }
    }
}
