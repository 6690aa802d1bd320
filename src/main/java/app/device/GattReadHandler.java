/*
 * Handles the result of one GATT characteristic read for one device address, as a Runnable
 * carrying the status, UUID, bytes, labels and connection. On success it matches the UUID against
 * the constants on BleHeartRateManager and decodes the bytes into trimmed UTF-8 text, unsigned
 * little-endian integers or bitmasks. It stores the result in owner.manager's per-address maps
 * and/or its DeviceRegistry, and the five device-info branches also call the retryTask listener.
 * On failure it logs a readable reason and reports it to the registry. Either way it then drops
 * the finished read and calls processReadQueue with the same connection and address.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.cydarel.paiesque.recording.RecordingActivity;

import pool.ByteBufferPool;
import app.log.AppLogger;
import app.runnables.DeferredUiAction;
import db.BitmaskRule;

public final class GattReadHandler implements Runnable {
    private final BleGattCallback owner;
    /**
     * GATT status of the read; 0 is BluetoothGatt.GATT_SUCCESS, and any other value takes the
     * error path.
     */
    private final int status;
    private final UUID characteristic;
    private final byte[] value;
    private final String deviceLabel;
    private final String deviceName;
    private final String address;
    private final BluetoothGatt gatt;

    public GattReadHandler(BleGattCallback owner, int status, UUID characteristic, byte[] value, String deviceLabel, String deviceName, String address, BluetoothGatt gatt) {
        this.owner = owner;
        this.status = status;
        this.characteristic = characteristic;
        this.value = value;
        this.deviceLabel = deviceLabel;
        this.deviceName = deviceName;
        this.address = address;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        republishSingleRead(owner, status, characteristic, value, deviceLabel, deviceName, address, gatt);
    }

    // ── Single-characteristic GATT read callback ────────────────
    private static void republishSingleRead(
            BleGattCallback owner, int status, UUID characteristic,
            byte[] rawValue, String deviceLabel, String deviceName,
            String address, BluetoothGatt gatt) {
        // Text printed by the closing log line; branches that decode nothing, reject malformed
        // bytes or match no UUID leave it empty, and the log then shows "(empty)".
        String text = "";
        if (status == 0) {
            if (characteristic.equals(BleHeartRateManager.DEVICE_NAME)) {
                // A null value is read as zero bytes, giving an empty name.
                byte[] bytes = rawValue != null ? rawValue : new byte[0];
                text = new String(bytes, StandardCharsets.UTF_8).trim();
                AppLogger.info("BleHeartRateManager", new StringBuilder("[").append(deviceLabel).append(" | ").append(deviceName).append("] Read Device Name (2A00): \"").append(text).append("\" (raw ").append(BleHeartRateManager.bytesToHex(rawValue)).append(")").toString());
                // deviceNameByAddress keeps only non-empty names, while scanResults below is
                // written every time, so an empty read blanks the scanResults entry but leaves the
                // last good name in deviceNameByAddress.
                if (text != null && !text.isEmpty()) {
                    owner.manager.deviceNameByAddress.put(address, text);
                }
                owner.manager.scanResults.put(address, text);
                DeviceRegistry bleManager = owner.manager.dataStore;
                if (text != null && !text.isEmpty()) {
                    BleDevice bleDevice = ((ConcurrentHashMap<String, BleDevice>) bleManager.devices).get(address);
                    if (bleDevice != null) {
                        boolean changed;
                        // changed is true when the new name equals the stored one; the field is
                        // overwritten either way, but an INFO event is added only when the value
                        // differs, with compare, write and event done under bleDevice's monitor.
                        synchronized (bleDevice) {
                            changed = text.equals(bleDevice.completeName);
                            bleDevice.completeName = text;
                            if (!changed) {
                                bleDevice.addEvent("INFO", "Complete name: " + text);
                            }
                        }
                        if (!changed) {
                            // Runs after the monitor is released and only for a differing value,
                            // so repeated identical reads cause no notification.
                            bleManager.notifyChanged(address);
                        }
                    }
                }
                ByteBufferPool listener = owner.manager.retryTask;
                if (listener != null) {
                    // onDeviceInfo takes notifiableByAddress, serialByAddress, firmwareByAddress,
                    // manufacturerByAddress and scanResults in that order; each device-info branch
                    // fills the other slots from the maps and its own slot with the fresh value,
                    // here the name in the last one.
                    listener.onDeviceInfo(address, owner.manager.notifiableByAddress.get(address),
                            owner.manager.serialByAddress.get(address),
                            owner.manager.firmwareByAddress.get(address), owner.manager.manufacturerByAddress.get(address), text);
                }
            } else if (characteristic.equals(BleHeartRateManager.SYSTEM_ID)) {
                // Only an exactly 8-byte value is accepted; 7 or 9 bytes store nothing and the log
                // shows "(empty)".
                if (rawValue == null || rawValue.length != 8) {
                    // ignore when does not have correct length
                } else {
                    // The raw array itself becomes the map value and, below, the fifth
                    // onDeviceInfo argument.
                    owner.manager.manufacturerByAddress.put(address, rawValue);
                    DeviceRegistry bleManager = owner.manager.dataStore;
                    String hex = BleHeartRateManager.bytesToHex(rawValue);
                    if (hex != null && !hex.isEmpty()) {
                        BleDevice bleDevice = ((ConcurrentHashMap<String, BleDevice>) bleManager.devices).get(address);
                        if (bleDevice != null) {
                            boolean changed;
                            synchronized (bleDevice) {
                                changed = hex.equals(bleDevice.systemIdHex);
                                bleDevice.systemIdHex = hex;
                                if (!changed) {
                                    bleDevice.addEvent("INFO", "System ID: " + hex);
                                }
                            }
                            if (!changed) {
                                bleManager.notifyChanged(address);
                            }
                        }
                    }
                    ByteBufferPool listener = owner.manager.retryTask;
                    if (listener != null) {
                        listener.onDeviceInfo(address, owner.manager.notifiableByAddress.get(address),
                                owner.manager.serialByAddress.get(address),
                                owner.manager.firmwareByAddress.get(address), rawValue,
                                owner.manager.scanResults.get(address));
                    }
                    // Set after the listener call so the closing log prints the hex form.
                    text = BleHeartRateManager.bytesToHex(rawValue);
                }
            } else if (characteristic.equals(BleHeartRateManager.SERIAL_NUMBER)) {
                byte[] bytes = rawValue == null ? new byte[0] : rawValue;
                text = new String(bytes, StandardCharsets.UTF_8).trim();
                // The serial string goes into firmwareByAddress, the map that fills the fourth
                // onDeviceInfo argument in every branch.
                owner.manager.firmwareByAddress.put(address, text);
                DeviceRegistry bleManager = owner.manager.dataStore;
                if (text != null && !text.isEmpty()) {
                    BleDevice bleDevice = ((ConcurrentHashMap<String, BleDevice>) bleManager.devices).get(address);
                    if (bleDevice != null) {
                        boolean changed;
                        synchronized (bleDevice) {
                            changed = text.equals(bleDevice.serialNumber);
                            bleDevice.serialNumber = text;
                            if (!changed) {
                                bleDevice.addEvent("INFO", "Serial: " + text);
                            }
                        }
                        if (!changed) {
                            bleManager.notifyChanged(address);
                        }
                    }
                }
                ByteBufferPool listener = owner.manager.retryTask;
                if (listener != null) {
                    listener.onDeviceInfo(address, owner.manager.notifiableByAddress.get(address),
                            owner.manager.serialByAddress.get(address), text,
                            owner.manager.manufacturerByAddress.get(address),
                            owner.manager.scanResults.get(address));
                }
            } else if (characteristic.equals(BleHeartRateManager.MANUFACTURER_NAME)) {
                byte[] bytes = rawValue == null ? new byte[0] : rawValue;
                text = new String(bytes, StandardCharsets.UTF_8).trim();
                // The manufacturer string goes into notifiableByAddress, which fills the second
                // onDeviceInfo argument.
                owner.manager.notifiableByAddress.put(address, text);
                DeviceRegistry bleManager = owner.manager.dataStore;
                if (text != null && !text.isEmpty()) {
                    BleDevice bleDevice = ((ConcurrentHashMap<String, BleDevice>) bleManager.devices).get(address);
                    if (bleDevice != null) {
                        boolean changed;
                        synchronized (bleDevice) {
                            changed = text.equals(bleDevice.manufacturer);
                            bleDevice.manufacturer = text;
                            if (!changed) {
                                bleDevice.addEvent("INFO", "Manufacturer: " + text);
                            }
                        }
                        if (!changed) {
                            bleManager.notifyChanged(address);
                        }
                    }
                }
                ByteBufferPool listener = owner.manager.retryTask;
                if (listener != null) {
                    listener.onDeviceInfo(address, text, owner.manager.serialByAddress.get(address),
                            owner.manager.firmwareByAddress.get(address),
                            owner.manager.manufacturerByAddress.get(address),
                            owner.manager.scanResults.get(address));
                }
            } else if (characteristic.equals(BleHeartRateManager.MODEL_NUMBER)) {
                byte[] bytes = rawValue == null ? new byte[0] : rawValue;
                text = new String(bytes, StandardCharsets.UTF_8).trim();
                // Unlike the branches above, the model is stored and passed to setModel even when
                // empty, and this branch writes no BleDevice event.
                owner.manager.serialByAddress.put(address, text);
                owner.manager.dataStore.setModel(address, text);
                ByteBufferPool listener = owner.manager.retryTask;
                if (listener != null) {
                    listener.onDeviceInfo(address, owner.manager.notifiableByAddress.get(address), text,
                            owner.manager.firmwareByAddress.get(address),
                            owner.manager.manufacturerByAddress.get(address),
                            owner.manager.scanResults.get(address));
                }
            } else if (BleHeartRateManager.BATTERY_LEVEL.equals(characteristic)) {
                // Takes the first byte unsigned: 0x55 gives 85 and is kept, 0xFF gives 255 and is
                // ignored; a missing byte becomes -1 and is ignored too.
                int pct = (rawValue != null && rawValue.length >= 1) ? (rawValue[0] & 0xFF) : -1;
                if (pct < 0 || pct > 100) {
                    // ignore out-of-range
                } else {
                    owner.manager.batteryByAddress.put(address, pct);
                    owner.manager.dataStore.setBatteryLevel(pct, address);
                    RecordingActivity activity = owner.manager.recordingActivity;
                    if (activity != null) {
                        // Looks up the badge shown for this address; the update is posted through
                        // runOnUiThread so the view is changed on the UI thread.
                        TextView tv = activity.badgeViews.get(address);
                        if (tv != null) {
                            activity.runOnUiThread(new DeferredUiAction(tv, pct));
                        }
                    }
                    // text stays empty for battery, so this line carries the percentage and the
                    // closing log shows "(empty)".
                    AppLogger.info("BleHeartRateManager", new StringBuilder("[").append(deviceLabel).append(" | ").append(deviceName).append("] Battery: ").append(pct).append("%").toString());
                }
            } else if (characteristic.equals(BleHeartRateManager.FIRMWARE_REVISION)) {
                // The three revision strings are stored even when empty and never reach the
                // listener.
                byte[] bytes = rawValue == null ? new byte[0] : rawValue;
                text = new String(bytes, StandardCharsets.UTF_8).trim();
                owner.manager.dataStore.setFirmwareRevision(address, text);
            } else if (characteristic.equals(BleHeartRateManager.HARDWARE_REVISION)) {
                byte[] bytes = rawValue == null ? new byte[0] : rawValue;
                text = new String(bytes, StandardCharsets.UTF_8).trim();
                owner.manager.dataStore.setHardwareRevision(address, text);
            } else if (characteristic.equals(BleHeartRateManager.SOFTWARE_REVISION)) {
                byte[] bytes = rawValue == null ? new byte[0] : rawValue;
                text = new String(bytes, StandardCharsets.UTF_8).trim();
                owner.manager.dataStore.setSoftwareRevision(address, text);
            } else if (characteristic.equals(BleHeartRateManager.PNP_ID)) {
                if (rawValue == null || rawValue.length < 7) {
                    // ignore when too short
                } else {
                    // One source byte, then three 16-bit little-endian fields; e.g. 02 34 12 78 56
                    // 01 00 gives source 2, vendor 0x1234, product 0x5678, version 0x0001, and
                    // bytes after the seventh are ignored.
                    int source = rawValue[0] & 0xFF;
                    int vendor = (rawValue[1] & 0xFF) | ((rawValue[2] & 0xFF) << 8);
                    int product = (rawValue[3] & 0xFF) | ((rawValue[4] & 0xFF) << 8);
                    int version = (rawValue[5] & 0xFF) | ((rawValue[6] & 0xFF) << 8);
                    owner.manager.dataStore.setPnpId(address, source, vendor, product, version);
                    text = String.format("source=%d vendor=0x%04X product=0x%04X version=0x%04X",
                            source, vendor, product, version);
                }
            } else if (characteristic.equals(BleHeartRateManager.REGULATORY_CERT)) {
                if (rawValue == null || rawValue.length < 2) {
                    // ignore when too short
                } else {
                    // Low byte first: bytes 0x10, 0x20 give 0x2010.
                    int code = (rawValue[0] & 0xFF) | ((rawValue[1] & 0xFF) << 8);
                    owner.manager.dataStore.setRegulatoryCert(code, address);
                    text = String.format("0x%04X", code);
                }
            } else if (characteristic.equals(BleHeartRateManager.APPEARANCE)) {
                // -1 marks absence; two real bytes give 0 to 65535, so the sign test only rejects
                // null or short values.
                int raw = (rawValue != null && rawValue.length >= 2)
                        ? ((rawValue[0] & 0xFF) | ((rawValue[1] & 0xFF) << 8)) : -1;
                if (raw < 0) {
                    // ignore when not present
                } else {
                    owner.manager.dataStore.setAppearance(raw, address);
                    text = String.format("0x%04X", raw);
                }
            } else if (characteristic.equals(BleHeartRateManager.PPCP)) {
                if (rawValue == null || rawValue.length < 8) {
                    // ignore when too short
                } else {
                    // Four little-endian 16-bit values in the order min, max, latency, timeout,
                    // stored and logged unscaled.
                    int min = (rawValue[0] & 0xFF) | ((rawValue[1] & 0xFF) << 8);
                    int max = (rawValue[2] & 0xFF) | ((rawValue[3] & 0xFF) << 8);
                    int lat = (rawValue[4] & 0xFF) | ((rawValue[5] & 0xFF) << 8);
                    int to = (rawValue[6] & 0xFF) | ((rawValue[7] & 0xFF) << 8);
                    owner.manager.dataStore.setConnectionParameters(address, min, max, lat, to);
                    text = String.format("min=%d max=%d latency=%d timeout=%d", min, max, lat, to);
                }
            } else if (characteristic.equals(BleHeartRateManager.BODY_SENSOR_LOCATION)) {
                // First byte unsigned; a missing byte gives -1 and is ignored.
                int loc = (rawValue != null && rawValue.length >= 1) ? (rawValue[0] & 0xFF) : -1;
                if (loc < 0) {
                    // ignore when not present
                } else {
                    owner.manager.dataStore.setBodySensorLocation(loc, address);
                    text = String.valueOf(loc);
                }
            } else if (characteristic.equals(BleHeartRateManager.PLX_FEATURES)) {
                int flags = (rawValue != null && rawValue.length >= 2)
                        ? ((rawValue[0] & 0xFF) | ((rawValue[1] & 0xFF) << 8)) : -1;
                if (flags < 0) {
                    // ignore when not present
                } else {
                    owner.manager.dataStore.setPlxFeatures(flags, address);
                    text = ExportUtils.describeFeatures(flags);
                }
            } else if (characteristic.equals(BleHeartRateManager.RSC_FEATURE)) {
                BitmaskRule b = null;
                if (rawValue != null && rawValue.length >= 2) {
                    // Two bytes assembled little-endian; the second BitmaskRule argument differs
                    // per feature: 2 here, 1 for CSC, 3 for cycling power.
                    b = new BitmaskRule((rawValue[0] & 0xFF)
                            | ((rawValue[1] & 0xFF) << 8), 2);
                }
                if (b != null) {
                    owner.manager.dataStore.setRscFeature(address, b);
                    text = b.describe();
                }
            } else if (characteristic.equals(BleHeartRateManager.CSC_FEATURE)) {
                BitmaskRule b = null;
                if (rawValue != null && rawValue.length >= 2) {
                    b = new BitmaskRule((rawValue[0] & 0xFF)
                            | ((rawValue[1] & 0xFF) << 8), 1);
                }
                if (b != null) {
                    owner.manager.dataStore.setCscFeature(address, b);
                    text = b.describe();
                }
            } else if (characteristic.equals(BleHeartRateManager.CYCLING_POWER_FEATURE)) {
                BitmaskRule b = null;
                if (rawValue != null && rawValue.length >= 4) {
                    // Four bytes form a 32-bit little-endian mask; a set top bit makes the int
                    // negative, and it is passed on without a range check.
                    b = new BitmaskRule((rawValue[0] & 0xFF)
                            | ((rawValue[1] & 0xFF) << 8)
                            | ((rawValue[2] & 0xFF) << 16)
                            | ((rawValue[3] & 0xFF) << 24), 3);
                }
                if (b != null) {
                    owner.manager.dataStore.setCyclingPowerFeature(address, b);
                    text = b.describe();
                }
            }
            // One summary line for every successful read, whichever branch ran.
            AppLogger.info("BleHeartRateManager", new StringBuilder("[").append(deviceLabel).append(" | ").append(deviceName).append("] Read ").append(BleHeartRateManager.characteristicName(characteristic)).append(": ").append(text.isEmpty() ? "(empty)" : text).toString());
        } else {
            String reason;
            // Codes 5, 8, 15 and 133 get specific hints; any other code gets a generic pointer.
            if (status != 5) {
                if (status != 8) {
                    if (status != 15) {
                        if (status != 133) {
                            reason = "see BluetoothGatt status code documentation for details";
                        } else {
                            reason = "GATT_ERROR – the Bluetooth stack is overloaded or the device is temporarily out of range";
                        }
                    } else {
                        reason = "GATT_INSUFFICIENT_ENCRYPTION – this characteristic requires an encrypted link. Pair the device once in Android Bluetooth settings.";
                    }
                } else {
                    reason = "GATT_INSUFFICIENT_AUTHORIZATION – the device does not allow this access without authorization";
                }
            } else {
                reason = "GATT_INSUFFICIENT_AUTHENTICATION – this characteristic requires a paired (bonded) device. Pair it once in Android Bluetooth settings.";
            }
            AppLogger.warn("BleHeartRateManager", new StringBuilder("[").append(deviceLabel).append(" | ").append(deviceName).append("] Read ").append(BleHeartRateManager.characteristicName(characteristic)).append(": rejected (error ").append(status).append(")").toString());
            AppLogger.info("BleHeartRateManager", "Reason: " + reason);
            // The registry receives the same reason, keyed by address.
            owner.manager.dataStore.reportError(address,
                    "Read " + BleHeartRateManager.characteristicName(characteristic) + " rejected: " + reason);
        }
        // Reached after both success and failure, so a rejected or unrecognised read still lets
        // the queue advance.
        owner.manager.readingSet.remove(address);
        Queue<BluetoothGattCharacteristic> queue = owner.manager.pendingCharReads.get(address);
        if (queue != null && !queue.isEmpty()) {
            // Removes the head entry before processReadQueue runs, so that call sees the queue
            // without it; a missing or empty queue is left alone.
            queue.poll();
        }
        owner.manager.processReadQueue(gatt, address);
    }
}
