/*
 * Receives GATT events for all devices and updates the manager's per-address maps, driving setup
 * forward step by step. A successful connect registers the GATT and posts the priority and MTU
 * step. The MTU change, or its timeout, leads to proceedAfterMtu and service discovery, and
 * completed discovery, descriptor writes and reads each post their continuation to the worker.
 * Heart rate and PLX notifications are parsed inline and written into the shared maps, the
 * listener, the HRV window and the device record. Each device record is locked on its own monitor
 * while its fields are written.
 */
package app.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.LinkedList;
import java.util.UUID;

import app.listeners2.DispatchTask;
import app.log.AppLogger;

/**
 * The GATT callback shared by every connection of the BLE manager. Connections are opened with
 * the manager's worker handler, so these callbacks already run on the worker thread; follow-up
 * work that the manager also starts from elsewhere is posted as its own task.
 */
@SuppressLint("MissingPermission")
public final class BleGattCallback extends BluetoothGattCallback {
    /**
     * Same tag as the manager's, so both classes log under one tag.
     */
    private static final String TAG = "BleHeartRateManager";
    public final BleHeartRateManager manager;

    public BleGattCallback(BleHeartRateManager manager) {
        this.manager = manager;
    }

    private static String label(String address) {
        return address.length() >= 4 ? address.substring(address.length() - 5) : address;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        // A connected state with a non-success status matches neither branch and is ignored.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            manager.log(address, "Connected");
            manager.connectingSet.remove(address);
            manager.gattByAddress.put(address, gatt);
            manager.connectedAddresses.add(address);
            // Retry count and backoff are cleared, so the next failed attempt waits 500 ms again.
            manager.connectRetryByAddress.remove(address);
            manager.backoffUntilByAddress.remove(address);
            manager.dataStore.setConnectionState(BluetoothProfile.STATE_CONNECTED, address);
            manager.notifyActivity(address, true);
            // Connection priority, then the MTU request; discovery follows in proceedAfterMtu.
            manager.workerHandler.post(new DispatchTask(this, 3, gatt));
            return;
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            manager.log(address, "Disconnected (status " + status + ")");
            // A failed attempt waits 500 ms, 1 s, then 5 s before the next connect is allowed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The index is capped at the last delay. The 4th and every later failure wait 5 s
                // (min(3, 2) = 2), while the counter keeps growing.
                int attempt = manager.connectRetryByAddress.getOrDefault(address, 0);
                long delay = BleHeartRateManager.RETRY_DELAYS_MS[
                        Math.min(attempt, BleHeartRateManager.RETRY_DELAYS_MS.length - 1)];
                manager.connectRetryByAddress.put(address, attempt + 1);
                manager.backoffUntilByAddress.put(address, System.currentTimeMillis() + delay);
            }
            // Cleanup is posted for every disconnect. A clean disconnect sets no backoff.
            manager.workerHandler.post(new GattCallbackTask(this, address, gatt, 2));
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        String address = gatt.getDevice().getAddress();
        manager.log(address, "MTU changed to " + mtu + " (status " + status + ")");
        BleDevice device = manager.dataStore.getDevice(address);
        if (device != null) {
            synchronized (device) {
                device.mtu = mtu;
            }
        }
        // The MTU timeout claims the same entry, so discovery starts only once.
        if (manager.connectedGatts.remove(gatt)) {
            manager.proceedAfterMtu(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String address = gatt.getDevice().getAddress();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // reconnect ignores a GATT that is no longer the one registered for the address.
            manager.reconnect(gatt, address, "service discovery failed (status " + status + ")");
            return;
        }
        manager.discoveredSet.add(address);
        manager.workerHandler.post(new GattCallbackTask(this, address, gatt, 0));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String address = gatt.getDevice().getAddress();
        // Removing the in-flight entry lets enqueueWrite and processReadQueue start the next
        // operation. cancelReconnect drops the 30 s watchdog armed by scheduleTimeout. The status
        // is only logged here.
        DescriptorWrite write = manager.inFlightWrites.remove(address);
        manager.cancelReconnect(address);
        String name = write != null ? write.name : BleHeartRateManager.descriptorName(descriptor.getUuid());
        manager.log(address, "Descriptor written: " + name + " (status " + status + ")");
        manager.workerHandler.post(new GattCallbackTask(this, gatt, address));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     byte[] value, int status) {
        String address = gatt.getDevice().getAddress();
        // A read result also cancels the watchdog. Parsing happens in the posted handler on the
        // worker, with the cached name falling back to the address.
        manager.cancelReconnect(address);
        String name = manager.deviceNameByAddress.getOrDefault(address, address);
        manager.workerHandler.post(new GattReadHandler(this, status, characteristic.getUuid(), value,
                label(address), name, address, gatt));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                        byte[] value) {
        String address = gatt.getDevice().getAddress();
        UUID uuid = characteristic.getUuid();
        // Only heart rate and PLX notifications are handled; any other UUID is ignored.
        if (BleHeartRateManager.HR_MEASUREMENT.equals(uuid)) {
            onHeartRateMeasurement(address, value);
        } else if (BleHeartRateManager.PLX_CONTINUOUS.equals(uuid)
                || BleHeartRateManager.PLX_SPOT_CHECK.equals(uuid)) {
            onPlxMeasurement(address, value);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A failed RSSI read leaves the previous value in place.
            manager.rssiByAddress.put(gatt.getDevice().getAddress(), rssi);
        }
    }

