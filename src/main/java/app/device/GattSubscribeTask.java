/*
 * Prepares one-shot RSC and CSC subscriptions for a device. It queues a read of each readable
 * feature characteristic, turns on local notifications for each measurement characteristic that
 * can notify or indicate, and queues the matching CCCD write. The per-address read and write
 * queues live in the manager's shared maps, so new items are appended to whatever is already
 * pending. After arming the manager's timeout, it starts one operation only when the device has no
 * read or write in flight, and it sends writes before reads.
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
 * Queues the RSC/CSC feature reads and measurement CCCD writes for one device,
 * then starts the next pending GATT operation if none is in progress.
 */

public final class GattSubscribeTask implements Runnable {
    public final BleHeartRateManager manager;
    public final BluetoothGatt gatt;
    public final String address;
    /**
     * Flags for setting up each service; a service that is flagged but missing from the GATT is
     * skipped.
     */
    public final boolean rsc;
    public final boolean csc;

    @Override
    public final void run() {
        UUID cccdUuid = BleHeartRateManager.CCCD_UUID;
                BleHeartRateManager manager = GattSubscribeTask.this.manager;
                ConcurrentHashMap<String, Queue<DescriptorWrite>> writeQueues = manager.writeQueues;
                ConcurrentHashMap<String, Queue<BluetoothGattCharacteristic>> pendingCharReads = manager.pendingCharReads;
                boolean rscService = GattSubscribeTask.this.rsc;
                boolean cscService = GattSubscribeTask.this.csc;
                String address = GattSubscribeTask.this.address;
                BluetoothGatt gatt = GattSubscribeTask.this.gatt;

                // Lookup service/characteristics
                BluetoothGattService rscSvc = rscService ? gatt.getService(BleHeartRateManager.RSC_SERVICE) : null;
                BluetoothGattService cscSvc = cscService ? gatt.getService(BleHeartRateManager.CSC_SERVICE) : null;

                // Queue Feature reads
                Queue<BluetoothGattCharacteristic> reads = pendingCharReads.get(address);
                // A new list is stored back only when it gets an item, so a device with nothing to
                // read keeps no empty entry.
                if (reads == null) reads = new LinkedList<>();

                if (rscSvc != null) {
                    BluetoothGattCharacteristic f = rscSvc.getCharacteristic(BleHeartRateManager.RSC_FEATURE);
                    if (f != null && (f.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        // The duplicate check keeps a repeated run from queueing the same feature
                        // read twice.
                        if (!BleHeartRateManager.containsCharacteristic(reads, BleHeartRateManager.RSC_FEATURE)) reads.add(f);
                    }
                }
                if (cscSvc != null) {
                    BluetoothGattCharacteristic f = cscSvc.getCharacteristic(BleHeartRateManager.CSC_FEATURE);
                    if (f != null && (f.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        if (!BleHeartRateManager.containsCharacteristic(reads, BleHeartRateManager.CSC_FEATURE)) reads.add(f);
                    }
                }
                if (!reads.isEmpty()) pendingCharReads.put(address, reads);

                // Queue CCCD writes
                Queue<DescriptorWrite> ops = writeQueues.get(address);
                if (ops == null) ops = new LinkedList<>();

                if (rscSvc != null) {
                    BluetoothGattCharacteristic ch = rscSvc.getCharacteristic(BleHeartRateManager.RSC_MEASUREMENT);
                    if (ch != null) {
                        int props = ch.getProperties();
                        boolean isNotify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                        boolean isIndicate = (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                        // Characteristics that have neither property are left untouched.
                        if (isNotify || isIndicate) {
                            try {
                                // Enabling notifications locally only routes incoming values to
                                // the callback; the descriptor write queued below is what asks the
                                // device to start sending.
                                gatt.setCharacteristicNotification(ch, true);
                                BluetoothGattDescriptor d = ch.getDescriptor(cccdUuid);
                                if (d != null) {
                                    // Notification is preferred when both are offered; indication
                                    // is used only when notify is missing.
                                    byte[] val = isNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                    ops.add(new DescriptorWrite(d, val, "RSC one-shot"));
                                }
                            } catch (SecurityException se) {
                                // A SecurityException skips only the RSC setup, and the CSC setup
                                // below still runs.
                                AppLogger.warn("BleHeartRateManager", "SecurityException subscribing RSC", se);
                            }
                        }
                    }
                }

                if (cscSvc != null) {
                    BluetoothGattCharacteristic ch = cscSvc.getCharacteristic(BleHeartRateManager.CSC_MEASUREMENT);
                    if (ch != null) {
                        int props = ch.getProperties();
                        boolean isNotify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                        boolean isIndicate = (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                        if (isNotify || isIndicate) {
                            try {
                                gatt.setCharacteristicNotification(ch, true);
                                BluetoothGattDescriptor d = ch.getDescriptor(cccdUuid);
                                if (d != null) {
                                    byte[] val = isNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                    ops.add(new DescriptorWrite(d, val, "CSC one-shot"));
                                }
                            } catch (SecurityException se) {
                                AppLogger.warn("BleHeartRateManager", "SecurityException subscribing CSC", se);
                            }
                        }
                    }
                }

                // The same rule as the read queue applies here: only a non-empty queue is stored.
                if (!ops.isEmpty()) writeQueues.put(address, ops);

                // Arm timeout and trigger execution
                manager.armTimeout(address);

                // Nothing is started while a read or write is in flight for this address, because
                // Android GATT allows one outstanding operation per connection.
                if (!manager.readingSet.contains(address) && !manager.inFlightWrites.containsKey(address)) {
                    Queue<DescriptorWrite> ops2 = writeQueues.get(address);
                    if (ops2 != null && !ops2.isEmpty()) {
                        // Writes go first, so notifications are enabled before the feature reads
                        // run; the head of the queue is taken off and passed to executeWrite.
                        manager.executeWrite(gatt, address, ops2.poll());
                    } else {
                        Queue<BluetoothGattCharacteristic> pending = pendingCharReads.get(address);
                        if (pending != null && !pending.isEmpty()) {
                            manager.processReadQueue(gatt, address);
                        }
                    }
                }
            }

    /**
     * Fields are only stored here; every GATT call happens in run.
     */
    public GattSubscribeTask(BleHeartRateManager manager, BluetoothGatt gatt, String address, boolean rsc, boolean csc) {
        this.manager = manager;
        this.gatt = gatt;
        this.address = address;
        this.rsc = rsc;
        this.csc = csc;
    }
}
