/*
 * Manages Bluetooth LE links to heart-rate and related fitness sensors: it scans for devices that
 * advertise the heart-rate service, connects with a per-address backoff, runs the GATT setup steps
 * and tears links down again. Nearly all state lives in concurrent maps and sets keyed by the
 * device address string, shared by the worker thread, the main thread and the scan and GATT
 * callbacks this manager owns. GATT operations are serialized per address: descriptor writes go
 * through writeQueues and inFlightWrites, and characteristic reads go through pendingCharReads and
 * readingSet. Writes are served before reads, and once both queues drain the connection priority
 * is set to balanced. Several methods ignore a stale BluetoothGatt by checking that gattByAddress
 * still maps the address to that exact object.
 */
package app.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.cydarel.paiesque.recording.RecordingActivity;

import app.core.DispatchHolder;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import pool.ByteBufferPool;
import app.runnables.DispatchRunnable;
import app.task.BackgroundTask;
import app.trends.ActionTask;

/**
 * The lint suppression covers the Bluetooth calls that need runtime permissions; several of those
 * calls are wrapped in SecurityException handlers, so a missing permission is logged instead of
 * crashing the calling thread.
 */
@SuppressLint("MissingPermission")
public final class BleHeartRateManager {

    private static final String TAG = "BleHeartRateManager";

    // ─── Singleton ────────────────────────────────────────────────────────────
    public static volatile BleHeartRateManager instance;

