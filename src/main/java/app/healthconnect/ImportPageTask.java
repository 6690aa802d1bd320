/*
 * Converts one page of Health Connect records into stored samples and returns the count the
 * repository reports as inserted. Kind 0 treats the page as heart rate records and any other kind
 * as HRV records. Both follow the same path: find the devices in the page, bucket samples per
 * device keyed by timestamp, look up each device's database id with getOrCreateDevice, build rows
 * with buildSampleValues and pass everything to one batch insert. The importer's database handler
 * supplies the repositories, and the count flows back through call to runWithTimeout.
 */
package app.healthconnect;

import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.Metadata;

import app.health.HealthSharingHelper;
import app.share.HealthMetricsStore;
import app.core.SettingsStore;
import app.log.AppLogger;
import app.trends.PaiesqueDbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import render.MultiTypeHandler;

/**
 * Runs one page of a read in a {@link Callable}, which is what
 * {@code AppExecutors.runWithTimeout} requires.
 */
public final class ImportPageTask implements Callable {
    /**
     * kind 0 expects HeartRateRecord pages and any other value expects HeartRateVariabilityRmssdRecord pages; a mismatch
     * fails with ClassCastException.
     */
    public final int kind;
    /**
     * Records of a single read page, copied into a new list by the importer; their element type
     * must match kind.
     */
    public final ArrayList pages;
    /**
     * Only its database handler is used, and that handler's target must be a PaiesqueDbManager.
     */
    public final HealthConnectImporter importer;

    public ImportPageTask(HealthConnectImporter importer, ArrayList pages, int kind) {
        this.kind = kind;
        this.importer=importer;
        this.pages = pages;
    }

