/*
 * Keeps one mutable BleDevice record per MAC address in memory, filled at construction from the
 * JSON files in a private directory and rewritten to disk one device at a time. Most setters
 * follow the same pattern: obtain the record (creating it if absent), change fields while holding
 * that record's monitor, then release it and call notifyChanged, which takes the same monitor
 * again to serialise a consistent snapshot. getDevice only looks records up, so callers that must
 * not create one, such as resetAttempt and notifyChanged, use it. The shared instance is built
 * lazily through getInstance with double-checked locking.
 */
package app.device;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

import app.log.AppLogger;
import db.BitmaskRule;

/**
 * Store of every BLE device seen, one BleDevice per MAC address. Each device is kept in its own
 * JSON file (BleDevice.getFileName) under filesDir/ble_devices, loaded once when the singleton is
 * made and written again after every change. The BLE manager, the scan callback and the GATT
 * handlers write into it; the recording screen and the device info sheet read it.
 */
public final class DeviceRegistry {
    private static final String TAG = "DeviceRegistry";
    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that sees a
     * non-null value also sees the fully constructed registry.
     */
    public static volatile DeviceRegistry instance;

    public final File dir;
    /**
     * A concurrent map because scan callbacks, GATT handlers and UI readers touch it from
     * different threads; BleManager holds this same map object as its devices.
     */
    public final ConcurrentHashMap<String, BleDevice> devices = new ConcurrentHashMap<>();

