/*
 * Two Bluetooth state jobs for the receiver's BleHeartRateManager. The default branch closes every
 * open GATT connection and resets tracking state, saving each connected or backed-off address with
 * its device name in rssiMap. Type 1 drains rssiMap and reconnects each saved device, so it only
 * has work after the default branch has filled the map.
 */
package app.device;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.log.AppLogger;

public final class BleStateRunnable implements Runnable {
    public final int type;
    public final BluetoothEventReceiver context;

    public BleStateRunnable(final BluetoothEventReceiver context, final int type) {
        this.type = type;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.type) {
        case 1: {
            final BleHeartRateManager manager = this.context.manager;
            // Iterating a snapshot lets rssiMap be cleared before any connect call is made.
            final HashMap<String, String> hashMap = new HashMap<String, String>(manager.rssiMap);
            manager.rssiMap.clear();
            for (final Map.Entry<String, String> entry : hashMap.entrySet()) {
                // The retry entry is dropped so each device starts reconnecting without its
                // earlier retry record.
                manager.connectRetryByAddress.remove(entry.getKey());
                AppLogger.info("BleHeartRateManager", "Reconnecting " + entry.getValue() + " (" + entry.getKey() + ") after Bluetooth was turned on");
                manager.connect(entry.getValue(), entry.getKey());
            }
            break;
        }
        default: {
            final Iterator<String> iterator = this.context.manager.gattByAddress.keySet().iterator();
            while (iterator.hasNext()) {
                final String s = iterator.next();
                final BleHeartRateManager manager2 = this.context.manager;
                // When no name is known, the address itself is stored as the name.
                manager2.rssiMap.put(s, (String)manager2.deviceNameByAddress.getOrDefault(s, s));
            }
            final BleHeartRateManager manager3 = this.context.manager;
            // Backed-off devices are recorded too, by name.
            for (final String s : manager3.backoffUntilByAddress.keySet()) {
                manager3.rssiMap.put(s, (String)manager3.deviceNameByAddress.getOrDefault(s, s));
            }
            // Backoff entries are cleared only after their addresses have been copied into rssiMap
            // above.
            this.context.manager.backoffUntilByAddress.clear();
            // A copy is iterated so the loop stays valid even if closeGatt changes gattByAddress.
            for (final Map.Entry<String, BluetoothGatt> entry2 : new HashMap<String, BluetoothGatt>(this.context.manager.gattByAddress).entrySet()) {
                this.context.manager.closeGatt(entry2.getValue(), entry2.getKey());
            }
            // After closing, the maps are emptied and scanning is reset, leaving the manager with
            // nothing connected, connecting or discovered.
            this.context.manager.gattByAddress.clear();
            this.context.manager.discoveredSet.clear();
            this.context.manager.connectingSet.clear();
            this.context.manager.scanning = false;
            break;
        }
        }
    }
}
