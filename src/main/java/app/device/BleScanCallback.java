/*
 * Handles BLE scan results for the heart-rate manager: each result's advertised name is cleaned
 * and stored by address, the device's registry entry is stamped with first and last sighting
 * times, and the result is handed to the recording screen on a background executor. Results that
 * arrive after the manager's scanning flag is cleared are dropped. A scan failure clears that flag
 * unless the error says a scan is already running.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.concurrent.ConcurrentHashMap;

import app.concurrent.AppExecutors;
import app.log.AppLogger;
import org.cydarel.paiesque.recording.RecordingActivity;
import app.trends.ActionRunnable;

/** BLE scan callback: records device names and sightings and forwards results to the recording screen. */
public final class BleScanCallback extends ScanCallback {

    /**
     * Shared manager whose scanning flag, name map, device registry and listener this callback
     * reads and writes.
     */
    public final BleHeartRateManager manager;

    public BleScanCallback(BleHeartRateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (!manager.scanning) return;          // Игнорируем бэклог результатов после стопа

        BluetoothDevice device = result.getDevice();
        String rawAddr = device.getAddress();

        // 1. Best advertising name
        String advName = result.getScanRecord() != null
                ? result.getScanRecord().getDeviceName()
                : null;
        if (advName == null) advName = device.getName();
        // From here on advName is never null, because it falls back from the scan record name to
        // the device name and then to "Unknown".
        if (advName == null || advName.isEmpty()) advName = "Unknown";

        // 2. Keep only the part before the first colon
        if (advName.contains(":")) {
            int colonIndex = advName.indexOf(':');
            // For example, "HRM:1234" becomes "HRM". A name that starts with a colon becomes
            // empty; it is still stored in the name map but is not written to the registry entry
            // below.
            advName = advName.substring(0, colonIndex);
        }

        // 3. Update internal name map
        manager.deviceNameByAddress.put(rawAddr, advName);

        // 4. Device registry update
        int rssiValue = result.getRssi();
        DeviceRegistry store = manager.dataStore;
        if (rawAddr != null) {
            // The existing entry is looked up before obtain() so that a first sighting, or a name
            // that differs from the stored one, can be told apart from a repeat. Only those cases
            // log a SEEN event and notify listeners.
            BleDevice existing = (BleDevice) ((ConcurrentHashMap) store.devices).get(rawAddr);
            // New device, never seen before, or name changed
            boolean changed = existing == null || existing.firstSeenMs == 0L
                    || advName != null && !advName.equals(existing.advertisingName);
            BleDevice entry = store.obtain(rawAddr);
            // Timestamps, name and event log are updated while holding the entry's own lock, so
            // concurrent callbacks for the same address don't interleave. The change notification
            // is sent after the lock is released.
            synchronized (entry) {
                long now = System.currentTimeMillis();
                if (entry.firstSeenMs == 0L) {
                    entry.firstSeenMs = now;
                }
                entry.lastSeenMs = now;
                if (advName != null && !advName.isEmpty()) {
                    entry.advertisingName = advName;
                }
                if (changed) {
                    entry.addEvent("SEEN", "Discovered: " + advName + " (" + rssiValue + " dBm)");
                }
            }
            if (changed) {
                store.notifyDeviceChanged(rawAddr);
            }
        }

        // 5. Notify recording activity
        RecordingActivity ra = manager.heartRateListener;
        if (ra != null) {
            AppExecutors.getInstance().backgroundExecutor.execute(new ActionRunnable(ra, advName, rawAddr, rssiValue, 3));
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        String reason = switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "scan already started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "app registration failed – restart Bluetooth";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "BLE scanning not supported on this device";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "internal Bluetooth error – try toggling Bluetooth";
            default -> "unknown error";
        };
        AppLogger.error("BleHeartRateManager", "BLE scan failed: error=" + errorCode + " (" + reason + ")");
        // An already-started error means a scan is still running, so the scanning flag is kept.
        // Any other error marks scanning as stopped.
        if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
            manager.scanning = false;
        }
    }
}