    /**
     * Double-checked locking on the volatile field makes the first caller build the shared
     * instance while later callers skip the lock. The application context is passed in so that the
     * singleton does not hold on to an activity.
     */
    public static BleHeartRateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BleHeartRateManager.class) {
                if (instance == null) {
                    instance = new BleHeartRateManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // ─── Retry backoff ────────────────────────────────────────────────────────
    public static final long[] RETRY_DELAYS_MS = {500, 1000, 5000};

    // ─── BLE UUIDs ────────────────────────────────────────────────────────────
    public static final UUID HR_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    /**
     * The notification-enable descriptor of this characteristic is what unsubscribe writes to when
     * it turns heart-rate or other notifications off.
     */
    public static final UUID HR_MEASUREMENT = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor; writing DISABLE_NOTIFICATION_VALUE to it on
     * the peripheral is what unsubscribe queues.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID SYSTEM_ID = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID PNP_ID = UUID.fromString("00002A50-0000-1000-8000-00805f9b34fb");
    public static final UUID REGULATORY_CERT = UUID.fromString("00002A2A-0000-1000-8000-00805f9b34fb");
    public static final UUID APPEARANCE = UUID.fromString("00002A01-0000-1000-8000-00805f9b34fb");
    public static final UUID PPCP = UUID.fromString("00002A04-0000-1000-8000-00805f9b34fb");
    public static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
    public static final UUID PLX_SERVICE = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb");
    public static final UUID PLX_FEATURES = UUID.fromString("00002A60-0000-1000-8000-00805f9b34fb");
    public static final UUID PLX_SPOT_CHECK = UUID.fromString("00002A5E-0000-1000-8000-00805f9b34fb");
    public static final UUID PLX_CONTINUOUS = UUID.fromString("00002A5F-0000-1000-8000-00805f9b34fb");
    public static final UUID RSC_SERVICE = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
    public static final UUID RSC_MEASUREMENT = UUID.fromString("00002A53-0000-1000-8000-00805f9b34fb");
    public static final UUID RSC_FEATURE = UUID.fromString("00002A54-0000-1000-8000-00805f9b34fb");
    public static final UUID CSC_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID CSC_MEASUREMENT = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
    public static final UUID CSC_FEATURE = UUID.fromString("00002A5C-0000-1000-8000-00805f9b34fb");
    public static final UUID CYCLING_POWER_SERVICE = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    /**
     * Each of these constants is a 16-bit assigned number expanded onto the Bluetooth base UUID,
     * which is why shortUuid can reduce them back to four hex digits.
     */
    private static final UUID CYCLING_POWER_MEASUREMENT = UUID.fromString("00002A63-0000-1000-8000-00805f9b34fb");
    public static final UUID CYCLING_POWER_FEATURE = UUID.fromString("00002A65-0000-1000-8000-00805f9b34fb");

    // ─── Dependencies ─────────────────────────────────────────────────────────
    public final Context appContext;
    /**
     * May be null on hardware without Bluetooth, so connect, startScan and stopScan2 check it
     * before use.
     */
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Single background looper on which GATT steps, retries and timeouts run, so per-address queue
     * handling happens in order on one thread.
     */
    public final Handler workerHandler;
    public RecordingActivity recordingActivity;
    public RecordingActivity heartRateListener;
    public RecordingActivity batteryListener;
    public RecordingActivity deviceInfoListener;
    public ByteBufferPool retryTask;
    public RecordingActivity measurementListener;
    /**
     * Persistent per-device store that receives status text, connection state and the end-of-reads
     * signal from this manager.
     */
    public final DeviceRegistry dataStore;

    // ─── GATT / connection state ──────────────────────────────────────────────
    public final ConcurrentHashMap<String, BluetoothGatt> gattByAddress = new ConcurrentHashMap<>();
    /**
     * Per-address caches from here on are keyed by the device address string; closeGatt clears
     * only some of them, so entries such as battery, serial, firmware, model, name, backoff and
     * retry counts survive a disconnect.
     */
    public final ConcurrentHashMap<String, String> lastSeenByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> rssiByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> deviceNameByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> heartRateByAddress = new ConcurrentHashMap<>();
    /**
     * RR intervals and the heart rate are dropped both by clearCache and by closeGatt for that
     * address.
     */
    public final ConcurrentHashMap<String, List<Integer>> rrIntervalsByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Byte> sensorLocationByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> batteryByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> notifiableByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> serialByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> firmwareByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, byte[]> manufacturerByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> modelByAddress = new ConcurrentHashMap<>();
    /**
     * Holds a wall-clock time in epoch milliseconds; connect refuses to start while
     * System.currentTimeMillis() is still below it.
     */
    public final ConcurrentHashMap<String, Long> backoffUntilByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> connectRetryByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> setupStepByAddress = new ConcurrentHashMap<>();
    /**
     * An address is added here by connect before the connection work is posted and removed by
     * closeGatt, so it blocks duplicate connect calls while setup is under way.
     */
    public final Set<String> connectingSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final ConcurrentHashMap.KeySetView<BluetoothGatt, Boolean> connectedGatts = ConcurrentHashMap.newKeySet();
    /** Addresses with an open GATT connection. */
    public final ConcurrentHashMap.KeySetView<String, Boolean> connectedAddresses = ConcurrentHashMap.newKeySet();
    /**
     * FIFO of characteristics still to be read for an address; processReadQueue consumes it one
     * read at a time.
     */
    public final ConcurrentHashMap<String, Queue<BluetoothGattCharacteristic>> pendingCharReads = new ConcurrentHashMap<>();
    /**
     * RMSSD windows per address; computeRmssd reads them, while clearCache and closeGatt reset and
     * remove them.
     */
    public final ConcurrentHashMap<String, SmoothingWindow> hrvWindowByAddress = new ConcurrentHashMap<>();

    // ─── Scan state ───────────────────────────────────────────────────────────
    public final ConcurrentHashMap<String, String> scanResults = new ConcurrentHashMap<>();
    /** Devices to reconnect when Bluetooth is turned on again (address to name). */
    public final ConcurrentHashMap<String, String> rssiMap = new ConcurrentHashMap<>();

    // ─── Runtime-only state ───────────────────────────────────────────────────
    public volatile boolean scanning = false;
    public final ConcurrentHashMap<String, Long> lastNotifyByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView<String, Boolean> pendingBonds = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap.KeySetView<String, Boolean> discoveredSet = ConcurrentHashMap.newKeySet();
    /**
     * Addresses with a characteristic read in flight; while an address is present, enqueueWrite
     * will not start a descriptor write for it.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> readingSet = ConcurrentHashMap.newKeySet();

    // ─── Per‑device handlers & queues ─────────────────────────────────────────
    public final ConcurrentHashMap<String, Handler> timeoutHandlers = new ConcurrentHashMap<>();
    /**
     * Each per-address Handler can be cancelled as a whole with removeCallbacksAndMessages(null)
     * without touching other devices' tasks.
     */
    public final ConcurrentHashMap<String, Handler> rssiHandlers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Handler> readHandlers = new ConcurrentHashMap<>();
    /**
     * Holds the runnable posted by scheduleTimeout; cancelReconnect removes and unposts it.
     */
    public final ConcurrentHashMap<String, Runnable> reconnectRunnables = new ConcurrentHashMap<>();
    /**
     * Only ever removed per address in closeGatt within this class.
     */
    public final ConcurrentHashMap<String, UUID> mtuHandlers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Runnable> disconnectRunnables = new ConcurrentHashMap<>();
    /**
     * Pending descriptor writes per address, executed one at a time by enqueueWrite,
     * processWriteQueue and processReadQueue.
     */
    public final ConcurrentHashMap<String, Queue<DescriptorWrite>> writeQueues = new ConcurrentHashMap<>();
    /**
     * The single descriptor write currently started for an address; its presence blocks new writes
     * and reads for that address.
     */
    public final ConcurrentHashMap<String, DescriptorWrite> inFlightWrites = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView<String, Boolean> notifyingSet = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap.KeySetView<String, Boolean> bondingSet = ConcurrentHashMap.newKeySet();

    // ─── Scan callback ────────────────────────────────────────────────────────
    public final BleScanCallback scanCallback = new BleScanCallback(this);

    /**
     * Field initializers run before the constructor body, so this callback and scanCallback are
     * built before the adapter, worker handler and data store are assigned.
     */
    public final BleGattCallback stateReceiver = new BleGattCallback(this);

    // ═════════════════════════════════════════════════════════════════════════
    // Constructor
    // ═════════════════════════════════════════════════════════════════════════

    public BleHeartRateManager(Context context) {
        // The two receivers differ only by their mode argument; the second is registered for
        // bond-state changes and the first for adapter on/off changes.
        BluetoothEventReceiver adapterReceiver = new BluetoothEventReceiver(this, 0);
        BluetoothEventReceiver bondReceiver = new BluetoothEventReceiver(this, 1);

        // Bluetooth system services and registered receivers are tied to the application context
        // so they outlive any single activity.
        appContext = context.getApplicationContext();
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();

        // The worker thread is started before its looper is read, because getLooper needs a
        // running thread to return one.
        HandlerThread workerThread = new HandlerThread("BleWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        dataStore = DeviceRegistry.getInstance(appContext);

        // Broadcast receivers are registered once per instance here and never unregistered within
        // this class.
        appContext.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        IntentFilter adapterFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(adapterReceiver, adapterFilter);
        // The delayed task comes from the holder's extra field and is cast to DispatchRunnable.
        DispatchHolder holder = new DispatchHolder(workerHandler, new ByteBufferPool(26, this));
        DispatchRunnable hrvTask = (DispatchRunnable) holder.extra;
        // Removing any earlier posting before posting again keeps at most one copy of this task
        // queued, first run 5000 ms after construction.
        workerHandler.removeCallbacks(hrvTask);
        workerHandler.postDelayed(hrvTask, 5000L);

    }

    // ============================================================
// Debug helpers – readable names for BLE identifiers
// ============================================================
    public static String bytesToHex(byte[] bytes) {
        // A null array yields the literal text null rather than throwing, which keeps log lines
        // safe to build.
        if (bytes == null) {
            return "null";
        }
        // Each byte becomes two uppercase hex digits with no separator; for example the bytes 0x0A
        // and 0xFF give "0AFF". Negative bytes still print as two digits, because %02X formats a
        // byte as its unsigned value.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Maps the three BluetoothDevice bond constants to short labels for logs; any other value
     * prints as UNKNOWN.
     */
    public static String bondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Known characteristics get a readable label; any other UUID falls back to characters 4 to 8
     * of its string, so 00002a37-... becomes "Characteristic 2A37".
     */
    public static String characteristicName(UUID uuid) {
        if (HR_MEASUREMENT.equals(uuid)) return "Heart Rate Measurement (2A37)";
        if (BATTERY_LEVEL.equals(uuid)) return "Battery Level (2A19)";
        if (DEVICE_NAME.equals(uuid)) return "Device Name (2A00)";
        if (uuid.equals(SYSTEM_ID)) return "System ID (2A23)";
        if (uuid.equals(SERIAL_NUMBER)) return "Serial Number (2A25)";
        if (uuid.equals(MANUFACTURER_NAME)) return "Manufacturer (2A29)";
        if (uuid.equals(MODEL_NUMBER)) return "Model Number (2A24)";
        if (uuid.equals(FIRMWARE_REVISION)) return "Firmware Revision (2A26)";
        if (uuid.equals(HARDWARE_REVISION)) return "Hardware Revision (2A27)";
        if (uuid.equals(SOFTWARE_REVISION)) return "Software Revision (2A28)";
        if (uuid.equals(PNP_ID)) return "PnP ID (2A50)";
        if (uuid.equals(REGULATORY_CERT)) return "Regulatory Cert (2A2A)";
        if (uuid.equals(APPEARANCE)) return "Appearance (2A01)";
        if (uuid.equals(PPCP)) return "PPCP (2A04)";
        if (uuid.equals(BODY_SENSOR_LOCATION)) return "Body Sensor Location (2A38)";
        if (uuid.equals(PLX_FEATURES)) return "PLX Features (2A60)";
        if (uuid.equals(PLX_SPOT_CHECK)) return "PLX Spot-check Measurement (2A5E)";
        if (uuid.equals(PLX_CONTINUOUS)) return "PLX Continuous Measurement (2A5F)";
        if (uuid.equals(RSC_MEASUREMENT)) return "RSC Measurement (2A53)";
        if (uuid.equals(RSC_FEATURE)) return "RSC Feature (2A54)";
        if (uuid.equals(CSC_MEASUREMENT)) return "CSC Measurement (2A5B)";
        if (uuid.equals(CSC_FEATURE)) return "CSC Feature (2A5C)";
        return "Characteristic " + uuid.toString().substring(4, 8).toUpperCase();
    }

    /**
     * Only the CCCD has a readable label; other descriptors show their four-digit short form taken
     * the same way as in characteristicName.
     */
    public static String descriptorName(UUID uuid) {
        if (CCCD_UUID.equals(uuid)) return "CCCD (00002902) – enable notifications";
        return "Descriptor " + uuid.toString().substring(4, 8).toUpperCase();
    }

    /**
     * Returns true if the queue holds a characteristic with the given UUID.
     */
    public static boolean containsCharacteristic(Queue<BluetoothGattCharacteristic> queue, UUID uuid) {
        // A null UUID never matches and returns false at once; null entries in the queue are
        // skipped. The queue itself must not be null, since it is iterated directly.
        if (uuid != null) {
            for (BluetoothGattCharacteristic ch : queue) {
                if (ch != null && uuid.equals(ch.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a capability when the service has the given characteristic with the read property set.
     *
     * @param svc        the discovered GATT service
     * @param mainUuid   the characteristic to look for
     * @param caps       the DeviceCapabilities object to update
     * @param capability the capability flag to add
     */
    public static void addNotifiableIfSupported(BluetoothGattService svc,
                                                UUID mainUuid,
                                                DeviceCapabilities caps,
                                                String capability) {
        // A missing service is a no-op; the capability string is added only when the
        // characteristic exists and its properties include PROPERTY_READ, so a notify-only
        // characteristic adds nothing.
        if (svc == null) return;
        BluetoothGattCharacteristic measurement = svc.getCharacteristic(mainUuid);
        if (measurement != null && (measurement.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            caps.presentChars.add(capability);
        }
    }

    /**
     * Returns the 4-digit short form of a standard Bluetooth base UUID, otherwise the full lowercase UUID.
     */
    public static String shortUuid(UUID uuid) {
        // The full UUID is matched against the Bluetooth base pattern; for example HR_SERVICE
        // returns "180D", while a vendor UUID comes back whole in lowercase.
        String lower = uuid.toString().toLowerCase(Locale.US);
        if (lower.startsWith("0000") && lower.endsWith("-0000-1000-8000-00805f9b34fb")) {
            return lower.substring(4, 8).toUpperCase(Locale.US);
        }
        return lower;
    }

    /**
     * Turns off notifications for a characteristic and queues the CCCD disable write.
     * Runs on the worker thread.
     */
    public final void unsubscribe(BluetoothGatt gatt, String addr, UUID serviceUuid, UUID charUuid) {
        // Calls from any other thread are re-posted to the worker looper with the same arguments,
        // so the queue checks below always run on the worker thread.
        if (Looper.myLooper() != workerHandler.getLooper()) {
            workerHandler.post(new TaskRunnable(this, gatt, addr, serviceUuid, charUuid, 0));
            return;
        }
        // Stops if the address has since been closed or reconnected with a different BluetoothGatt
        // object.
        if (gattByAddress.get(addr) != gatt) return;
        BluetoothGattService svc = gatt.getService(serviceUuid);
        if (svc == null) return;
        BluetoothGattCharacteristic ch = svc.getCharacteristic(charUuid);
        if (ch == null) return;
        // The descriptor may be null; it is still used in the duplicate check, and the method only
        // returns for it after notifications have been turned off locally.
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD_UUID);
        String disableName = characteristicName(charUuid) + " unsubscribe";
        // When no queue exists a fresh empty one is used, so the duplicate scan simply finds
        // nothing.
        Queue<DescriptorWrite> queue = writeQueues.get(addr);
        if (queue == null) queue = new LinkedList<>();
        // A queued write with the same descriptor object and the same unsubscribe label means a
        // disable is already pending, so the method returns without a second one.
        for (DescriptorWrite existing : queue) {
            if (existing.descriptor == cccd && disableName.equals(existing.name)) {
                return; // already queued
            }
        }

        try {
            // Turns notifications off in the local stack first; the CCCD write then tells the
            // peripheral to stop sending them.
            gatt.setCharacteristicNotification(ch, false);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException unsubscribing cadence for " + addr, e);
            return;
        }
        if (cccd == null) return;

        DescriptorWrite write = new DescriptorWrite(cccd, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, disableName);
        enqueueWrite(gatt, addr, write);
    }

    /**
     * Marks the address busy before starting the write, so enqueueWrite and processReadQueue will
     * not start another operation while this one runs.
     */
    public final void executeWrite(BluetoothGatt gatt, String addr, DescriptorWrite write) {
        inFlightWrites.put(addr, write);
        int status = writeDescriptorSafely(gatt, write);
        // On a started write a 30-second timeout is scheduled; otherwise the busy mark is cleared
        // and an ActionTask carrying the same write is posted after 500 ms.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            log(addr, "Writing descriptor " + descriptorName(write.descriptor.getUuid()));
            scheduleTimeout(gatt, addr, "descriptor write " + write.name);
        } else {
            inFlightWrites.remove(addr);
            log(addr, "writeDescriptor(" + descriptorName(write.descriptor.getUuid()) + ") not started (status " + status + "), retrying in 500ms");
            ActionTask action = new ActionTask(this, gatt, addr, write, 2);
            workerHandler.postDelayed(action, 500);
        }
    }

    /**
     * An empty or missing queue ends the write phase: the queue entry is removed, and the code
     * either moves on to pending reads or, when none are pending, requests the balanced connection
     * priority.
     */
    public final void processWriteQueue(BluetoothGatt gatt, String addr) {
        Queue<DescriptorWrite> queue = writeQueues.get(addr);
        if (queue == null || queue.isEmpty()) {
            writeQueues.remove(addr);
            if (!pendingCharReads.containsKey(addr)) {
                requestBalancedPriority(gatt, addr);
            } else {
                processReadQueue(gatt, addr);
            }
            return;
        }
        // Only one write is started per call; the next call advances the queue.
        DescriptorWrite next = queue.poll();
        executeWrite(gatt, addr, next);
    }

    /**
     * Returns the platform status code, or the missing-permission code when a SecurityException is
     * thrown, so callers can treat every outcome as a status integer.
     */
    public static int writeDescriptorSafely(BluetoothGatt gatt, DescriptorWrite write) {
        try {
            return gatt.writeDescriptor(write.descriptor, write.value);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException writing descriptor " + write.descriptor.getUuid(), e);
            return BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION;
        }
    }

    /**
     * Any earlier timeout handler for the address is cancelled and replaced, so at most one is
     * tracked per address. The new one runs a DeviceCleanupTask on the main looper after 5000 ms.
     */
    public final void armTimeout(String addr) {
        Handler old = timeoutHandlers.remove(addr);
        if (old != null) {
            old.removeCallbacksAndMessages(null);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new DeviceCleanupTask(this, addr, 1), 5000);
        timeoutHandlers.put(addr, handler);
    }

    /**
     * Removing and then unposting the runnable makes repeated calls harmless when nothing is
     * pending.
     */
    public final void cancelReconnect(String addr) {
        Runnable r = reconnectRunnables.remove(addr);
        if (r != null) {
            workerHandler.removeCallbacks(r);
        }
    }

// =========================================================================
// Clear all cached HR data
// =========================================================================

    /**
     * Clears all cached heart rate data, RR intervals and HRV
     * smoothing windows.
     */
    public final void clearCache() {
        // Clears every address at once, unlike closeGatt which clears only one address.
        heartRateByAddress.clear();
        rrIntervalsByAddress.clear();
        // Windows are reset before the map is cleared, so anyone still holding a reference sees
        // them emptied.
        for (SmoothingWindow window : hrvWindowByAddress.values()) {
            window.reset();
        }
        hrvWindowByAddress.clear();
        AppLogger.debug(TAG, "Heart rate cache cleared");
    }

    /**
     * Three guards run in order: Bluetooth must be on, the address must not already be connecting
     * or mapped to a GATT, and any backoff must have passed. For example, with a backoff three
     * seconds in the future the log reads "next attempt in 3000 ms" and nothing is posted.
     */
    public final void connect(final String name, final String address) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            log(address, "Bluetooth is off – cannot connect");
            return;
        }
        if (connectingSet.contains(address) || gattByAddress.containsKey(address)) {
            log(address, "Already connecting/connected");
            return;
        }
        Long backoff = backoffUntilByAddress.get(address);
        if (backoff != null && System.currentTimeMillis() < backoff) {
            log(address, "Backing off – next attempt in "
                    + (backoff - System.currentTimeMillis()) + " ms");
            return;
        }
        // Marking the address as connecting before posting closes the window in which a second
        // call could pass the duplicate check.
        connectingSet.add(address);
        deviceNameByAddress.put(address, name);
        workerHandler.post(new androidx.emoji2.text.l_2(this, address, name, 6));
    }

    /**
     * The queue is created on first use and always stored back into the map.
     */
    public final void enqueueWrite(BluetoothGatt gatt, String addr, DescriptorWrite write) {
        Queue<DescriptorWrite> queue = writeQueues.get(addr);
        if (queue == null) queue = new LinkedList<>();
        queue.add(write);
        writeQueues.put(addr, queue);

        // If no write is in progress and we are not in the middle of a read,
        // start the write immediately.
        if (!readingSet.contains(addr) && !inFlightWrites.containsKey(addr)) {
            DescriptorWrite next = queue.poll();
            if (next != null) executeWrite(gatt, addr, next);
        }
    }

    /**
     * Returns -1.0 when the address has no window. The initialized flag works as a recompute
     * marker: while it is false the cached lastValue is returned, and when it is true the value is
     * recomputed and the flag is cleared.
     */
    public final double computeRmssd(String addr) {
        SmoothingWindow window = hrvWindowByAddress.get(addr);
        if (window == null) return -1.0;

        // Holding the window's lock keeps the flag check, the recompute and the cache update as
        // one step for threads that synchronize on the same window.
        synchronized (window) {
            if (!window.initialized) {
                return window.lastValue;
            }
            // Reset initialized flag inside the lock
            window.initialized = false;

            // At least two entries are needed to form one successive difference; fewer caches and
            // returns -1.0.
            if (window.window.size() < 2) {
                window.lastValue = -1.0;
                return -1.0;
            }

            double sumOfSquaredDiff = 0;
            int count = 0;
            Integer prevRr = null;

            // Uses the second element of each entry as the RR interval in ms. For example, 800,
            // 810 and 790 give differences of 10 and -20, squares summing to 500, and the square
            // root of 500/2 is about 15.81.
            for (long[] e : window.window) {
                int currRr = (int) e[1];
                if (prevRr != null) {
                    double diff = currRr - prevRr;
                    sumOfSquaredDiff += diff * diff;
                    count++;
                }
                prevRr = currRr;
            }

            if (count == 0) {
                window.lastValue = -1.0;
            } else {
                window.lastValue = Math.sqrt(sumOfSquaredDiff / count);
            }
            double rmssd = window.lastValue;

            AppLogger.verbose("HrvCalculator", String.format(
                    "RMSSD: %.2f ms from %d intervals (window: %d ms)",
                    rmssd, count, window.windowMillis));

            return rmssd;
        }
    }

    /**
     * The prefix shows the end of the address plus the stored name, or the address itself when no
     * name is known. For example, AA:BB:CC:DD:EE:FF prints as EE:FF.
     */
    public final void log(String addr, String msg) {
        String name = deviceNameByAddress.getOrDefault(addr, addr);
        String short_id = addr.length() >= 4 ? addr.substring(addr.length() - 5) : addr;
        AppLogger.debug(TAG, "[" + short_id + " | " + name + "] " + msg);
    }

    /**
     * The listener is read once into a local, so the null check and the posted task use the same
     * reference even if the field changes. The callback then runs on the main thread.
     */
    public final void notifyActivity(String addr, boolean connected) {
        RecordingActivity activity = recordingActivity;
        if (activity == null) return;
        new Handler(Looper.getMainLooper()).post(
                new BackgroundTask(activity, addr, connected, 1));
    }

    /**
     * Calls from another thread are re-posted to the worker; a GATT no longer among the map values
     * is ignored.
     */
    public final void proceedAfterMtu(BluetoothGatt gatt) {
        if (Looper.myLooper() != workerHandler.getLooper()) {
            workerHandler.post(new DispatchTask(this, 2, gatt));
            return;
        }
        String addr = gatt.getDevice().getAddress();
        if (!gattByAddress.containsValue(gatt)) {
            log(addr, "proceedAfterMtu for a stale GATT, ignoring");
            return;
        }
        log(addr, "Starting discovery (bond state: "
                + bondStateName(gatt.getDevice().getBondState()) + ")");
        boolean started = false;
        try {
            started = gatt.discoverServices();
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException calling discoverServices", e);
        }
        // A false return or a SecurityException leaves started false, and a GattTask is posted
        // after 500 ms.
        if (!started) {
            log(addr, "discoverServices returned false, retrying in 500ms");
            workerHandler.postDelayed(new GattTask(this, gatt, addr, 4), 500);
        }
    }

    /**
     * Final step of setup, reached when both the write queue and the read queue are empty; it does
     * nothing for a stale GATT.
     */
    public final void requestBalancedPriority(BluetoothGatt gatt, String addr) {
        if (gattByAddress.get(addr) != gatt) return;
        try {
            boolean ok = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            log(addr, "Setup complete, connection priority BALANCED: " + ok);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException requesting balanced priority", e);
        }
    }

    /**
     * An empty or missing read queue ends the read phase: the queue and its read handler are
     * cleared, the data store is told reads are complete, and the balanced priority is requested.
     */
    public final void processReadQueue(BluetoothGatt gatt, String addr) {
        Queue<BluetoothGattCharacteristic> queue = pendingCharReads.get(addr);
        if (queue == null || queue.isEmpty()) {
            pendingCharReads.remove(addr);
            Handler rh = readHandlers.remove(addr);
            if (rh != null) rh.removeCallbacksAndMessages(null);
            dataStore.onReadsComplete(addr);
            requestBalancedPriority(gatt, addr);
            return;
        }
        // Returns while a read or write is active; the queue is advanced by a later call once that
        // operation is done.
        if (readingSet.contains(addr)) return;

        if (inFlightWrites.containsKey(addr)) return;
// Pending descriptor writes take priority over characteristic reads.
        Queue<DescriptorWrite> wq = writeQueues.get(addr);
        if (wq != null && !wq.isEmpty()) {
            DescriptorWrite next = wq.poll();
            if (next != null) {
                executeWrite(gatt, addr, next);
            }
            return;
        }

        // The head is only peeked here and stays queued while its read is in flight; a null head
        // is discarded and the queue re-checked.
        BluetoothGattCharacteristic ch = queue.peek();
        if (ch == null) {
            queue.poll();
            processReadQueue(gatt, addr);
            return;
        }
        log(addr, "Reading " + characteristicName(ch.getUuid()));
        // The address is marked as reading before the call, so a concurrent enqueueWrite cannot
        // start a write on the same link.
        readingSet.add(addr);
        boolean started = false;
        try {
            started = gatt.readCharacteristic(ch);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException reading characteristic " + ch.getUuid(), e);
        }

        // A started read gets the 30-second timeout. A failed start clears the mark and drops that
        // characteristic, so each recursive call shortens the queue and the recursion ends.
        if (started) {
            scheduleTimeout(gatt, addr, "read " + characteristicName(ch.getUuid()));
        } else {
            readingSet.remove(addr);
            // Dequeue the failed characteristic to prevent an infinite loop
            queue.poll();
            AppLogger.warn(TAG, "Failed to start read for " + ch.getUuid()
                    + " – skipping (BLE stack may be busy or characteristic not "
                    + "readable)");
            processReadQueue(gatt, addr);
        }
    }

    /**
     * The scanning flag makes repeated calls no-ops; the scan is filtered to devices that
     * advertise the heart-rate service and uses low-latency mode.
     */
    public final void startScan() {
        if (scanning) return;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            AppLogger.warn(TAG, "Cannot start discovery");
            return;
        }
        AppLogger.info(TAG, "Starting BLE scan for Heart Rate Service...");

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        if (scanner == null) return;

        ScanFilter hrFilter = new ScanFilter.Builder()
                .setServiceUuid(new android.os.ParcelUuid(HR_SERVICE))
                .build();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // The flag is set just before startScan, so a missing LE scanner leaves it false and a
        // later call can try again.
        scanning = true;
        scanner.startScan(Collections.singletonList(hrFilter), settings, scanCallback);
    }

    /**
     * Clears the flag even when no scanner is available, so startScan can run again later.
     */
    public final void stopScan2() {
        scanning = false;
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /**
     * Removes the address's timeout handler and drops everything posted to it; nothing happens
     * when none is present.
     */
    public final void cancelTimeout(String addr) {
        Handler handler = timeoutHandlers.remove(addr);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cancelling first keeps a single pending 30-second runnable per address; it is stored in
     * reconnectRunnables so that cancelReconnect and closeGatt can withdraw it.
     */
    public final void scheduleTimeout(BluetoothGatt gatt, String addr, String desc) {
        cancelReconnect(addr);
        ActionTask runnable = new ActionTask(this, addr, gatt, desc, 1);
        reconnectRunnables.put(addr, runnable);
        workerHandler.postDelayed(runnable, 30_000);
    }

    /**
     * The stale-GATT guard stops a late timeout or callback from tearing down a newer connection
     * for the same address.
     */
    public final void reconnect(BluetoothGatt gatt, String addr, String reason) {
        if (gattByAddress.get(addr) != gatt) return;
        StringBuilder sb0 = new StringBuilder().append("[");
        sb0.append(addr).append(" | ");
        String name = deviceNameByAddress.getOrDefault(addr, addr);
        StringBuilder sb = sb0.append(name);
        StringBuilder sb1 = sb.append("] Reconnecting: ");
        StringBuilder sb2 = sb1.append(reason);

        AppLogger.warn(TAG, sb2.toString());
        String message = "Reconnecting: " + reason;
        dataStore.setStatus(addr, message);
        // Closing must come before connect: closeGatt removes the address from gattByAddress and
        // connectingSet, and without that connect would log Already connecting/connected and
        // return.
        closeGatt(gatt, addr);
        // The name is still available after closing because closeGatt does not remove
        // deviceNameByAddress.
        String name1 = deviceNameByAddress.getOrDefault(addr, addr);
        connect(name1, addr);
    }

    /**
     * Pending runnables are cancelled before the link is closed, so no queued step runs against a
     * closed GATT.
     */
    public final void closeGatt(BluetoothGatt gatt, String addr) {
        cancelReconnect(addr);
        Runnable discRunnable = disconnectRunnables.remove(addr);
        if (discRunnable != null) {
            workerHandler.removeCallbacks(discRunnable);
        }
        mtuHandlers.remove(addr);
        pendingBonds.remove(addr);

        // Any exception from disconnect or close is logged and swallowed, so the state cleanup
        // below always runs.
        try {
            gatt.disconnect();
            gatt.close();
        } catch (Exception e) {
            AppLogger.error(TAG, "Error closing GATT for " + addr, e);
        }

        // The two-argument remove drops the mapping only if it still points to this GATT, so a
        // newer connection for the address is kept.
        gattByAddress.remove(addr, gatt);
        discoveredSet.remove(addr);
        connectingSet.remove(addr);
        setupStepByAddress.remove(addr);
        pendingCharReads.remove(addr);
        readingSet.remove(addr);
        SmoothingWindow window = hrvWindowByAddress.remove(addr);
        if (window != null) {
            window.reset();
        }
        heartRateByAddress.remove(addr);
        rrIntervalsByAddress.remove(addr);
        sensorLocationByAddress.remove(addr);
        writeQueues.remove(addr);
        inFlightWrites.remove(addr);
        connectedGatts.remove(gatt);
        connectedAddresses.remove(addr);
        Handler rh = readHandlers.remove(addr);
        if (rh != null) rh.removeCallbacksAndMessages(null);
        cancelTimeout(addr);

        Handler rssiHandler = rssiHandlers.remove(addr);
        if (rssiHandler != null) rssiHandler.removeCallbacksAndMessages(null);
        // The data store is set to state 0 for the address, and the listener, if any, is told the
        // device is disconnected.
        dataStore.setConnectionState(0, addr);
        notifyActivity(addr, false);
    }

}