    /**
     * Returns a boxed Integer that the importer reads through Number.intValue. The result is zero
     * when the page is empty, no device keys are found, a repository is missing or no device id
     * resolves.
     */
    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                PaiesqueDbManager repo1 = (PaiesqueDbManager) this.importer.database.target;
                ArrayList pages1 = this.pages;
                int count = 0;
                // An empty page returns 0 before any repository lookup.
                if (!pages1.isEmpty()) {
                    // Maps each manufacturer|model key to a HealthConnectDevice; it filters the
                    // records below and supplies the device passed to getOrCreateDevice.
                    Map devices = HealthSharingHelper.indexByKey(pages1);

                    // Insert HR data by device if we have devices
                    SettingsStore deviceRepo = repo1.getDeviceRepository();
                    HealthMetricsStore heartRateRepo = repo1.getHeartRateRepository();

                    // If any of the three is missing, count stays 0 and nothing is inserted.
                    if (!devices.isEmpty() && deviceRepo != null && heartRateRepo != null) {
                        // Group HR records by device
                        LinkedHashMap deviceHrRecords = new LinkedHashMap();
                        Iterator recordIter = pages1.iterator();

                        while (recordIter.hasNext()) {
                            Object next = recordIter.next();
                            HeartRateRecord record = (HeartRateRecord) next;
                            Metadata metadata = record.getMetadata();
                            List samples = record.getSamples();

                            // Records without samples never create a device bucket, so a device
                            // seen only in empty records is not looked up or inserted.
                            if (samples.isEmpty()) continue;

                            Device device = record.getMetadata().getDevice();
                            String manufacturer = HealthSharingHelper.normalizeWhitespace(device != null ? device.getManufacturer() : null);
                            String model = HealthSharingHelper.normalizeWhitespace(device != null ? device.getModel() : null);
                            String key = manufacturer + "|" + model;

                            if (!devices.containsKey(key)) continue;

                            // Each device gets a LinkedHashMap from epoch milliseconds to sample,
                            // created on first use.
                            Object deviceHrList = deviceHrRecords.get(key);
                            if (deviceHrList == null) {
                                deviceHrList = new LinkedHashMap();
                                deviceHrRecords.put(key, deviceHrList);
                            }

                            Map hrMap = (Map) deviceHrList;
                            Iterator sampleIter = samples.iterator();

                            while (sampleIter.hasNext()) {
                                HeartRateRecord.HeartRateSample sample = (HeartRateRecord.HeartRateSample) sampleIter.next();
                                long value = sample.getBeatsPerMinute();
                                // Beats per minute arrive as a long and are narrowed to int before
                                // the range check.
                                int hrValue = (int) value;

                                // Filter out invalid values (< 30 or > 250)
                                if (hrValue >= 30 && hrValue < 251) {
                                    long time = sample.getTime().toEpochMilli();
                                    // Keyed by time, so a later sample at the same millisecond for
                                    // the same device replaces the earlier one but keeps its
                                    // position. For example, 70 then 72 bpm at 1000 ms leaves one
                                    // sample of 72. Duplicates are removed only within this page.
                                    hrMap.put(time, new HeartRateSample(time, hrValue));
                                }
                            }
                        }

                        // Insert HR records by device
                        LinkedHashMap hrByDevice = new LinkedHashMap(MapsKt.mapCapacity(deviceHrRecords.size()));
                        Iterator deviceI = deviceHrRecords.entrySet().iterator();
                        while (true) {
                            Map.Entry hrRecords;
                            if (!deviceI.hasNext()) {
                                break;
                            }
                            hrRecords = (Map.Entry) deviceI.next();
                            // Flattens each device's time map into a list of its samples, in
                            // first-seen order.
                            hrByDevice.put(hrRecords.getKey(), CollectionsKt.toList(((Map) hrRecords.getValue()).values()));
                        }

                        HashMap recordsByDeviceId = new HashMap();
                        HashMap deviceModels = new HashMap();

                        deviceI = hrByDevice.entrySet().iterator();
                        while (deviceI.hasNext()) {
                            Object next = deviceI.next();
                            Map.Entry deviceId = (Map.Entry) next;
                            // Asks getOrCreateDevice for the database id of this key, passing the
                            // HealthConnectDevice found by indexByKey.
                            long deviceIdFromRepo = MultiTypeHandler.getOrCreateDevice(deviceRepo, (HealthConnectDevice) devices.get(deviceId.getKey()), (String) deviceId.getKey());
                            // A non-positive id means the device is not used; its samples are
                            // dropped and not counted.
                            if (deviceIdFromRepo <= 0) continue;

                            ArrayList samples = new ArrayList();
                            Iterator iter = ((List) deviceId.getValue()).iterator();

                            // Convert each HeartRateSample for insertion
                            while (iter.hasNext()) {
                                Object next1 = iter.next();
                                HeartRateSample sample = (HeartRateSample) next1;
                                long timestamp = sample.timestamp;
                                long id = deviceIdFromRepo;
                                int heartRate = sample.heartRate;
                                long time = timestamp;
                                // Each row carries the value, the time and the resolved device id,
                                // in that argument order.
                                samples.add(MultiTypeHandler.buildSampleValues(heartRate, time, id));
                            }

                            recordsByDeviceId.put(deviceIdFromRepo, samples);
                            // Models are sent alongside the rows, keyed by the same device id.
                            deviceModels.put(deviceIdFromRepo, ((HealthConnectDevice) devices.get(deviceId.getKey())).model);
                        }

                        // The batch insert runs once per page, and only when at least one device
                        // resolved.
                        if (!recordsByDeviceId.isEmpty()) {
                            count = heartRateRepo.insertHeartRateBatch(recordsByDeviceId, deviceModels);
                        }
                    }
                }

                return count;

            default:
                // HRV branch: unlike kind 0, it builds the device index itself from record
                // metadata instead of using indexByKey.
                PaiesqueDbManager repo = (PaiesqueDbManager) this.importer.database.target;
                ArrayList pages = this.pages;
                int result = 0;

