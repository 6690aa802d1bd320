/*
 * Runs one of three follow-up jobs for a single device address, chosen by taskType. After service
 * discovery, it builds a DeviceCapabilities snapshot from the GATT table and stores it on the
 * registered device. It also logs every service, queues client-configuration (CCCD) descriptor
 * writes and characteristic reads, then starts the first write or, when none was queued, the read
 * queue. Type 1 hands the address back to the manager's write-queue processing, and any other type
 * closes the connection and clears that address from every per-address map. All three jobs share
 * state only through callback.manager's maps and sets and the DeviceRegistry.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.log.AppLogger;
import org.cydarel.paiesque.recording.RecordingService;

public final class GattCallbackTask implements Runnable {
    /**
     * 0 runs the discovery job, 1 resumes the write queue, and any other value runs the teardown.
     */
    public final int taskType;
    public final BleGattCallback callback;
    public final BluetoothGatt gatt;
    public final String address;

    /**
     * Always builds a type 1 task, so a task made here only calls processWriteQueue.
     */
    public GattCallbackTask(BleGattCallback bleGattCallback, BluetoothGatt bluetoothGatt, String str) {
        this.taskType = 1;
        this.callback = bleGattCallback;
        this.gatt = bluetoothGatt;
        this.address = str;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                BleGattCallback callback = this.callback;
                String address = this.address;
                BluetoothGatt gatt = this.gatt;
                // Falls back to the address itself when no name has been recorded, so log prefixes
                // always carry something readable.
                String name = (String) callback.manager.deviceNameByAddress.getOrDefault(address, address);
                // Tag used in log lines. For a 17-character address such as AA:BB:CC:DD:EE:FF,
                // substring(12) gives "EE:FF". An address shorter than 4 characters is used whole.
                String devicePrefix = (address.length() >= 4) ? address.substring(address.length() - 5) : address;
                callback.manager.log(address, "Services discovered");
                UUID bodySensorLoc = BleHeartRateManager.BODY_SENSOR_LOCATION;
                UUID deviceName = BleHeartRateManager.DEVICE_NAME;
                // Built from scratch on each discovery and swapped into the device below. Only
                // hasRrIntervals is carried over from the previous capabilities, because nothing
                // in this job sets it.
                DeviceCapabilities deviceCapabilities = new DeviceCapabilities();
                HashSet hashSet = deviceCapabilities.heartRateCharProperties;
                BluetoothGattService hrSvc = gatt.getService(BleHeartRateManager.HR_SERVICE);
                if (hrSvc != null) {
                    deviceCapabilities.hasHeartRateService = true;
                    BluetoothGattCharacteristic hrMeas = hrSvc.getCharacteristic(BleHeartRateManager.HR_MEASUREMENT);
                    if (hrMeas != null) {
                        deviceCapabilities.hasHeartRateMeasurementChar = true;
                        int props = hrMeas.getProperties();
                        // Android property bits: 2 READ, 16 NOTIFY, 32 INDICATE, 8 WRITE and 4
                        // WRITE_NR. For example, props 18 (0x12) adds READ and NOTIFY.
                        if ((props & 2) != 0) {
                            hashSet.add("READ");
                        }
                        if ((props & 16) != 0) {
                            hashSet.add("NOTIFY");
                        }
                        if ((props & 32) != 0) {
                            hashSet.add("INDICATE");
                        }
                        if ((props & 8) != 0) {
                            hashSet.add("WRITE");
                        }
                        if ((props & 4) != 0) {
                            hashSet.add("WRITE_NR");
                        }
                    }
                    if (hrSvc.getCharacteristic(bodySensorLoc) != null) {
                        deviceCapabilities.hasBodySensorLocationChar = true;
                    }
                }
                BluetoothGattService battSvc = gatt.getService(BleHeartRateManager.BATTERY_SERVICE);
                if (battSvc != null) {
                    deviceCapabilities.hasBatteryService = true;
                    if (battSvc.getCharacteristic(BleHeartRateManager.BATTERY_LEVEL) != null) {
                        deviceCapabilities.hasBatteryLevelChar = true;
                    }
                }
                BluetoothGattService disSvc = gatt.getService(BleHeartRateManager.DEVICE_INFO_SERVICE);
                if (disSvc != null) {
                    deviceCapabilities.hasDeviceInformationService = true;
                    if (disSvc.getCharacteristic(deviceName) != null) {
                        deviceCapabilities.hasCompleteNameChar = true;
                    }
                }
                // The Generic Access service (0x1800) can also hold the device-name
                // characteristic, so hasCompleteNameChar is set when either that service or DIS
                // carries it.
                BluetoothGattService genericSvc = gatt.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
                if (genericSvc != null && genericSvc.getCharacteristic(deviceName) != null) {
                    deviceCapabilities.hasCompleteNameChar = true;
                }
                UUID PLX_SVC = BleHeartRateManager.PLX_SERVICE;
                if (gatt.getService(PLX_SVC) != null) {
                    deviceCapabilities.hasPlxService = true;
                }
                // Several of these calls pass a service that is null when it is absent (disSvc
                // without DIS, for example), together with the short id used as a key. What gets
                // recorded is decided by the helper, and the emptiness check below depends on
                // these calls.
                BleHeartRateManager.addNotifiableIfSupported(disSvc, deviceName, deviceCapabilities, "2A00");
                BleHeartRateManager.addNotifiableIfSupported(genericSvc, deviceName, deviceCapabilities, "2A00");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.SYSTEM_ID, deviceCapabilities, "2A23");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.SERIAL_NUMBER, deviceCapabilities, "2A25");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.MANUFACTURER_NAME, deviceCapabilities, "2A29");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.MODEL_NUMBER, deviceCapabilities, "2A24");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.FIRMWARE_REVISION, deviceCapabilities, "2A26");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.HARDWARE_REVISION, deviceCapabilities, "2A27");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.SOFTWARE_REVISION, deviceCapabilities, "2A28");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.PNP_ID, deviceCapabilities, "2A50");
                BleHeartRateManager.addNotifiableIfSupported(disSvc, BleHeartRateManager.REGULATORY_CERT, deviceCapabilities, "2A2A");
                BleHeartRateManager.addNotifiableIfSupported(genericSvc, BleHeartRateManager.APPEARANCE, deviceCapabilities, "2A01");
                BleHeartRateManager.addNotifiableIfSupported(genericSvc, BleHeartRateManager.PPCP, deviceCapabilities, "2A04");
                BleHeartRateManager.addNotifiableIfSupported(hrSvc, bodySensorLoc, deviceCapabilities, "2A38");
                BleHeartRateManager.addNotifiableIfSupported(gatt.getService(PLX_SVC), BleHeartRateManager.PLX_FEATURES, deviceCapabilities, "2A60");
                BleHeartRateManager.addNotifiableIfSupported(gatt.getService(BleHeartRateManager.CYCLING_POWER_SERVICE), BleHeartRateManager.CYCLING_POWER_FEATURE, deviceCapabilities, "2A65");
                // This flag is set only when none of the calls above added an entry to
                // presentChars.
                if (deviceCapabilities.presentChars.isEmpty()) {
                    deviceCapabilities.readsCompleted = true;
                }
                // Records every service's short id mapped to its characteristics' short ids, kept
                // in discovery order by the LinkedHashSet. If two services share a short id, the
                // later put replaces the earlier set.
                for (BluetoothGattService svc : gatt.getServices()) {
                    String k = BleHeartRateManager.shortUuid(svc.getUuid());
                    LinkedHashSet linkedHashSet = new LinkedHashSet();
                    for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                        linkedHashSet.add(BleHeartRateManager.shortUuid(c.getUuid()));
                    }
                    deviceCapabilities.presentCharsByService.put(k, linkedHashSet);
                }
                DeviceRegistry dataStore = callback.manager.dataStore;
                dataStore.getClass();
                // When the address has no registered device, no capabilities are stored and no
                // update is sent, but the descriptor and read queueing below still runs.
                BleDevice device = (BleDevice) ((ConcurrentHashMap) dataStore.devices).get(address);
                if (device != null) {
                    // The carry-over, the discoveryCompleted flag and the swap happen under the
                    // device's lock, so other code synchronizing on the device never sees a
                    // half-built capabilities object.
                    synchronized (device) {
                        deviceCapabilities.hasRrIntervals = device.capabilities.hasRrIntervals;
                        deviceCapabilities.discoveryCompleted = true;
                        device.capabilities = deviceCapabilities;
                        // One summary event per discovery, with a check mark or cross for each of
                        // the seven flags, e.g. "HR svc ✓, HR char ✓, RR ✗, …".
                        device.addEvent("SERVICES", "HR svc " + (deviceCapabilities.hasHeartRateService ? "\u2713" : "\u2717") + ", HR char " + (deviceCapabilities.hasHeartRateMeasurementChar ? "\u2713" : "\u2717") + ", RR " + (deviceCapabilities.hasRrIntervals ? "\u2713" : "\u2717") + ", battery svc " + (deviceCapabilities.hasBatteryService ? "\u2713" : "\u2717") + ", battery char " + (deviceCapabilities.hasBatteryLevelChar ? "\u2713" : "\u2717") + ", DIS " + (deviceCapabilities.hasDeviceInformationService ? "\u2713" : "\u2717") + ", 2A00 " + (deviceCapabilities.hasCompleteNameChar ? "\u2713" : "\u2717"));
                    }
                    dataStore.notifyDeviceUpdated(address);
                }
                // Logs one block per service. Type 0 is printed as primary and anything else as
                // secondary. A characteristic with props 0x1a (26 = 16+8+2) prints "props=0x1a {
                // READ WRITE NOTIFY }", and props 0 prints "props=0x0" with no braces.
                for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
                    StringBuilder sb = new StringBuilder("Service ");
                    sb.append(bluetoothGattService.getUuid());
                    sb.append(" [");
                    sb.append(bluetoothGattService.getType() == 0 ? "primary" : "secondary");
                    sb.append("]");
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                        int propsInt = bluetoothGattCharacteristic.getProperties();
                        sb.append("\n  char ");
                        sb.append(bluetoothGattCharacteristic.getUuid());
                        sb.append(" props=0x");
                        sb.append(Integer.toHexString(propsInt));
                        sb.append(propsInt != 0 ? " {" : "");
                        if ((propsInt & 2) != 0) {
                            sb.append(" READ");
                        }
                        if ((propsInt & 8) != 0) {
                            sb.append(" WRITE");
                        }
                        if ((propsInt & 4) != 0) {
                            sb.append(" WRITE_NR");
                        }
                        if ((propsInt & 16) != 0) {
                            sb.append(" NOTIFY");
                        }
                        if ((propsInt & 32) != 0) {
                            sb.append(" INDICATE");
                        }
                        if ((propsInt & 1) != 0) {
                            sb.append(" BROADCAST");
                        }
                        if ((propsInt & 64) != 0) {
                            sb.append(" SIGNED_WRITE");
                        }
                        if (propsInt != 0) {
                            sb.append(" }");
                        }
                    }
                    callback.manager.log(address, sb.toString());
                }
                BluetoothGattService statusBatt = gatt.getService(BleHeartRateManager.BATTERY_SERVICE);
                if (statusBatt == null) {
                    callback.manager.log(address, "Battery service (0x180F) ABSENT");
                    // Set.add returns false for an address already present, so this info message
                    // is written only once for each address while it stays in notifyingSet.
                    if (callback.manager.notifyingSet.add(address)) {
                        AppLogger.info("BleHeartRateManager", "[" + devicePrefix + " | " + name + "] Device has no standard battery service (0x180F); battery is only available through the vendor app.");
                    }
                } else {
                    BluetoothGattCharacteristic lvlChar = statusBatt.getCharacteristic(BleHeartRateManager.BATTERY_LEVEL);
                    if (lvlChar == null) {
                        callback.manager.log(address, "Battery service present, but Battery Level characteristic (0x2A19) ABSENT");
                    } else {
                        int bp = lvlChar.getProperties();
                        boolean hasNotify = (bp & 16) != 0;
                        boolean hasIndicate = (bp & 32) != 0;
                        boolean hasReadLevel = (bp & 2) != 0;
                        // For example, bp 0x12 logs "props=0x12 READ=true NOTIFY=true
                        // INDICATE=false".
                        callback.manager.log(address, String.format("Battery Level (0x2A19) props=0x%02x READ=%b NOTIFY=%b INDICATE=%b", Integer.valueOf(bp), Boolean.valueOf(hasReadLevel), Boolean.valueOf(hasNotify), Boolean.valueOf(hasIndicate)));
                    }
                }
                // Collects CCCD writes in the order they are added here, heart rate first and
                // battery second. They are later run one at a time through writeQueues.
                LinkedList descriptorWrites = new LinkedList();
                BluetoothGattService hrService = gatt.getService(BleHeartRateManager.HR_SERVICE);
                if (hrService != null) {
                    BluetoothGattCharacteristic hrChar = hrService.getCharacteristic(BleHeartRateManager.HR_MEASUREMENT);
                    if (hrChar != null) {
                        int bp2 = hrChar.getProperties();
                        boolean z5 = (bp2 & 16) != 0;
                        boolean z6 = (bp2 & 32) != 0;
                        // A heart-rate characteristic that can neither notify nor indicate gets no
                        // CCCD write, so this device will not push heart-rate values.
                        if (!z5 && !z6) {
                            callback.manager.log(address, "HR characteristic supports neither NOTIFY nor INDICATE");
                        } else {
                            try {
                                // setCharacteristicNotification only enables delivery on the phone
                                // side; the peripheral starts sending after the queued CCCD write.
                                // NOTIFY is preferred when both NOTIFY and INDICATE are offered.
                                gatt.setCharacteristicNotification(hrChar, true);
                                BluetoothGattDescriptor bdClient = hrChar.getDescriptor(BleHeartRateManager.CCCD_UUID);
                                // Without a CCCD descriptor, nothing is queued, even though local
                                // notification was already switched on above.
                                if (bdClient != null) {
                                    descriptorWrites.add(new DescriptorWrite(bdClient, z5 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, "HR"));
                                    String flavour = z5 ? "notifications" : "indications";
                                    callback.manager.log(address, "Queued " + BleHeartRateManager.descriptorName(bdClient.getUuid()) + " write");
                                    AppLogger.info("BleHeartRateManager", "[" + devicePrefix + " | " + name + "] Requesting HR " + flavour + " – if accepted, the sensor will send heart rate and RR‑intervals automatically.");
                                }
                            } catch (SecurityException e2) {
                                AppLogger.error("BleHeartRateManager", "SecurityException enabling HR notifications", e2);
                            }
                        }
                    }
                }
                BluetoothGattService batteryService = gatt.getService(BleHeartRateManager.BATTERY_SERVICE);
                if (batteryService != null) {
                    BluetoothGattCharacteristic characteristic = batteryService.getCharacteristic(BleHeartRateManager.BATTERY_LEVEL);
                    if (characteristic != null) {
                        int bp3 = characteristic.getProperties();
                        boolean hasNotify2 = (bp3 & 16) != 0;
                        boolean hasIndicate2 = (bp3 & 32) != 0;
                        boolean hasRead = (bp3 & 2) != 0;
                        // Same scheme as for heart rate: notifications are preferred over
                        // indications, and the write is queued only when the CCCD descriptor
                        // exists.
                        if (hasNotify2 || hasIndicate2) {
                            try {
                                gatt.setCharacteristicNotification(characteristic, true);
                                BluetoothGattDescriptor battCccd = characteristic.getDescriptor(BleHeartRateManager.CCCD_UUID);
                                if (battCccd != null) {
                                    descriptorWrites.add(new DescriptorWrite(battCccd, hasNotify2 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, "Battery"));
                                    String attf = hasNotify2 ? "notifications" : "indications";
                                    callback.manager.log(address, "Queued battery notification descriptor write");
                                    AppLogger.info("BleHeartRateManager", "[" + devicePrefix + " | " + name + "] Requesting battery " + attf + " – if accepted, updates will arrive when the level changes.");
                                }
                            } catch (SecurityException e3) {
                                AppLogger.error("BleHeartRateManager", "SecurityException enabling battery notifications", e3);
                            }
                        }
                        // Battery level is also read once when readable, so a value is available
                        // before any notification arrives. The per-address read queue is created
                        // lazily, and the read is appended to whatever the queue already holds.
                        if (hasRead) {
                            Queue rq = (Queue) callback.manager.pendingCharReads.get(address);
                            if (rq == null) {
                                LinkedList linkedList2 = new LinkedList();
                                callback.manager.pendingCharReads.put(address, linkedList2);
                                rq = linkedList2;
                            }
                            rq.add(characteristic);
                            callback.manager.log(address, "Queued battery level read");
                        }
                    }
                }
                BluetoothGattService currentDisSvc = gatt.getService(BleHeartRateManager.DEVICE_INFO_SERVICE);
                AppLogger.info("BleHeartRateManager", "[" + devicePrefix + " | " + name + "] DIS service " + (currentDisSvc != null ? "present" : "absent"));
                if (currentDisSvc != null) {
                    // Gets or creates the read queue as soon as DIS exists. The address therefore
                    // appears in pendingCharReads even when none of the DIS characteristics below
                    // is readable.
                    Queue<BluetoothGattCharacteristic> q = (Queue) callback.manager.pendingCharReads.get(address);
                    if (q == null) {
                        q = new LinkedList<>();
                        callback.manager.pendingCharReads.put(address, q);
                    }
                    // Only characteristics with the READ bit (2) are queued, in a fixed order:
                    // system id, serial, manufacturer, model, firmware, hardware, software, PnP
                    // id, regulatory certificate.
                    BluetoothGattCharacteristic sysIdChar = currentDisSvc.getCharacteristic(BleHeartRateManager.SYSTEM_ID);
                    if (sysIdChar != null && (sysIdChar.getProperties() & 2) != 0) {
                        q.add(sysIdChar);
                    }
                    BluetoothGattCharacteristic serChar = currentDisSvc.getCharacteristic(BleHeartRateManager.SERIAL_NUMBER);
                    if (serChar != null && (serChar.getProperties() & 2) != 0) {
                        q.add(serChar);
                    }
                    BluetoothGattCharacteristic manuChar = currentDisSvc.getCharacteristic(BleHeartRateManager.MANUFACTURER_NAME);
                    if (manuChar != null && (manuChar.getProperties() & 2) != 0) {
                        q.add(manuChar);
                    }
                    BluetoothGattCharacteristic modChar = currentDisSvc.getCharacteristic(BleHeartRateManager.MODEL_NUMBER);
                    if (modChar != null && (modChar.getProperties() & 2) != 0) {
                        q.add(modChar);
                    }
                    BluetoothGattCharacteristic fwChar = currentDisSvc.getCharacteristic(BleHeartRateManager.FIRMWARE_REVISION);
                    if (fwChar != null && (fwChar.getProperties() & 2) != 0) {
                        q.add(fwChar);
                    }
                    BluetoothGattCharacteristic hwChar = currentDisSvc.getCharacteristic(BleHeartRateManager.HARDWARE_REVISION);
                    if (hwChar != null && (hwChar.getProperties() & 2) != 0) {
                        q.add(hwChar);
                    }
                    BluetoothGattCharacteristic swChar = currentDisSvc.getCharacteristic(BleHeartRateManager.SOFTWARE_REVISION);
                    if (swChar != null && (swChar.getProperties() & 2) != 0) {
                        q.add(swChar);
                    }
                    BluetoothGattCharacteristic pnpChar = currentDisSvc.getCharacteristic(BleHeartRateManager.PNP_ID);
                    if (pnpChar != null && (pnpChar.getProperties() & 2) != 0) {
                        q.add(pnpChar);
                    }
                    BluetoothGattCharacteristic certChar = currentDisSvc.getCharacteristic(BleHeartRateManager.REGULATORY_CERT);
                    if (certChar != null && (certChar.getProperties() & 2) != 0) {
                        q.add(certChar);
                    }
                    // When anything is queued, a BleDeviceTask of type 1 is posted on the main
                    // looper 5000 ms later. Its Handler is kept in readHandlers under this
                    // address.
                    if (!q.isEmpty()) {
                        callback.manager.pendingCharReads.put(address, q);
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new BleDeviceTask(callback, address, 1), 5000L);
                        callback.manager.readHandlers.put(address, h);
                    }
                }
                // Reuses the heart-rate service fetched for the CCCD step. The body sensor
                // location read goes after the DIS reads when it has the READ bit.
                if (hrService != null) {
                    BluetoothGattCharacteristic charChar = hrService.getCharacteristic(BleHeartRateManager.BODY_SENSOR_LOCATION);
                    if (charChar != null && (charChar.getProperties() & 2) != 0) {
                        Queue rq2 = (Queue) callback.manager.pendingCharReads.get(address);
                        if (rq2 == null) {
                            LinkedList linkedList3 = new LinkedList();
                            callback.manager.pendingCharReads.put(address, linkedList3);
                            rq2 = linkedList3;
                        }
                        rq2.add(charChar);
                    }
                }
                BluetoothGattService plxSvc = gatt.getService(BleHeartRateManager.PLX_SERVICE);
                if (plxSvc != null) {
                    BluetoothGattCharacteristic plxFeat = plxSvc.getCharacteristic(BleHeartRateManager.PLX_FEATURES);
                    if (plxFeat != null && (plxFeat.getProperties() & 2) != 0) {
                        Queue rq3 = (Queue) callback.manager.pendingCharReads.get(address);
                        if (rq3 == null) {
                            LinkedList linkedList4 = new LinkedList();
                            callback.manager.pendingCharReads.put(address, linkedList4);
                            rq3 = linkedList4;
                        }
                        rq3.add(plxFeat);
                    }
                }
                BluetoothGattService gattSvc = gatt.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
                if (gattSvc != null) {
                    Queue<BluetoothGattCharacteristic> genQ = (Queue) callback.manager.pendingCharReads.get(address);
                    if (genQ == null) {
                        genQ = new LinkedList<>();
                        callback.manager.pendingCharReads.put(address, genQ);
                    }
                    BluetoothGattCharacteristic gName = gattSvc.getCharacteristic(BleHeartRateManager.DEVICE_NAME);
                    // The device-name read is skipped when the queue already holds a DEVICE_NAME
                    // characteristic, so 2A00 is read at most once from this queue.
                    if (gName != null && (gName.getProperties() & 2) != 0 && !BleHeartRateManager.containsCharacteristic(genQ, BleHeartRateManager.DEVICE_NAME)) {
                        genQ.add(gName);
                        callback.manager.log(address, "Queued 2A00 read from Generic Access");
                    }
                    BluetoothGattCharacteristic gAppearance = gattSvc.getCharacteristic(BleHeartRateManager.APPEARANCE);
                    if (gAppearance != null && (gAppearance.getProperties() & 2) != 0) {
                        genQ.add(gAppearance);
                    }
                    BluetoothGattCharacteristic gPpcp = gattSvc.getCharacteristic(BleHeartRateManager.PPCP);
                    if (gPpcp != null && (gPpcp.getProperties() & 2) != 0) {
                        genQ.add(gPpcp);
                    }
                }
                // Descriptor writes run before any reads. The queue is published in writeQueues,
                // its head is removed and executed now, and the rest stay in writeQueues for later
                // processWriteQueue calls. The read queue is started directly here only when no
                // write was queued.
                if (!descriptorWrites.isEmpty()) {
                    callback.manager.writeQueues.put(address, descriptorWrites);
                    DescriptorWrite stepDone = (DescriptorWrite) descriptorWrites.poll();
                    if (stepDone == null) {
                        callback.manager.writeQueues.remove(address);
                        if (callback.manager.pendingCharReads.containsKey(address)) {
                            callback.manager.processReadQueue(gatt, address);
                        }
                    } else {
                        callback.manager.executeWrite(gatt, address, stepDone);
                    }
                } else if (callback.manager.pendingCharReads.containsKey(address)) {
                    callback.manager.processReadQueue(gatt, address);
                }
                return;
            }
            case 1: {
                BleGattCallback callback = this.callback;
                BluetoothGatt gatt = this.gatt;
                String address = this.address;
                // Lets the manager take the next step for this address's queued descriptor writes.
                callback.manager.processWriteQueue(gatt, address);
                return;
            }
            default: {
                BleGattCallback callback = this.callback;
                String address = this.address;
                BluetoothGatt expected = this.gatt;
                // Stale-callback guard: if gattByAddress now holds a different connection for this
                // address, only the old one is closed, so the newer connection's state is left
                // untouched.
                BluetoothGatt current = (BluetoothGatt) callback.manager.gattByAddress.get(address);
                if (current != null && current != expected) {
                    expected.close();
                    return;
                }
                // Disconnect before close. remove(address, expected) clears the mapping only while
                // it still points at this connection.
                expected.disconnect();
                expected.close();
                callback.manager.gattByAddress.remove(address, expected);
                callback.manager.discoveredSet.remove(address);
                callback.manager.connectingSet.remove(address);
                callback.manager.pendingCharReads.remove(address);
                callback.manager.readingSet.remove(address);
                // The window is taken out of the map and then reset, so anything still holding it
                // sees an empty window.
                SmoothingWindow window = (SmoothingWindow) callback.manager.hrvWindowByAddress.remove(address);
                if (window != null) {
                    window.reset();
                }
                callback.manager.heartRateByAddress.remove(address);
                callback.manager.rrIntervalsByAddress.remove(address);
                callback.manager.writeQueues.remove(address);
                callback.manager.inFlightWrites.remove(address);
                callback.manager.connectedGatts.remove(expected);
                callback.manager.connectedAddresses.remove(address);
                // Cancels this address's pending timeout so it cannot fire after the state has
                // been cleared.
                callback.manager.cancelTimeout(address);
                callback.manager.rssiHandlers.remove(address);
                // The registry clears the device state, and notifyActivity then reports the
                // address as inactive.
                callback.manager.dataStore.clearDeviceState(address);
                callback.manager.notifyActivity(address, false);
                // Only while recording is active, a BleDeviceTask of type 0 is posted on the
                // worker handler after any backoff. A backoff ending 3000 ms from now gives a
                // delay of 3000, and a past or missing backoff gives 0.
                if (RecordingService.recordingActive) {
                    Long backoff = (Long) callback.manager.backoffUntilByAddress.get(address);
                    long delay = 0;
                    if (backoff != null) {
                        delay = Math.max(0L, backoff.longValue() - System.currentTimeMillis());
                    }
                    callback.manager.workerHandler.postDelayed(new BleDeviceTask(callback, address, 0), delay);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Takes the task type explicitly. The address comes before the gatt here, which keeps this
     * overload apart from the type 1 constructor.
     */
    public GattCallbackTask(BleGattCallback bleGattCallback, String str, BluetoothGatt bluetoothGatt, int i) {
        this.taskType = i;
        this.callback = bleGattCallback;
        this.address = str;
        this.gatt = bluetoothGatt;
    }
}