    public DeviceRegistry(Context context) {
        dir = new File(context.getFilesDir(), "ble_devices");
        // If the directory cannot be made, listFiles below returns null and the registry simply
        // starts empty.
        if (!dir.isDirectory()) dir.mkdirs();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Anything other than a device JSON file in the directory is ignored.
                if (!f.getName().endsWith(".json")) continue;
                try {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    BleDevice device = BleDevice.fromJson(new JSONObject(text));
                    // Records are keyed by the macAddress inside the JSON, so if two files hold
                    // the same address, the one read last wins.
                    devices.put(device.macAddress, device);
                } catch (Exception e) {
                    // One unreadable or malformed file is logged and skipped, so the remaining
                    // devices still load.
                    AppLogger.warn(TAG, "Cannot read " + f.getName(), e);
                }
            }
        }
    }

    public static DeviceRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceRegistry.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity; the
                    // constructor reads every file on the calling thread.
                    instance = new DeviceRegistry(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static DeviceRegistry from(Context context) {
        return getInstance(context);
    }

    public final BleDevice getDevice(String address) {
        // Guarded because ConcurrentHashMap.get throws on a null key; unknown addresses also give
        // null.
        return address == null ? null : devices.get(address);
    }

    /** The stored device for the address, made on first use. */
    public final BleDevice obtain(String address) {
        // computeIfAbsent is atomic, so concurrent first calls for one address all get the same
        // BleDevice, built with the address as its constructor argument; a null address throws.
        return devices.computeIfAbsent(address, BleDevice::new);
    }

    /** Writes the device's JSON file. */
    public final void notifyChanged(String address) {
        BleDevice device = getDevice(address);
        // An address with no record writes nothing, so saving never creates a device.
        if (device == null) return;
        try {
            // Same monitor the setters use, so the JSON never mixes a half-finished update; the
            // file name comes from BleDevice.getFileName.
            synchronized (device) {
                String json = device.toJson().toString();
                // FileOutputStream truncates any existing file, so each save replaces the device's
                // whole JSON.
                try (FileOutputStream out = new FileOutputStream(new File(dir, device.getFileName()))) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "Cannot save " + address, e);
        }
    }

    public final void notifyDeviceChanged(String address) {
        notifyChanged(address);
    }

    public final void notifyDeviceUpdated(String address) {
        notifyChanged(address);
    }

    public final void persistAttempt(String address) {
        notifyChanged(address);
    }

    /** Marks running RSC/CSC attempts as ended, so the info sheet asks again. */
    public final void resetAttempt(String address) {
        BleDevice device = getDevice(address);
        // Unknown devices are left alone rather than created.
        if (device == null) return;
        synchronized (device) {
            // Null checks are needed because the RSC and CSC holders are only made lazily by the
            // feature setters below.
            if (device.rscData != null) device.rscData.active = false;
            if (device.cscData != null) device.cscData.active = false;
        }
        // Saved after the synchronized block; notifyChanged takes the lock itself.
        notifyChanged(address);
    }

    public final void setStatus(String address, String message) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.addEvent("STATUS", message);
        }
        notifyChanged(address);
    }

    /** state is a BluetoothProfile state: 2 connected, 0 disconnected. */
    public final void setConnectionState(int state, String address) {
        BleDevice device = obtain(address);
        long now = System.currentTimeMillis();
        synchronized (device) {
            // Only these two states change anything: 2 stamps lastConnectedMs, 0 stamps
            // lastDisconnectedMs; any other value (for example 1 or 3) adds no event but the
            // record is still saved.
            if (state == 2) {
                device.lastConnectedMs = now;
                device.addEvent("CONNECTED", "Connected");
            } else if (state == 0) {
                device.lastDisconnectedMs = now;
                device.addEvent("DISCONNECTED", "Disconnected");
            }
        }
        notifyChanged(address);
    }

    public final void forget(String address) {
        // Like the two methods below, this only records a disconnect; the record and its file stay
        // in the registry.
        setConnectionState(0, address);
    }

    public final void forgetDevice(String address) {
        setConnectionState(0, address);
    }

    public final void clearDeviceState(String address) {
        setConnectionState(0, address);
    }

    public final void onReadsComplete(String address) {
        BleDevice device = obtain(address);
        synchronized (device) {
            // Assumes every BleDevice carries a non-null capabilities object.
            device.capabilities.readsCompleted = true;
        }
        notifyChanged(address);
    }

    public final void updateBondState(String address, String bondState) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.bondState = bondState;
            device.addEvent("BOND", "Bond state: " + bondState);
        }
        notifyChanged(address);
    }

    public final void setModel(String address, String model) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.model = model;
        }
        notifyChanged(address);
    }

    public final void setFirmwareRevision(String address, String text) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.firmwareRevision = text;
        }
        notifyChanged(address);
    }

    public final void setHardwareRevision(String address, String text) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.hardwareRevision = text;
        }
        notifyChanged(address);
    }

    public final void setSoftwareRevision(String address, String text) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.softwareRevision = text;
        }
        notifyChanged(address);
    }

    public final void setBatteryLevel(int percent, String address) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.lastBatteryLevel = percent;
            // The battery time is wall-clock milliseconds, the same clock used for the connect and
            // disconnect stamps.
            device.lastBatteryTimestampMs = System.currentTimeMillis();
        }
        notifyChanged(address);
    }

    public final void setRegulatoryCert(int code, String address) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.regulatoryCertCode = code;
        }
        notifyChanged(address);
    }

    public final void setAppearance(int appearance, String address) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.appearance = appearance;
        }
        notifyChanged(address);
    }

    public final void setBodySensorLocation(int location, String address) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.bodySensorLocation = location;
        }
        notifyChanged(address);
    }

    public final void setPlxFeatures(int flags, String address) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.plxFeatures = flags;
        }
        notifyChanged(address);
    }

    public final void setPnpId(String address, int source, int vendor, int product, int version) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.pnpVendorIdSource = source;
            device.pnpVendorId = vendor;
            device.pnpProductId = product;
            device.pnpProductVersion = version;
        }
        notifyChanged(address);
    }

    public final void setConnectionParameters(String address, int min, int max, int latency, int timeout) {
        BleDevice device = obtain(address);
        synchronized (device) {
            device.ppcpMinInterval = min;
            device.ppcpMaxInterval = max;
            device.ppcpSlaveLatency = latency;
            device.ppcpSupervisionTimeout = timeout;
        }
        notifyChanged(address);
    }

    public final void setRscFeature(String address, BitmaskRule features) {
        BleDevice device = obtain(address);
        synchronized (device) {
            // Made on first use; only the feature bitmap is set here, replacing whatever the
            // holder started with.
            if (device.rscData == null) device.rscData = new RscData();
            device.rscData.featureBitmap = features.mask;
        }
        notifyChanged(address);
    }

    public final void setCscFeature(String address, BitmaskRule features) {
        BleDevice device = obtain(address);
        synchronized (device) {
            // A new CscData starts with featureBitmap -1, so after this call it holds the mask,
            // e.g. 3 for a mask of 0b11.
            if (device.cscData == null) device.cscData = new CscData();
            device.cscData.featureBitmap = features.mask;
        }
        notifyChanged(address);
    }

    public final void setCyclingPowerFeature(String address, BitmaskRule features) {
        BleDevice device = obtain(address);
        synchronized (device) {
            // Same lazy creation as above; CyclingPowerState also starts at -1 until a mask
            // arrives.
            if (device.cyclingPowerData == null) device.cyclingPowerData = new CyclingPowerState();
            device.cyclingPowerData.featureBitmap = features.mask;
        }
        notifyChanged(address);
    }

    /** A rejected GATT access, kept in the device's event log. */
    public final void reportError(String address, String message) {
        // obtain, not getDevice, so an error for a device never stored before still creates its
        // record and file.
        BleDevice device = obtain(address);
        synchronized (device) {
            device.addEvent("ERROR", message);
        }
        notifyChanged(address);
    }
}