                if (!pages.isEmpty()) {
                    int insertedCount = 0;
                    // Insertion-ordered; the first record seen for a key fixes that device's
                    // package name and type.
                    LinkedHashMap devices = new LinkedHashMap();
                    // First pass: Collect unique devices
                    Iterator iterator = pages.iterator();
                    Object next;
                    while (iterator.hasNext()) {
                        next=iterator.next();
                        HeartRateVariabilityRmssdRecord record = (HeartRateVariabilityRmssdRecord) next;
                        Metadata metadata = record.getMetadata();
                        DataOrigin origin = metadata.getDataOrigin();
                        Device device = metadata.getDevice();

                        String packageName = origin.getPackageName();
                        String manufacturer = HealthSharingHelper.normalizeWhitespace(device != null ? device.getManufacturer() : null);
                        String model = HealthSharingHelper.normalizeWhitespace(device != null ? device.getModel() : null);
                        // Type code 0 is used when a record has no device.
                        int deviceType = device != null ? device.getType() : 0;
                        String key = manufacturer + "|" + model;

                        if (devices.containsKey(key)) {
                            continue;
                        }

                        devices.put(key, new HealthConnectDevice(deviceType, packageName, manufacturer, model));
                    }

                    SettingsStore deviceRepo = repo.getDeviceRepository();

                    HealthMetricsStore hrvRepo;
                    // An unready database is logged and treated like a missing HRV repository, so
                    // the page yields 0.
                    if (!repo.isReady()) {
                        AppLogger.error("PaiesqueDBManager", "Database not ready for HrvRepository");
                        hrvRepo = null;
                    } else {
                        hrvRepo = repo.hrvRepository;
                    }


                    // devices is non-empty whenever the page is, since every record either adds a
                    // key or matches an existing one.
                    if (!devices.isEmpty() && deviceRepo != null && hrvRepo != null) {

                        // Group HRV samples by device
                        LinkedHashMap deviceHrvRecords = new LinkedHashMap();
                        iterator = pages.iterator();
                        while (iterator.hasNext()) {
                            HeartRateVariabilityRmssdRecord hrvSample = (HeartRateVariabilityRmssdRecord) iterator.next();
                            Device device = hrvSample.getMetadata().getDevice();
                            String key = HealthSharingHelper.normalizeWhitespace(device != null ? device.getManufacturer() : null) + "|" + HealthSharingHelper.normalizeWhitespace(device != null ? device.getModel() : null);
                            // Always true here, because devices was filled from these same records
                            // with the same key formula, so every record is kept.
                            if (devices.containsKey(key)) {
                                Object deviceHrvList = deviceHrvRecords.get(key);
                                if (deviceHrvList == null) {
                                    deviceHrvList = new LinkedHashMap();
                                    deviceHrvRecords.put(key, deviceHrvList);
                                }
                                Map hrvMap = (Map) deviceHrvList;
                                long time = hrvSample.getTime().toEpochMilli();
                                // The HRV value is truncated to whole milliseconds, so 42.9
                                // becomes 42; unlike heart rate, no range filter applies.
                                int hrvValue = (int) hrvSample.getHeartRateVariabilityMillis();
                                // Same per-device deduplication as heart rate: one value per
                                // millisecond, and the last one read wins.
                                hrvMap.put(time, new HrvSample(time, hrvValue));
                            }
                        }

                        // Insert HRV records by device
                        LinkedHashMap hrvByDevice = new LinkedHashMap<>(MapsKt.mapCapacity(deviceHrvRecords.size()));
                        Iterator deviceI = deviceHrvRecords.entrySet().iterator();
                        Map.Entry deviceId;
                        while (deviceI.hasNext()) {
                            Map.Entry deviceEntry = (Map.Entry) deviceI.next();
                            hrvByDevice.put(deviceEntry.getKey(), CollectionsKt.toList(((Map) deviceEntry.getValue()).values()));
                        }

                        HashMap recordsByDeviceId = new HashMap();
                        HashMap deviceModels = new HashMap();
                        deviceI = hrvByDevice.entrySet().iterator();

                        while (deviceI.hasNext()) {
                            Object deviceIdObj = deviceI.next();
                            deviceId = (Map.Entry) deviceIdObj;
                            long deviceIdFromRepo = MultiTypeHandler.getOrCreateDevice(deviceRepo,
                                    (HealthConnectDevice) devices.get(deviceId.getKey()), (String) deviceId.getKey());
                            // Devices whose id is not positive are skipped along with their
                            // samples.
                            if (deviceIdFromRepo > 0) {
                                ArrayList samples = new ArrayList();
                                Iterator iter = ((List) deviceId.getValue()).iterator();
                                while (iter.hasNext()) {
                                    HrvSample sample =  (HrvSample) iter.next();
                                    long time = sample.timestamp;
                                    long id = deviceIdFromRepo;
                                    int hrv = sample.hrvValue;
                                    samples.add(MultiTypeHandler.buildSampleValues(hrv, time, id));
                                }
                                recordsByDeviceId.put(deviceIdFromRepo, samples);
                                HealthConnectDevice hcDevice = (HealthConnectDevice) devices.get(deviceId.getKey());
                                deviceModels.put(deviceIdFromRepo, hcDevice.model);
                            }
                        }

                        if (!recordsByDeviceId.isEmpty()) {
                            // The repository's reported count becomes the result; if no device
                            // resolved, it stays 0.
                            insertedCount = hrvRepo.insertHrvBatch(recordsByDeviceId, deviceModels);
                        }

                        result = insertedCount;
                    }
                }

                return result;
        }
    }

}
