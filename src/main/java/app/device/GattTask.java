/*
 * Runs one numbered GATT step for a device. Step 0 handles an MTU timeout, 1 starts a one-shot
 * SpO2 subscription, 2 queues a cycling power feature read, 3 ends the SpO2 wait, 4 retries
 * service discovery, and any other value drops the RSC and CSC subscriptions. Each step checks the
 * manager's shared maps before acting, so a step that fires after its gatt was replaced, or after
 * its work was already done, does nothing. Step 1 posts step 3 on the worker handler ten seconds
 * later and keeps it in the disconnect-runnable map until it runs.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.log.AppLogger;

/**
 * Posted or delayed GATT step for one device, selected by {@code step}.
 */

public final class GattTask implements Runnable {
    /**
     * Values 0 to 4 pick a case in run; any other value unsubscribes RSC and CSC.
     */
    public final int step;
    public final BleHeartRateManager manager;
    public final BluetoothGatt gatt;
    public final String address;


    @Override
    public final void run() {
        switch (step) {
            case 0: {
                BleHeartRateManager manager = GattTask.this.manager;
                BluetoothGatt gatt = GattTask.this.gatt;
                String address = GattTask.this.address;
                // remove returns true only while the gatt is still in the set, so discovery is
                // started from here at most once, and not at all once the gatt has been taken out.
                if (manager.connectedGatts.remove(gatt)) {
                    manager.log(address, "MTU timeout, proceeding to discovery");
                    manager.proceedAfterMtu(gatt);
                }
            }
            break;
            case 1: {
                BleHeartRateManager manager = GattTask.this.manager;
                String address = GattTask.this.address;
                // Proceeds only if this gatt is still the current one for the address and no SpO2
                // timeout is pending for it, which also keeps two one-shots from overlapping.
                if (manager.gattByAddress.get(address) == gatt && !manager.disconnectRunnables.containsKey(address)) {
                    BluetoothGattService plx = gatt.getService(BleHeartRateManager.PLX_SERVICE);
                    if (plx != null) {
                        BluetoothGattCharacteristic ch = plx.getCharacteristic(BleHeartRateManager.PLX_CONTINUOUS);
                        boolean isNotify = ch != null && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                        // Continuous values by notify are tried first, then spot-check values by
                        // indicate; if neither is available, the step ends quietly.
                        if (!isNotify) {
                            ch = plx.getCharacteristic(BleHeartRateManager.PLX_SPOT_CHECK);
                            boolean isIndicate = ch != null && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                            if (!isIndicate) return;
                        }
                        // ch is not null here, because either notify was found on it or the
                        // indicate check returned early.
                        BluetoothGattDescriptor cccd = ch.getDescriptor(BleHeartRateManager.CCCD_UUID);
                        if (cccd != null) {
                            try {
                                // A SecurityException ends the step before any state is marked or
                                // any write is queued.
                                gatt.setCharacteristicNotification(ch, true);
                            } catch (SecurityException e) {
                                AppLogger.warn("BleHeartRateManager", "SecurityException subscribing PLX for " + address, e);
                                return;
                            }
                            // Mark the device as waiting for a one-shot SpO2 value
                            DeviceRegistry dataStore = manager.dataStore;
                            if (address != null) {
                                BleDevice state = (BleDevice) ((ConcurrentHashMap) dataStore.devices).get(address);
                                if (state != null) {
                                    synchronized (state) {
                                        state.spO2Waiting = true;
                                        state.spO2TimedOut = false;
                                    }
                                }
                            }
                            // The chosen characteristic UUID is kept so that step 3 knows which
                            // one to unsubscribe.
                            manager.mtuHandlers.put(address, ch.getUuid());
                            // The CCCD value matches the property that picked ch: notify for
                            // continuous, indicate for spot-check.
                            byte[] cccdVal = isNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                            manager.enqueueWrite(gatt, address, new DescriptorWrite(cccd, cccdVal, "PLX one-shot"));
                            // Uses the constructor that takes address before gatt; the task stays
                            // in the map, so step 1 will not start again until step 3 removes it.
                            GattTask task = new GattTask(manager, address, gatt, 3);
                            manager.disconnectRunnables.put(address, task);
                            // 10000 ms is the window for an SpO2 value that step 3 reports as 10
                            // s.
                            manager.workerHandler.postDelayed(task, 10000L);
                        }
                    }
                }
            }
            break;
            case 2: {
                BleHeartRateManager manager = GattTask.this.manager;
                BluetoothGatt gatt = GattTask.this.gatt;
                String address = GattTask.this.address;
                ConcurrentHashMap<String, Queue<BluetoothGattCharacteristic>> pendingCharReads = manager.pendingCharReads;
                BluetoothGattService cps = gatt.getService(BleHeartRateManager.CYCLING_POWER_SERVICE);
                if (cps != null) {
                    UUID featureUuid = BleHeartRateManager.CYCLING_POWER_FEATURE;
                    BluetoothGattCharacteristic feature = cps.getCharacteristic(featureUuid);
                    if (feature != null && (feature.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        Queue<BluetoothGattCharacteristic> charReads = pendingCharReads.get(address);
                        if (charReads == null) charReads = new LinkedList<>();
                        // The feature read is added only once per queue, but the read chain is
                        // still started below when the device is idle.
                        if (!BleHeartRateManager.containsCharacteristic(charReads, featureUuid)) {
                            charReads.add(feature);
                            pendingCharReads.put(address, charReads);
                            manager.log(address, "Queued Cycling Power Feature read");
                        }
                        // A read or write still in flight for this address means nothing is
                        // started here.
                        if (!manager.readingSet.contains(address) && !manager.inFlightWrites.containsKey(address)) {
                            manager.processReadQueue(gatt, address);
                        }
                    }
                }
            }
            break;
            case 3: {
                BleHeartRateManager manager = GattTask.this.manager;
                String address = GattTask.this.address;
                BluetoothGatt gatt = GattTask.this.gatt;
                // The timeout removes its own entry first, so a new one-shot can be started.
                manager.disconnectRunnables.remove(address);
                // Mark the one-shot SpO2 reading as timed out
                DeviceRegistry dataStore = manager.dataStore;
                if (address != null) {
                    BleDevice state = (BleDevice) ((ConcurrentHashMap) dataStore.devices).get(address);
                    if (state != null) {
                        synchronized (state) {
                            state.spO2Waiting = false;
                            state.spO2TimedOut = true;
                        }
                    }
                }
                manager.log(address, "No SpO2 value within 10 s");
                // Removing the UUID means the unsubscribe happens at most once, and only while the
                // gatt is still the current one for this address.
                UUID mtuChar = (UUID) manager.mtuHandlers.remove(address);
                if (mtuChar != null && manager.gattByAddress.get(address) == gatt) {
                    manager.unsubscribe(gatt, address, BleHeartRateManager.PLX_SERVICE, mtuChar);
                }
            }
            break;
            case 4: {
                BleHeartRateManager manager = GattTask.this.manager;
                BluetoothGatt gatt = GattTask.this.gatt;
                String address = GattTask.this.address;
                // containsValue skips the retry when this gatt is no longer tracked under any
                // address.
                if (manager.gattByAddress.containsValue(gatt)) {
                    boolean ok = false;
                    try {
                        ok = gatt.discoverServices();
                    } catch (SecurityException se) {
                        AppLogger.error("BleHeartRateManager", "SecurityException calling discoverServices (retry)", se);
                    }
                    // A false return and a SecurityException both leave ok false and lead to a
                    // reconnect.
                    if (!ok) manager.reconnect(gatt, address, "discoverServices failed twice");
                }
            }
            break;
            default: {
                BleHeartRateManager manager = GattTask.this.manager;
                BluetoothGatt gatt = GattTask.this.gatt;
                String address = GattTask.this.address;
                // RSC is unsubscribed first, then CSC, on the same gatt.
                manager.unsubscribe(gatt, address, BleHeartRateManager.RSC_SERVICE, BleHeartRateManager.RSC_MEASUREMENT);
                manager.unsubscribe(gatt, address, BleHeartRateManager.CSC_SERVICE, BleHeartRateManager.CSC_MEASUREMENT);
            }
            break;
        }
    }

    /**
     * The two constructors differ only in the order of address and gatt.
     */
    public GattTask(BleHeartRateManager manager, BluetoothGatt gatt, String address, int kind) {
        this.step = kind;
        this.manager = manager;
        this.gatt = gatt;
        this.address = address;
    }

    public GattTask(BleHeartRateManager manager, String address, BluetoothGatt gatt, int kind) {
        this.step = kind;
        this.manager = manager;
        this.address = address;
        this.gatt = gatt;
    }

}
