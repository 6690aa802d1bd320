/*
 * Imports a list of heart-rate samples for a named device, then posts the outcome to the UI
 * thread. It finds the device row by case-insensitive canonical name, then by advertising name,
 * and creates a row if neither matches. All samples are inserted in one transaction, and the
 * stored samples in the imported time span can be deleted first. When samples were stored, it can
 * also send positive heart-rate and RMSSD values through HealthSharingHelper in batches. Finally
 * it posts a task carrying the matched device, the imported date span and the count.
 */
package app.analysis;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.device.DeviceInfo2;
import app.device.RecordingRepository;
import app.health.HealthSharingHelper;
import app.log.AppLogger;
import app.util.DateUtils2;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class SampleImportTask implements Runnable {
    public final AnalysisActivity activity;
    public final String deviceName;
    /**
     * A raw list whose elements are cast to HeartRateSample; its first and last elements supply
     * the import's time bounds.
     */
    public final List samples;
    public final String manufacturer;
    public final String model;
    /**
     * When true, the device's stored samples between the first and last sample timestamps are
     * deleted before the inserts.
     */
    public final boolean replaceExisting;
    /**
     * When true, positive heart-rate and RMSSD values are also written through HealthSharingHelper
     * after the database import.
     */
    public final boolean includeSummaries;

    public SampleImportTask(AnalysisActivity activity, String deviceName, List samples,
                            String manufacturer, String model,
                            boolean replaceExisting, boolean includeSummaries) {
        this.activity = activity;
        this.deviceName = deviceName;
        this.samples = samples;
        this.manufacturer = manufacturer;
        this.model = model;
        this.replaceExisting = replaceExisting;
        this.includeSummaries = includeSummaries;
    }

    @Override
    public void run() {
        AnalysisActivity a = activity;
        RecordingRepository store = a.trackController.store;
        int importedSamples = 0;
        DeviceInfo2 matchedDevice = null;
        if (samples != null && !samples.isEmpty()) {
            long realDeviceId = -1L;
            String name = deviceName;
            // New device rows and every inserted sample are attributed to user id 1.
            long userId = 1L;
            // An empty name skips device resolution, so realDeviceId stays -1, nothing is written
            // and the failure path below runs.
            if (!name.isEmpty()) {
                SQLiteDatabase db = store.getDatabase();
                // The first lookup matches canonical_name case-insensitively through COLLATE
                // NOCASE, and only the first row returned is used. On a match, manufacturer and
                // model go to updateDeviceMetadata with the other arguments null.
                Cursor devCur = db.rawQuery(
                        "SELECT " + "device_id" +
                        " FROM "  + "devices" +
                        " WHERE " + "canonical_name" + " = ? COLLATE NOCASE",
                        new String[]{name});
                try {
                    if (devCur.moveToNext()) {
                        realDeviceId = devCur.getLong(0);
                        RecordingRepository.updateDeviceMetadata(db, realDeviceId, null,
                                manufacturer, model, null, null);
                        AppLogger.info("RecordingRepository",
                                "Import: merged into existing device by canonical name '"
                                        + name + "' (id=" + realDeviceId + ")");
                    } else {
                        // The first cursor is closed before devCur is reassigned to the
                        // advertising-name query.
                        devCur.close();
                        devCur = db.rawQuery(
                                "SELECT " + "device_id" +
                                " FROM "  + "devices" +
                                " WHERE " + "advertising_name" + " = ? COLLATE NOCASE",
                                new String[]{name});
                        try {
                            if (devCur.moveToNext()) {
                                realDeviceId = devCur.getLong(0);
                                RecordingRepository.updateDeviceMetadata(db, realDeviceId, null,
                                        manufacturer, model, null, null);
                                AppLogger.info("RecordingRepository",
                                        "Import: merged into existing device by advertising name '"
                                                + name + "' (id=" + realDeviceId + ")");
                            } else {
                                // Neither lookup matched, so a new row is created. It uses the
                                // name as both advertising and canonical name, stores last_seen in
                                // seconds, and adds manufacturer and model only when they are
                                // non-empty.
                                ContentValues cv = new ContentValues();
                                cv.put("user_id", userId);
                                cv.put("advertising_name", name);
                                cv.put("canonical_name", name);
                                cv.put("last_seen", System.currentTimeMillis() / 1000);
                                if (manufacturer != null && !manufacturer.isEmpty()) {
                                    cv.put("manufacturer", manufacturer);
                                }
                                if (model != null && !model.isEmpty()) {
                                    cv.put("model", model);
                                }
                                // db.insert returns -1 on failure, which leaves realDeviceId
                                // negative and skips the sample insert.
                                realDeviceId = db.insert("devices", null, cv);
                                AppLogger.info("RecordingRepository",
                                        "Import: created new device name='" + name
                                                + "', manufacturer='" + manufacturer + "', model='" + model + "'"
                                                + " (id=" + realDeviceId + ")");
                            }
                        } finally {
                            if (devCur != null) devCur.close();
                        }
                    }
                } finally {
                    if (devCur != null) devCur.close();
                }
            }
            if (realDeviceId >= 0) {
                // The first and last timestamps bound the replaced span, so samples should be in
                // ascending timestamp order.
                long startTs = ((HeartRateSample) samples.get(0)).timestamp;
                long endTs = ((HeartRateSample) samples.get(samples.size() - 1)).timestamp;
                SQLiteDatabase db = store.getDatabase();
                // One transaction covers the delete and all inserts. It commits only if
                // setTransactionSuccessful is reached, so any exception rolls the whole import
                // back.
                db.beginTransaction();
                try {
                    if (replaceExisting) {
                        db.delete("recording_samples",
                                "device_id = ? AND timestamp BETWEEN ? AND ?",
                                new String[]{
                                        String.valueOf(realDeviceId),
                                        String.valueOf(startTs),
                                        String.valueOf(endTs)
                                });
                    }
                    // A single ContentValues is reused and cleared for each sample.
                    ContentValues cv = new ContentValues();
                    for (Object sObj : samples) {
                        HeartRateSample s = (HeartRateSample) sObj;
                        cv.clear();
                        cv.put("user_id", userId);
                        cv.put("device_id", realDeviceId);
                        cv.put("group_id", s.groupId);
                        cv.put("timestamp", s.timestamp);
                        cv.put("heart_rate", s.heartRate);
                        cv.put("rmssd", s.rmssd);
                        cv.put("rr_interval", s.rrInterval);
                        cv.put("latitude", s.latitude);
                        cv.put("longitude", s.longitude);
                        double alt = s.altitude;
                        // A NaN altitude is stored as 0.0.
                        cv.put("altitude", Double.isNaN(alt) ? 0.0 : alt);
                        cv.put("speed_kmh", s.speed);
                        cv.put("distance_km", s.distanceKm);
                        cv.put("altitude_source", s.altitudeSource);
                        long rowId = db.insertWithOnConflict("recording_samples", null, cv,
                                5);
                        // Only inserts that did not return -1 are counted.
                        if (rowId != -1) importedSamples++;
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e2) {
                    AppLogger.error("RecordingRepository",
                            "Error importing samples for device " + name, e2);
                    // The rollback discards every row, so the count is reset to report that
                    // nothing was imported.
                    importedSamples = 0;
                } finally {
                    db.endTransaction();
                }
            }
        }

        // With no stored samples, whether from an empty list, an unresolved device or a failed
        // transaction, it posts action 8 to the UI thread and stops here, so no summaries are
        // written.
        if (importedSamples == 0) {
            a.runOnUiThread(new ActivityActionRunnable(a, 8));
            return;
        }

        // Looks up the device again by display name or raw name, ignoring case; matchedDevice
        // stays null if neither equals deviceName.
        for (DeviceInfo2 d : store.getAllDevices()) {
            if (d.getDisplayName().equalsIgnoreCase(deviceName)
                    || (d.name != null && d.name.equalsIgnoreCase(deviceName))) {
                matchedDevice = d;
                break;
            }
        }
        if (includeSummaries) {
            List<app.healthconnect.HeartRateSample> hrList =
                    new ArrayList<>();
            List<Pair<Long, Integer>> rmssdList =
                    new ArrayList<>();
            for (Object sObj : samples) {
                HeartRateSample s = (HeartRateSample) sObj;
                // Only strictly positive heart rates and RMSSD values go to the health summaries.
                if (s.heartRate > 0) hrList.add(new app.healthconnect.HeartRateSample(s.timestamp, s.heartRate));
                if (s.rmssd > 0) rmssdList.add(new Pair<>(s.timestamp, s.rmssd));
            }
            if (!hrList.isEmpty() || !rmssdList.isEmpty()) {
                ArrayList<CompletableFuture<?>> futures = new ArrayList<>();
                // Each list is sent in slices of at most 5000. For example, 12000 heart-rate
                // values give slices 0-5000, 5000-10000 and 10000-12000, which makes three
                // futures.
                for (int i = 0; i < hrList.size(); i += 5000) {
                    futures.add(HealthSharingHelper.writeHeartRateSamples(a, deviceName, manufacturer, deviceName,
                            hrList.subList(i, Math.min(hrList.size(), i + 5000))));
                }
                for (int i = 0; i < rmssdList.size(); i += 5000) {
                    futures.add(HealthSharingHelper.writeRmssdSamples(a, deviceName, manufacturer, deviceName,
                            rmssdList.subList(i, Math.min(rmssdList.size(), i + 5000))));
                }
                long impStart = ((HeartRateSample) samples.get(0)).timestamp;
                long impEnd = ((HeartRateSample) samples.get(samples.size() - 1)).timestamp;
                // AppendRangeTask runs once every write future has completed normally. If any
                // completes exceptionally, allOf does too and the task is skipped. run does not
                // wait for these writes.
                CompletableFuture.allOf((CompletableFuture[]) futures.toArray(new CompletableFuture[0]))
                        .thenRun(new AppendRangeTask(a, futures, impStart, impEnd));
            }
        }
        // The UI task always gets the import span, converted to dates by DateUtils2, along with
        // the matched device (possibly null) and the stored count.
        long impStart = ((HeartRateSample) samples.get(0)).timestamp;
        long impEnd = ((HeartRateSample) samples.get(samples.size() - 1)).timestamp;
        LocalDate startD = DateUtils2.toLocalDate(impStart);
        LocalDate endD = DateUtils2.toLocalDate(impEnd);
        a.runOnUiThread(new BackgroundImportTask(a, matchedDevice, startD, endD, importedSamples, deviceName));
    }
}