    /**
     * Heart Rate Measurement (0x2A37): flags, then the rate as uint8 or uint16 (flag bit 0),
     * energy expended as uint16 when flag bit 3 is set, then RR intervals as uint16 in 1/1024 s
     * when flag bit 4 is set.
     */
    public final void onHeartRateMeasurement(String address, byte[] value) {
        // Two bytes is the minimum: flags plus a uint8 rate.
        if (value == null || value.length < 2) return;
        int flags = value[0] & 0xFF;
        int offset = 1;
        int bpm;
        if ((flags & 0x01) != 0) {
            // A 16-bit rate needs three bytes. For example, flags 0x01 with bytes 0x2C 0x01 gives
            // 44 + 256 = 300 bpm.
            if (value.length < 3) return;
            bpm = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
            offset = 3;
        } else {
            bpm = value[1] & 0xFF;
            offset = 2;
        }
        // Energy expended is only skipped over, so RR parsing starts at the right offset.
        if ((flags & 0x08) != 0) offset += 2;
        long now = System.currentTimeMillis();
        manager.heartRateByAddress.put(address, bpm);
        manager.lastNotifyByAddress.put(address, now);
        // The listener is read once into a local, so a concurrent change of the field cannot cause
        // a null dereference.
        RecordingListener listener = manager.heartRateListener;
        if (listener != null) {
            listener.onHeartRate(bpm, address);
        }

        int lastRr = 0;
        if ((flags & 0x10) != 0) {
            SmoothingWindow window = manager.hrvWindowByAddress.computeIfAbsent(address,
                    a -> (SmoothingWindow) new HrvConfigFactory(this).apply(a));
            synchronized (window) {
                LinkedList entries = window.window;
                // Pairs are read while two bytes remain, and a trailing odd byte is ignored.
                for (; offset + 1 < value.length; offset += 2) {
                    int raw = (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
                    // Converts 1/1024 s to ms. For example, raw 820 gives 800.78, which rounds to
                    // 801 ms.
                    int rr = (int) Math.round(raw * 1000.0 / 1024.0);
                    // With gap detection on, an interval that differs from the previous one by
                    // more than the gap fraction is taken as a missed or extra beat and skipped.
                    if (window.ascending && window.threshold > 0 && !entries.isEmpty()) {
                        long prev = ((long[]) entries.getLast())[1];
                        // Compared with the last kept entry, so a skipped interval never becomes
                        // the reference. With threshold 0.2 and prev 800, any rr outside 640–960
                        // is dropped.
                        if (prev > 0 && Math.abs(rr - prev) > window.threshold * prev) continue;
                    }
                    entries.add(new long[]{now, rr});
                    lastRr = rr;
                    // Marks new data for computeRmssd, which recomputes only while this flag is
                    // set.
                    window.initialized = true;
                }
                // Age is measured from now. All intervals of one notification share one timestamp,
                // so they expire together.
                while (!entries.isEmpty() && now - ((long[]) entries.getFirst())[0] > window.windowMillis) {
                    entries.removeFirst();
                }
            }
        }

        BleDevice device = manager.dataStore.getDevice(address);
        if (device != null) {
            synchronized (device) {
                device.lastHeartRate = bpm;
                device.lastHeartRateTimestampMs = now;
                // RR fields and RMSSD change only when an interval was kept. With fewer than two
                // entries computeRmssd returns -1, and the last RMSSD is kept.
                if (lastRr > 0) {
                    device.lastRrIntervalMs = lastRr;
                    device.lastRrTimestampMs = now;
                    device.capabilities.hasRrIntervals = true;
                    double rmssd = manager.computeRmssd(address);
                    if (rmssd > 0) device.lastHrvRmssd = rmssd;
                }
            }
        }
    }

    /**
     * PLX measurement (0x2A5F continuous, 0x2A5E spot-check): after the flags byte, SpO2 and pulse
     * rate follow as IEEE-11073 SFLOATs.
     */
    public final void onPlxMeasurement(String address, byte[] value) {
        // Five bytes are needed: flags plus two SFLOATs.
        if (value == null || value.length < 5) return;
        double spo2 = sfloat(value[1], value[2]);
        double pulse = sfloat(value[3], value[4]);
        // A NaN or non-positive SpO2 drops the whole reading, pulse included.
        if (Double.isNaN(spo2) || spo2 <= 0) return;
        AppLogger.debug(TAG, "[" + label(address) + "] SpO2 " + spo2 + "%");
        BleDevice device = manager.dataStore.getDevice(address);
        if (device != null) {
            synchronized (device) {
                device.lastSpo2 = (int) Math.round(spo2);
                device.lastSpo2TimestampMs = System.currentTimeMillis();
                // A NaN pulse leaves the previous pulse rate untouched.
                if (!Double.isNaN(pulse)) device.lastSpo2PulseRate = (int) Math.round(pulse);
                device.spO2Waiting = false;
            }
        }
    }

    /** IEEE-11073 16-bit SFLOAT: 12-bit mantissa, 4-bit exponent, both signed. */
    public static double sfloat(byte lo, byte hi) {
        int raw = (lo & 0xFF) | ((hi & 0xFF) << 8);
        int mantissa = raw & 0x0FFF;
        // raw is non-negative, so shifting by 12 yields the top four bits, 0–15.
        int exponent = raw >> 12;
        // These reserved mantissa values are returned as NaN instead of a number.
        if (mantissa == 0x07FF || mantissa == 0x0800 || mantissa == 0x07FE) return Double.NaN;
        if (mantissa >= 0x0800) mantissa -= 0x1000;
        // Both fields are sign-extended. For example, lo 0xE6 and hi 0xF3 give mantissa 0x3E6 =
        // 998 and exponent 0xF = -1, so the result is 99.8.
        if (exponent >= 0x08) exponent -= 0x10;
        return mantissa * Math.pow(10, exponent);
    }
}
