/*
 * Stores and reads health data in an SQLite database: devices, heart-rate and HRV samples,
 * per-device processing checkpoints, daily HRV averages and daily training metrics. Incoming
 * samples arrive grouped by device id. They are range-checked, converted to second timestamps and
 * written in one transaction per batch, together with an integer local-date key and a minute of
 * the day, both derived in the system time zone. Devices are matched by normalized manufacturer
 * and model and inserted when missing. Adding a device resets the checkpoints kept under device id
 * -1, the id the max-timestamp queries treat as all devices together. Checkpoints in
 * calculation_tracker record how far each calculation type has processed per device, with 0
 * meaning start from the beginning. Dates in the daily tables use the same year*10000 + month*100
 * + day integer key that toDateKey builds and parseDateKey reverses.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import sql.QueryTracer;

import app.health.lambda.HealthConnectDevice;

import app.log.AppLogger;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All methods share one database handle. insertHeartRateSamples, insertHrvSamples and
 * loadHistoricalHrv are synchronized on the instance, so those three never overlap on the same
 * repository; the other methods take no lock.
 */
public final class HealthRepository {
    /**
     * The caller supplies this handle, and the repository never opens or closes it, so its
     * lifetime belongs to whoever built this object.
     */
    public final SQLiteDatabase db;

    public HealthRepository(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Converts epoch seconds to a local-date key in the system default zone as year*10000 +
     * month*100 + day, so keys sort in calendar order as plain integers; year Y, month 3, day 7
     * gives Y*10000 + 307. The key depends on the current zone, so the same timestamp can map to
     * another day after a zone change. If the conversion throws, for example because ts is outside
     * the range Instant accepts, the error is logged and today's key is returned instead.
     */
    public static int toDateKey(long ts) {
        try {
            LocalDate ld = Instant.ofEpochSecond(ts)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            return ld.getYear() * 10000 + ld.getMonthValue() * 100 + ld.getDayOfMonth();
        } catch (Exception e) {
            AppLogger.error("HeartRateRepository",
                    "Error converting seconds to local date: " + ts, e);
            LocalDate ld = LocalDate.now();
            return ld.getYear() * 10000 + ld.getMonthValue() * 100 + ld.getDayOfMonth();
        }
    }

    /**
     * Returns the minutes since local midnight in the system default zone, from 0 to 1439; 14:35
     * gives 14*60 + 35 = 875. Seconds are dropped, so every second within one minute yields the
     * same value. On a conversion error the current wall-clock minute is returned after logging,
     * as toDateKey does with today's date.
     */
    public static int toMinuteOfDay(long ts) {
        try {
            LocalTime lt = Instant.ofEpochSecond(ts)
                    .atZone(ZoneId.systemDefault())
                    .toLocalTime();
            return lt.getHour() * 60 + lt.getMinute();
        } catch (Exception e) {
            AppLogger.error("HeartRateRepository",
                    "Error converting seconds to minute of day: " + ts, e);
            LocalTime lt = LocalTime.now();
            return lt.getHour() * 60 + lt.getMinute();
        }
    }

    /**
     * Reverses toDateKey by integer arithmetic: key / 10000 is the year, (key % 10000) / 100 the
     * month and key % 100 the day. A key whose month or day is out of range, such as 0, makes
     * LocalDate.of throw. The error is logged and null is returned, so callers must check for
     * null, as loadTrimpScores does.
     */
    public static LocalDate parseDateKey(int dateKey) {
        try {
            int year = dateKey / 10000;
            int month = (dateKey % 10000) / 100;
            int day = dateKey % 100;
            return LocalDate.of(year, month, day);
        } catch (Exception e) {
            AppLogger.error("TrimpRepository", "Error parsing date: " + dateKey, e);
            return null;
        }
    }

    /**
     * Trims both ends and collapses every run of whitespace to one space, so "  A   B " becomes "A
     * B". Null becomes the literal "Unknown", so lookups and inserts always bind a non-null
     * string. findDeviceId and insertDevice both pass names through here, so queried and stored
     * values take the same form.
     */
    public static String normalizeName(String name) {
        if (name == null) return "Unknown";
        return name.trim().replaceAll("\\s+", " ");
    }

    /**
     * Looks up a device row by normalized manufacturer and model and returns its _id. It returns
     * null both when no row matches and when the query fails, so a caller cannot tell a missing
     * device from a database error.
     */
    public Long findDeviceId(String manufacturer, String model) {
        String normalizedManufacturer = normalizeName(manufacturer);
        String normalizedModel = normalizeName(model);

        try (Cursor cursor = db.rawQuery(
                "SELECT _id FROM devices WHERE MANUFACTURER = ? AND MODEL = ?",
                new String[]{normalizedManufacturer, normalizedModel})) {

            // If several rows share the pair, only the first row the query returns is used.
            if (cursor != null && cursor.moveToFirst()) {
                long deviceId = cursor.getLong(0);
                AppLogger.debug("DeviceRepository",
                        "Found existing device: " + normalizedManufacturer + " " + normalizedModel + " (ID: " + deviceId + ")");
                return deviceId;
            }
        } catch (Exception e) {
            AppLogger.error("DeviceRepository",
                    "Error finding device by manufacturer/model: " + manufacturer + "/" + model, e);
        }
        return null;
    }

    /**
     * Builds a "manufacturer|model" to _id map of every stored device. Stored nulls become
     * "Unknown", but other values are taken as stored, without normalizing. When two rows produce
     * the same key, the later row read overwrites the earlier one. A query error is logged and
     * whatever was collected before it is returned, possibly an empty map.
     */
    public HashMap<String, Long> loadDeviceIdentifiers() {
        HashMap<String, Long> deviceMap = new HashMap<>();
        try (Cursor cursor = db.rawQuery("SELECT MANUFACTURER, MODEL, _id FROM devices", null)) {
            while (cursor.moveToNext()) {
                String manufacturer = cursor.getString(0);
                String model = cursor.getString(1);
                long id = cursor.getLong(2);
                if (manufacturer == null) manufacturer = "Unknown";
                if (model == null) model = "Unknown";
                String key = manufacturer + "|" + model;
                deviceMap.put(key, id);
            }
        } catch (Exception e) {
            AppLogger.error("DeviceRepository", "Error loading device identifiers", e);
        }
        return deviceMap;
    }

    /**
     * Resolves each device value to a database id, inserting the devices not yet stored, and
     * returns the ids keyed by "manufacturer|model". The key is built from the raw fields, not the
     * normalized ones used for the lookup, so a null manufacturer appears as "null" in the key
     * while the row stores "Unknown". The input map's own keys are ignored. A failed insert throws
     * out of this method and discards the partly built map.
     */
    public HashMap<String, Long> mapDeviceIds(LinkedHashMap<String, HealthConnectDevice> devices) {
        HashMap<String, Long> deviceIdMap = new HashMap<>();

        for (Map.Entry<String, HealthConnectDevice> entry : devices.entrySet()) {
            HealthConnectDevice device = entry.getValue();
            String key = device.manufacturer + "|" + device.model;

            // A null here covers both "not found" and a failed query; in either case insertDevice
            // looks the device up again before inserting.
            Long realDeviceId = findDeviceId(device.manufacturer, device.model);
            if (realDeviceId == null) {
                realDeviceId = insertDevice(device);
            }
            deviceIdMap.put(key, realDeviceId);
        }

        AppLogger.debug("DeviceRepository", "Mapped " + deviceIdMap.size() + " devices to database IDs");
        return deviceIdMap;
    }

    /**
     * Reads the checkpoint for one device and calculation type. It returns 0 when no row exists or
     * the query fails, the same value resetTimestamp writes, and getStartLocalDateForNewData
     * treats 0 as "start from the beginning".
     */
    public long getLastProcessedTimestamp(String calculationType, int deviceId) {
        try (Cursor cursor = db.rawQuery(
                "SELECT last_processed_timestamp FROM calculation_tracker " +
                        "WHERE device_id = ? AND calculation_type = ?",
                new String[]{String.valueOf(deviceId), calculationType})) {

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting last processed timestamp", e);
        }
        return 0;
    }

    /**
     * Returns the newest heart-rate sample timestamp for one device, or across the whole table
     * when the device id is -1. MAX over no rows yields SQL NULL, which the isNull check turns
     * into the fallback 0, the same value as a query error. insertHeartRateSamples stores seconds,
     * so the result is in seconds.
     */
    public long getMaxHeartRateTimestamp(int deviceId) {
        try {
            String query;
            String[] params;

            // -1 selects the unfiltered query; it does not match rows stored with DEVICE_ID -1.
            if (deviceId == -1) {
                query = "SELECT MAX(TIMESTAMP) FROM heart_rate_samples";
                params = new String[0];
            } else {
                query = "SELECT MAX(TIMESTAMP) FROM heart_rate_samples " +
                        "WHERE DEVICE_ID = ?";
                params = new String[]{String.valueOf(deviceId)};
            }

            try (Cursor cursor = db.rawQuery(query, params)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    long result = cursor.getLong(0);
                    AppLogger.debug("TimestampRepository", "getMaxHeartRateTimestamp: device=" + deviceId + ", result=" + result);
                    return result;
                }
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting max heart rate timestamp", e);
        }
        return 0;
    }

    /**
     * Same contract as getMaxHeartRateTimestamp, applied to hrv_samples: -1 means all devices, and
     * 0 is returned for an empty selection or an error.
     */
    public long getMaxHrvTimestamp(int deviceId) {
        try {
            String query;
            String[] params;

            if (deviceId == -1) {
                query = "SELECT MAX(TIMESTAMP) FROM hrv_samples";
                params = new String[0];
            } else {
                query = "SELECT MAX(TIMESTAMP) FROM hrv_samples " +
                        "WHERE DEVICE_ID = ?";
                params = new String[]{String.valueOf(deviceId)};
            }

            try (Cursor cursor = db.rawQuery(query, params)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    long result = cursor.getLong(0);
                    AppLogger.debug("TimestampRepository", "getMaxHrvTimestamp: device=" + deviceId + ", result=" + result);
                    return result;
                }
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting max HRV timestamp", e);
        }
        return 0;
    }

    /**
     * Finds the earliest local-date key among one device's samples that are newer than the
     * checkpoint, so recalculation can restart at the first day touched by new data. The table
     * name is joined into the SQL text and must have DEVICE_ID, TIMESTAMP and LOCAL_DATE columns;
     * only the values are bound. A checkpoint of 0 returns 0 without querying. "No newer rows" and
     * a query error also return 0, so 0 alone does not tell the caller which case happened.
     */
    public int getStartLocalDateForNewData(int deviceId, long lastProcessedTimestamp, String tableName) {
        if (lastProcessedTimestamp == 0) {
            AppLogger.debug("TimestampRepository", "getStartLocalDateForNewData: lastProcessedTimestamp=0, starting from beginning");
            return 0;
        }

        String query = "SELECT MIN(LOCAL_DATE) FROM " + tableName + " " +
                "WHERE DEVICE_ID = ? AND TIMESTAMP > ?";
        // The comparison is strictly greater, so a sample whose timestamp equals the checkpoint
        // counts as already processed. Unlike the max-timestamp queries, -1 gets no special
        // handling here and matches only rows stored with DEVICE_ID -1.
        try (Cursor cursor = db.rawQuery(query,
                new String[]{String.valueOf(deviceId), String.valueOf(lastProcessedTimestamp)})) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                int result = cursor.getInt(0);
                AppLogger.debug("TimestampRepository", "getStartLocalDateForNewData: device=" + deviceId +
                        ", lastTimestamp=" + lastProcessedTimestamp + ", result=" + result);
                return result;
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting start local date", e);
        }
        AppLogger.debug("TimestampRepository", "getStartLocalDateForNewData: no new data for device=" + deviceId +
                ", lastTimestamp=" + lastProcessedTimestamp);
        return 0;
    }

    /**
     * Normalizes the device's names and inserts it, returning the new row id. If the normalized
     * pair is already stored, it returns the existing id instead, so repeated calls with the same
     * device add no rows. Any failure during the insert is logged and rethrown wrapped in a
     * RuntimeException.
     */
    public long insertDevice(HealthConnectDevice device) {
        SQLiteDatabase db = this.db;

        String manufacturer = normalizeName(device.manufacturer);
        String model = normalizeName(device.model);

        Long existingId = findDeviceId(manufacturer, model);
        if (existingId != null) {
            AppLogger.debug("DeviceRepository", "Device already exists: " + manufacturer + " " + model + " (ID: " + existingId + ")");
            return existingId;
        }

        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(
                    "INSERT INTO devices (NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME) VALUES (?, ?, ?, ?, ?)");

            // NAME receives the normalized model, so a new row's name and model are equal.
            stmt.bindString(1, model);
            stmt.bindString(2, manufacturer);
            stmt.bindString(3, model);
            stmt.bindLong(4, device.type);
            stmt.bindString(5, device.packageName);

            // The row id returned by executeInsert is what this method hands back as the device
            // id.
            long newId = stmt.executeInsert();
            stmt.close();

            AppLogger.info("DeviceRepository", "Created new device: " + manufacturer + " " + model + " (ID: " + newId + ")");

            // Every checkpoint stored under device -1, the combined view, is set back to 0 after a
            // device is added, so those calculations start over. A failure here is only logged:
            // the insert has already been executed and its id is still returned.
            try {
                db.execSQL("UPDATE calculation_tracker SET last_processed_timestamp = 0 WHERE device_id = ?",
                        new Object[]{-1});
                AppLogger.debug("TimestampRepository", "Reset all timestamps for device=" + -1);
            } catch (Exception e) {
                AppLogger.error("TimestampRepository", "Error resetting timestamps", e);
            }
            AppLogger.debug("DeviceRepository", "Reset merged device (-1) timestamps due to new device addition");

            return newId;

        } catch (Exception e) {
            if (stmt != null) stmt.close();
            AppLogger.error("DeviceRepository", "Error inserting device: " + manufacturer + " " + model, e);
            throw new RuntimeException("Failed to insert device", e);
        }
    }

    /**
     * Loads one device's stored daily HRV averages into a map ordered by date; a later row for the
     * same date overwrites an earlier one. Date keys are decoded inline rather than through
     * parseDateKey, so a malformed key throws inside the loop. The catch logs it, and the map
     * keeps only the rows read before that key. The cursor is closed in finally with its own
     * catch, so a close failure is logged rather than thrown.
     */
    public synchronized TreeMap<LocalDate, Double> loadHistoricalHrv(int deviceId) {
        TreeMap<LocalDate, Double> hrvData = new TreeMap<>();

        String query = "SELECT LOCAL_DATE, HRV_AVG FROM daily_hrv WHERE DEVICE_ID = ?  ORDER BY LOCAL_DATE";
        String[] params = {String.valueOf(deviceId)};

        AppLogger.debug("DailyHrvRepository", "loadHistoricalHRV: deviceId=" + deviceId);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, params);
            while (cursor.moveToNext()) {
                int dateKey = cursor.getInt(0);
                double hrvValue = cursor.getDouble(1);

                int year = dateKey / 10000;
                int month = (dateKey % 10000) / 100;
                int day = dateKey % 100;
                LocalDate date = LocalDate.of(year, month, day);
                hrvData.put(date, hrvValue);
            }

            AppLogger.debug("DailyHrvRepository", "Loaded " + hrvData.size() + " HRV values for device: " + deviceId);

        } catch (Exception e) {
            AppLogger.error("DailyHrvRepository", "Error loading historical HRV for device: " + deviceId, e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    AppLogger.error("DailyHrvRepository", "Error closing cursor", e);
                }
            }
        }

        return hrvData;

    }

    /**
     * Loads TRIMP scores for one device and method, keyed and sorted by date. Rows whose key
     * parseDateKey cannot decode are skipped one at a time instead of ending the load. For a
     * repeated date, the last row read wins. On a query error the scores collected so far are
     * returned; when nothing matches, the map is empty.
     */
    public TreeMap<LocalDate, Double> loadTrimpScores(int deviceId, int methodId) {
        TreeMap<LocalDate, Double> scores = new TreeMap<>();
        String query = "SELECT LOCAL_DATE, TRIMP_SCORE FROM daily_training_metrics " +
                "WHERE DEVICE_ID = ? AND METHOD_ID = ? ORDER BY LOCAL_DATE";
        String[] params = {String.valueOf(deviceId), String.valueOf(methodId)};
        // Taken before rawQuery, so any duration QueryTracer derives from it includes the query
        // call itself.
        long startTime = System.currentTimeMillis();

        try (Cursor cursor = db.rawQuery(query, params)) {
            QueryTracer.logQuery("TrimpRepository", query, params, startTime, cursor);
            while (cursor.moveToNext()) {
                int dateKey = cursor.getInt(0);
                double trimpScore = cursor.getDouble(1);

                LocalDate date = parseDateKey(dateKey);
                if (date != null) {
                    scores.put(date, trimpScore);
                }
            }

            // firstKey and lastKey throw on an empty TreeMap, so the range is logged only when at
            // least one score was loaded.
            if (!scores.isEmpty()) {
                AppLogger.debug("TrimpRepository", String.format(
                        "Loaded %d TRIMP scores for device=%d, method=%d (range: %s to %s)",
                        scores.size(), deviceId, methodId,
                        scores.firstKey(), scores.lastKey()
                ));
            }
        } catch (Exception e) {
            AppLogger.error("TrimpRepository", "Error loading TRIMP scores", e);
        }

        return scores;
    }

    /**
     * Writes heart-rate samples for many devices in one transaction and returns how many rows were
     * written. Each sample array must hold the timestamp as a Long at index 0 and the bpm as an
     * Integer at index 2; index 1 is not read. deviceNames only feeds the log lines. Any exception
     * is logged and rethrown; setTransactionSuccessful is then never reached, so endTransaction
     * rolls back every device in the batch, not only the failing one.
     */
    public synchronized int insertHeartRateSamples(HashMap<Long, List<Object[]>> samplesByDevice, HashMap<Long, String> deviceNames) {
        long startTime = System.currentTimeMillis();
        int totalInserted = 0;
        int totalInvalid = 0;

        SQLiteStatement stmt = null;
        // Begun outside the try, so the finally block ends it whether or not
        // setTransactionSuccessful ran.
        db.beginTransaction();
        try {
            // Compiled once and reused for every sample of every device. With OR REPLACE, a sample
            // that collides with an existing row on a unique constraint of heart_rate_samples
            // replaces that row instead of failing the batch, and the replacement still counts as
            // inserted.
            stmt = db.compileStatement(
                    "INSERT OR REPLACE INTO heart_rate_samples " +
                            "(TIMESTAMP, DEVICE_ID, HEART_RATE, LOCAL_DATE, MINUTE_OF_DAY) " +
                            "VALUES (?, ?, ?, ?, ?)");

            for (Map.Entry<Long, List<Object[]>> entry : samplesByDevice.entrySet()) {
                Long deviceId = entry.getKey();
                String deviceName = deviceNames.getOrDefault(deviceId, "Device-" + deviceId);
                List<Object[]> samples = entry.getValue();

                long deviceStartTime = System.currentTimeMillis();
                int deviceInserted = 0;
                int deviceInvalid = 0;

                for (Object[] sample : samples) {
                    // Both casts unbox directly, so a timestamp held as an Integer or a bpm held
                    // as a Long throws ClassCastException, which rolls back the whole batch.
                    long time = (long) sample[0];
                    int bpm = (int) sample[2];

                    // Both bounds are inclusive: 30 and 250 are kept, while 29 and 251 are counted
                    // as invalid and skipped.
                    if (bpm < 30 || bpm > 250) {
                        totalInvalid++;
                        deviceInvalid++;
                        continue;
                    }

                    // Millisecond timestamps are converted to seconds
                    if (time > 10000000000L) time = time / 1000;

                    // The step above divides values over 10,000,000,000 by 1000, so
                    // 1,234,567,890,123 becomes 1,234,567,890. Second-based values stay under that
                    // limit and pass through unchanged. toDateKey and toMinuteOfDay never throw,
                    // so a time they cannot convert is stored under today's key and the current
                    // minute rather than aborting the batch.
                    int localDate = toDateKey(time);
                    int minuteOfDay = toMinuteOfDay(time);

                    stmt.bindLong(1, time);
                    stmt.bindLong(2, deviceId);
                    stmt.bindLong(3, bpm);
                    stmt.bindLong(4, localDate);
                    stmt.bindLong(5, minuteOfDay);
                    stmt.execute();
                    stmt.clearBindings();

                    totalInserted++;
                    deviceInserted++;
                }

                long deviceTime = System.currentTimeMillis() - deviceStartTime;
                // Devices with skipped samples log at debug level and devices without any log at
                // info. The elapsed time covers only this device's loop.
                if (deviceInvalid > 0) {
                    AppLogger.debug("HeartRateRepository", String.format("Device %s (%d): %d inserted, %d invalid skipped in %dms",
                            deviceName, deviceId, deviceInserted, deviceInvalid, deviceTime));
                } else {
                    AppLogger.info("HeartRateRepository", String.format("Device %s (%d): %d inserted in %dms",
                            deviceName, deviceId, deviceInserted, deviceTime));
                }
            }

            // Marked successful only after every device's samples are written; the commit itself
            // happens in endTransaction in the finally block.
            db.setTransactionSuccessful();

            long totalTime = System.currentTimeMillis() - startTime;
            AppLogger.info("HeartRateRepository", String.format("Heart rate batch insert completed: %d total records, %d invalid, total time %dms",
                    totalInserted, totalInvalid, totalTime));

        } catch (Exception e) {
            AppLogger.error("HeartRateRepository", "Error in batch processing: " + e.getMessage(), e);
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        // The count includes rows that replaced existing ones and excludes skipped samples. It is
        // only returned on success, because failures rethrow.
        return totalInserted;
    }

    /**
     * Follows the same batch flow as insertHeartRateSamples, for hrv_samples: one transaction for
     * all devices, a Long timestamp at index 0 and an Integer value at index 2, and rollback of
     * the whole batch on any exception. No timing is measured here.
     */
    public synchronized int insertHrvSamples(HashMap<Long, List<Object[]>> samplesByDevice, HashMap<Long, String> deviceNames) {
        int totalInserted = 0;
        int totalInvalid = 0;

        SQLiteStatement stmt = null;
        db.beginTransaction();
        try {
            stmt = db.compileStatement(
                    "INSERT OR REPLACE INTO hrv_samples " +
                            "(TIMESTAMP, DEVICE_ID, HRV_VALUE, LOCAL_DATE, MINUTE_OF_DAY) " +
                            "VALUES (?, ?, ?, ?, ?)");

            for (Map.Entry<Long, List<Object[]>> entry : samplesByDevice.entrySet()) {
                Long deviceId = entry.getKey();
                String deviceName = deviceNames.getOrDefault(deviceId, "Device-" + deviceId);
                List<Object[]> samples = entry.getValue();

                int deviceInserted = 0;
                int deviceInvalid = 0;

                for (Object[] sample : samples) {
                    long time = (long) sample[0];
                    int hrv = (int) sample[2];

                    // Both bounds are inclusive: 0 and 200 are kept, while -1 and 201 are skipped
                    // as invalid.
                    if (hrv < 0 || hrv > 200) {
                        totalInvalid++;
                        deviceInvalid++;
                        continue;
                    }

                    // Millisecond timestamps are converted to seconds
                    if (time > 10000000000L) time = time / 1000;

                    // Builds the same year*10000 + month*100 + day key as toDateKey, converting
                    // the instant once per part, but without toDateKey's fallback. A negative time
                    // outside Instant's range throws here and rolls back the batch instead of
                    // being stored under today's date.
                    int localDate = Instant.ofEpochSecond(time)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate()
                            .getYear() * 10000 +
                            Instant.ofEpochSecond(time)
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDate()
                                    .getMonthValue() * 100 +
                            Instant.ofEpochSecond(time)
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDate()
                                    .getDayOfMonth();

                    // Hour*60 + minute in the same zone, so 23:59 gives 1439; like the date key
                    // above, it has no fallback on error.
                    int minuteOfDay = Instant.ofEpochSecond(time)
                            .atZone(ZoneId.systemDefault())
                            .toLocalTime()
                            .getHour() * 60 +
                            Instant.ofEpochSecond(time)
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalTime()
                                    .getMinute();

                    stmt.bindLong(1, time);
                    stmt.bindLong(2, deviceId);
                    stmt.bindLong(3, hrv);
                    stmt.bindLong(4, localDate);
                    stmt.bindLong(5, minuteOfDay);
                    stmt.execute();
                    stmt.clearBindings();

                    totalInserted++;
                    deviceInserted++;
                }

                if (deviceInvalid > 0) {
                    AppLogger.debug("HrvRepository", String.format("Device %s (%d): %d HRV inserted, %d invalid skipped",
                            deviceName, deviceId, deviceInserted, deviceInvalid));
                } else {
                    AppLogger.info("HrvRepository", String.format("Device %s (%d): %d HRV inserted",
                            deviceName, deviceId, deviceInserted));
                }
            }

            db.setTransactionSuccessful();
            AppLogger.info("HrvRepository", String.format("HRV import completed: %d total records inserted, %d invalid skipped",
                    totalInserted, totalInvalid));

        } catch (Exception e) {
            AppLogger.error("HrvRepository", "Error in HRV batch processing", e);
            throw e;
        } finally {
            // The close is wrapped in its own try, so a close failure is logged and cannot skip
            // endTransaction or replace the exception rethrown from the catch.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    AppLogger.error("HrvRepository", "Error closing statement", e);
                }
            }
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        return totalInserted;
    }

    /**
     * Sets every checkpoint of one calculation type back to 0 across all devices, including -1.
     * Missing rows are not created, and errors are only logged.
     */
    public void resetTimestampsForType(String calculationType) {
        try {
            db.execSQL("UPDATE calculation_tracker SET last_processed_timestamp = 0 WHERE calculation_type = ?",
                    new Object[]{calculationType});
            AppLogger.debug("TimestampRepository", "Reset all timestamps for type=" + calculationType);
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error resetting timestamps", e);
        }
    }

    /**
     * Unlike resetTimestampsForType, this goes through an upsert, so it also creates a 0
     * checkpoint when the device had no row.
     */
    public void resetTimestamp(String calculationType, int deviceId) {
        saveTimestamp(deviceId, 0, calculationType);
    }

    /**
     * Writes a checkpoint with INSERT OR REPLACE. Whether an earlier row for the same device and
     * type is replaced depends on the unique constraint declared for calculation_tracker. Failures
     * are logged, not thrown, so the caller cannot tell whether the checkpoint moved.
     */
    public void saveTimestamp(int deviceId, long timestamp, String calculationType) {
        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(
                    "INSERT OR REPLACE INTO calculation_tracker " +
                            "(device_id, calculation_type, last_processed_timestamp) " +
                            "VALUES (?, ?, ?)");
            stmt.bindLong(1, deviceId);
            stmt.bindString(2, calculationType);
            stmt.bindLong(3, timestamp);
            stmt.execute();
            AppLogger.debug("TimestampRepository", "Updated timestamp for device=" + deviceId +
                    ", type=" + calculationType + " to " + timestamp);
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error updating timestamp", e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Creates or updates the daily_training_metrics row for one device, method and local date.
     * With no row yet, every metric column is written from the arguments, and nulls become SQL
     * NULL. With an existing row, several separate update statements run without a transaction.
     * TRIMP_SCORE and the daily SCORE_* and TIME_* columns are left untouched, and most rolling
     * groups are cleared and then rewritten only when the group gets a non-null argument. date
     * must be non-null.
     */
    public void saveTrainingMetrics(int deviceId, int methodId, LocalDate date,
                                           Double trimpScore, Double scoreLow, Double scoreModerate, Double scoreHigh,
                                           Double timeLowSeconds, Double timeModerateSeconds, Double timeHighSeconds,
                                           Double zoneLowPercent, Double zoneModeratePercent, Double zoneHighPercent,
                                           Double rollingZoneLowPercent, Double rollingZoneModeratePercent, Double rollingZoneHighPercent,
                                           Double rollingScoreLowPai, Double rollingScoreModeratePai, Double rollingScoreHighPai,
                                           Double rollingScoreLowEwma, Double rollingScoreModerateEwma, Double rollingScoreHighEwma,
                                           Double rollingTimeLowSeconds, Double rollingTimeModerateSeconds, Double rollingTimeHighSeconds,
                                           Double polarizedScore, Double rollingPolarizedScore,
                                           Double rollingZoneAchievementLow, Double rollingZoneAchievementModerate,
                                           Double rollingZoneAchievementHigh,
                                           Double dailyZoneAchievementLow, Double dailyZoneAchievementModerate,
                                           Double dailyZoneAchievementHigh,
                                           Double trimpEwma7d, Double trimpEwma30d, Double trimpAcwr) {
        int dateKey = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();

        // A failed existence check leaves rowExists false, so the method falls through to
        // insertOrThrow, whose errors are only logged.
        boolean rowExists = false;
        String rowExistsQuery = "SELECT 1 FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?";
        try (Cursor cursor = db.rawQuery(rowExistsQuery, new String[]{String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(dateKey)})) {
            rowExists = cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            AppLogger.error("TrimpRepository", "Error checking row existence", e);
        }

        // This first update clears the rolling zone percents, both achievement groups and the PAI
        // scores, which the conditional updates below refill. A group whose three arguments are
        // all null therefore ends up NULL, so the later statements must stay after this one. The
        // three zone percents follow zoneLowPercent alone: when it is non-null, moderate and high
        // are written as given, even if null.
        if (rowExists) {
            int dateKeyUpdate = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
            ContentValues values = new ContentValues();

            if (zoneLowPercent != null) {
                values.put("ZONE_LOW_PERCENT", zoneLowPercent);
                values.put("ZONE_MODERATE_PERCENT", zoneModeratePercent);
                values.put("ZONE_HIGH_PERCENT", zoneHighPercent);
            } else {
                values.putNull("ZONE_LOW_PERCENT");
                values.putNull("ZONE_MODERATE_PERCENT");
                values.putNull("ZONE_HIGH_PERCENT");
            }

            values.putNull("ROLLING_ZONE_LOW_PERCENT");
            values.putNull("ROLLING_ZONE_MODERATE_PERCENT");
            values.putNull("ROLLING_ZONE_HIGH_PERCENT");
            values.putNull("ROLLING_ZONE_ACHIEVEMENT_LOW");
            values.putNull("ROLLING_ZONE_ACHIEVEMENT_MODERATE");
            values.putNull("ROLLING_ZONE_ACHIEVEMENT_HIGH");
            values.putNull("DAILY_ZONE_ACHIEVEMENT_LOW");
            values.putNull("DAILY_ZONE_ACHIEVEMENT_MODERATE");
            values.putNull("DAILY_ZONE_ACHIEVEMENT_HIGH");
            values.putNull("ROLLING_SCORE_LOW_PAI");
            values.putNull("ROLLING_SCORE_MODERATE_PAI");
            values.putNull("ROLLING_SCORE_HIGH_PAI");

            // Like the rolling-time group below, this group follows its low argument alone: when
            // rollingScoreLowEwma is null, all three columns are cleared even if the other two are
            // set.
            if (rollingScoreLowEwma != null) {
                values.put("ROLLING_SCORE_LOW_EWMA", rollingScoreLowEwma);
                values.put("ROLLING_SCORE_MODERATE_EWMA", rollingScoreModerateEwma);
                values.put("ROLLING_SCORE_HIGH_EWMA", rollingScoreHighEwma);
            } else {
                values.putNull("ROLLING_SCORE_LOW_EWMA");
                values.putNull("ROLLING_SCORE_MODERATE_EWMA");
                values.putNull("ROLLING_SCORE_HIGH_EWMA");
            }

            if (rollingTimeLowSeconds != null) {
                values.put("ROLLING_TIME_LOW_SECONDS", rollingTimeLowSeconds);
                values.put("ROLLING_TIME_MODERATE_SECONDS", rollingTimeModerateSeconds);
                values.put("ROLLING_TIME_HIGH_SECONDS", rollingTimeHighSeconds);
            } else {
                values.putNull("ROLLING_TIME_LOW_SECONDS");
                values.putNull("ROLLING_TIME_MODERATE_SECONDS");
                values.putNull("ROLLING_TIME_HIGH_SECONDS");
            }

            if (polarizedScore != null) {
                values.put("POLARIZED_SCORE", polarizedScore);
            } else {
                values.putNull("POLARIZED_SCORE");
            }
            if (rollingPolarizedScore != null) {
                values.put("ROLLING_POLARIZED_SCORE", rollingPolarizedScore);
            } else {
                values.putNull("ROLLING_POLARIZED_SCORE");
            }

            // No argument feeds these three columns; they are always set to NULL, on update as on
            // insert.
            values.putNull("ROLLING_SCORE_LOW");
            values.putNull("ROLLING_SCORE_MODERATE");
            values.putNull("ROLLING_SCORE_HIGH");

            // Epoch seconds, the same unit as the sample timestamps.
            values.put("LAST_UPDATED", System.currentTimeMillis() / 1000);

            // Zero rows updated, for example when the row vanished after the existence check, only
            // produces a warning. The updates below still run and match nothing.
            int rowsUpdated = db.update("daily_training_metrics", values,
                    "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?",
                    new String[]{String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(dateKeyUpdate)});
            if (rowsUpdated < 1) {
                AppLogger.warn("TrimpRepository", String.format("No record found to update for %s method %d", date, methodId));
            }
            // TRIMP_EWMA UPDATE
            {
                int dateKeyEwma = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                // Unlike the groups above, a null EWMA or ACWR argument leaves the stored column
                // unchanged here instead of clearing it.
                ContentValues ewmaValues = new ContentValues();
                if (trimpEwma7d != null)  ewmaValues.put("TRIMP_EWMA_7D",  trimpEwma7d);
                if (trimpEwma30d != null) ewmaValues.put("TRIMP_EWMA_30D", trimpEwma30d);
                if (trimpAcwr != null)    ewmaValues.put("TRIMP_ACWR",     trimpAcwr);
                ewmaValues.put("LAST_UPDATED", System.currentTimeMillis() / 1000);
                // LAST_UPDATED is always present, so a size above 1 means at least one of the
                // three values is set; otherwise no statement runs.
                if (ewmaValues.size() > 1) {
                    try {
                        db.update("daily_training_metrics", ewmaValues,
                                "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?",
                                new String[]{String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(dateKeyEwma)});
                    } catch (Exception e) {
                        AppLogger.error("TrimpRepository", "Error updating TRIMP EWMA values", e);
                    }
                }
            }

            // Runs only when at least one daily achievement is non-null, and stores null members
            // as NULL. This call has no try, unlike the EWMA update, so a database error
            // propagates out of the method after the earlier statements have already been applied.
            if (dailyZoneAchievementLow != null || dailyZoneAchievementModerate != null || dailyZoneAchievementHigh != null) {
                int dateKeyAchievement = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                ContentValues achievementValues = new ContentValues();
                if (dailyZoneAchievementLow != null) {
                    achievementValues.put("DAILY_ZONE_ACHIEVEMENT_LOW", dailyZoneAchievementLow);
                } else {
                    achievementValues.putNull("DAILY_ZONE_ACHIEVEMENT_LOW");
                }
                if (dailyZoneAchievementModerate != null) {
                    achievementValues.put("DAILY_ZONE_ACHIEVEMENT_MODERATE", dailyZoneAchievementModerate);
                } else {
                    achievementValues.putNull("DAILY_ZONE_ACHIEVEMENT_MODERATE");
                }
                if (dailyZoneAchievementHigh != null) {
                    achievementValues.put("DAILY_ZONE_ACHIEVEMENT_HIGH", dailyZoneAchievementHigh);
                } else {
                    achievementValues.putNull("DAILY_ZONE_ACHIEVEMENT_HIGH");
                }
                db.update("daily_training_metrics", achievementValues,
                        "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?",
                        new String[]{String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(dateKeyAchievement)});
            }

            // Refills the rolling achievements cleared by the first update, using the same
            // any-non-null rule and the same uncaught error behaviour.
            if (rollingZoneAchievementLow != null || rollingZoneAchievementModerate != null || rollingZoneAchievementHigh != null) {
                int dateKeyAchievement = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                ContentValues rollingAchievementValues = new ContentValues();
                if (rollingZoneAchievementLow != null) {
                    rollingAchievementValues.put("ROLLING_ZONE_ACHIEVEMENT_LOW", rollingZoneAchievementLow);
                } else {
                    rollingAchievementValues.putNull("ROLLING_ZONE_ACHIEVEMENT_LOW");
                }
                if (rollingZoneAchievementModerate != null) {
                    rollingAchievementValues.put("ROLLING_ZONE_ACHIEVEMENT_MODERATE", rollingZoneAchievementModerate);
                } else {
                    rollingAchievementValues.putNull("ROLLING_ZONE_ACHIEVEMENT_MODERATE");
                }
                if (rollingZoneAchievementHigh != null) {
                    rollingAchievementValues.put("ROLLING_ZONE_ACHIEVEMENT_HIGH", rollingZoneAchievementHigh);
                } else {
                    rollingAchievementValues.putNull("ROLLING_ZONE_ACHIEVEMENT_HIGH");
                }
                db.update("daily_training_metrics", rollingAchievementValues,
                        "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?",
                        new String[]{String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(dateKeyAchievement)});
            }

            // Refills the rolling zone percents cleared by the first update; when all three
            // arguments are null the columns stay NULL.
            if (rollingZoneLowPercent != null || rollingZoneModeratePercent != null || rollingZoneHighPercent != null) {
                int dateKeyRollingPercents = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                ContentValues rollingPercentValues = new ContentValues();
                if (rollingZoneLowPercent != null) {
                    rollingPercentValues.put("ROLLING_ZONE_LOW_PERCENT", rollingZoneLowPercent);
                } else {
                    rollingPercentValues.putNull("ROLLING_ZONE_LOW_PERCENT");
                }
                if (rollingZoneModeratePercent != null) {
                    rollingPercentValues.put("ROLLING_ZONE_MODERATE_PERCENT", rollingZoneModeratePercent);
                } else {
                    rollingPercentValues.putNull("ROLLING_ZONE_MODERATE_PERCENT");
                }
                if (rollingZoneHighPercent != null) {
                    rollingPercentValues.put("ROLLING_ZONE_HIGH_PERCENT", rollingZoneHighPercent);
                } else {
                    rollingPercentValues.putNull("ROLLING_ZONE_HIGH_PERCENT");
                }
                db.update("daily_training_metrics", rollingPercentValues,
                        "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?",
                        new String[]{String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(dateKeyRollingPercents)});
            }

            // Refills the PAI rolling scores the same way; this is the last statement of the
            // update path.
            if (rollingScoreLowPai != null || rollingScoreModeratePai != null || rollingScoreHighPai != null) {
                int dateKeyRollingPai = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                ContentValues rollingPaiValues = new ContentValues();
                if (rollingScoreLowPai != null) {
                    rollingPaiValues.put("ROLLING_SCORE_LOW_PAI", rollingScoreLowPai);
                } else {
                    rollingPaiValues.putNull("ROLLING_SCORE_LOW_PAI");
                }
                if (rollingScoreModeratePai != null) {
                    rollingPaiValues.put("ROLLING_SCORE_MODERATE_PAI", rollingScoreModeratePai);
                } else {
                    rollingPaiValues.putNull("ROLLING_SCORE_MODERATE_PAI");
                }
                if (rollingScoreHighPai != null) {
                    rollingPaiValues.put("ROLLING_SCORE_HIGH_PAI", rollingScoreHighPai);
                } else {
                    rollingPaiValues.putNull("ROLLING_SCORE_HIGH_PAI");
                }
                db.update("daily_training_metrics", rollingPaiValues,
                        "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?",
                        new String[]{String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(dateKeyRollingPai)});
            }
        } else {
            // Insert path: the key columns plus every metric. Unlike the update path, TRIMP_SCORE
            // and the daily score and time columns are written here.
            ContentValues values = new ContentValues();
            values.put("LOCAL_DATE", dateKey);
            values.put("DEVICE_ID", deviceId);
            values.put("METHOD_ID", methodId);

            if (trimpScore != null) {
                values.put("TRIMP_SCORE", trimpScore);
            } else {
                values.putNull("TRIMP_SCORE");
            }

            if (scoreLow != null) {
                values.put("SCORE_LOW", scoreLow);
            } else {
                values.putNull("SCORE_LOW");
            }

            if (scoreModerate != null) {
                values.put("SCORE_MODERATE", scoreModerate);
            } else {
                values.putNull("SCORE_MODERATE");
            }

            if (scoreHigh != null) {
                values.put("SCORE_HIGH", scoreHigh);
            } else {
                values.putNull("SCORE_HIGH");
            }

            if (timeLowSeconds != null) {
                values.put("TIME_LOW_SECONDS", timeLowSeconds);
            } else {
                values.putNull("TIME_LOW_SECONDS");
            }

            if (timeModerateSeconds != null) {
                values.put("TIME_MODERATE_SECONDS", timeModerateSeconds);
            } else {
                values.putNull("TIME_MODERATE_SECONDS");
            }

            if (timeHighSeconds != null) {
                values.put("TIME_HIGH_SECONDS", timeHighSeconds);
            } else {
                values.putNull("TIME_HIGH_SECONDS");
            }

            // Each zone percent takes its own argument here, whereas the update path decides the
            // whole group by zoneLowPercent.
            if (zoneLowPercent != null) {
                values.put("ZONE_LOW_PERCENT", zoneLowPercent);
            } else {
                values.putNull("ZONE_LOW_PERCENT");
            }

            if (zoneModeratePercent != null) {
                values.put("ZONE_MODERATE_PERCENT", zoneModeratePercent);
            } else {
                values.putNull("ZONE_MODERATE_PERCENT");
            }

            if (zoneHighPercent != null) {
                values.put("ZONE_HIGH_PERCENT", zoneHighPercent);
            } else {
                values.putNull("ZONE_HIGH_PERCENT");
            }

            if (rollingZoneLowPercent != null) {
                values.put("ROLLING_ZONE_LOW_PERCENT", rollingZoneLowPercent);
            } else {
                values.putNull("ROLLING_ZONE_LOW_PERCENT");
            }

            if (rollingZoneModeratePercent != null) {
                values.put("ROLLING_ZONE_MODERATE_PERCENT", rollingZoneModeratePercent);
            } else {
                values.putNull("ROLLING_ZONE_MODERATE_PERCENT");
            }

            if (rollingZoneHighPercent != null) {
                values.put("ROLLING_ZONE_HIGH_PERCENT", rollingZoneHighPercent);
            } else {
                values.putNull("ROLLING_ZONE_HIGH_PERCENT");
            }

            if (rollingZoneAchievementLow != null) {
                values.put("ROLLING_ZONE_ACHIEVEMENT_LOW", rollingZoneAchievementLow);
            } else {
                values.putNull("ROLLING_ZONE_ACHIEVEMENT_LOW");
            }

            if (rollingZoneAchievementModerate != null) {
                values.put("ROLLING_ZONE_ACHIEVEMENT_MODERATE", rollingZoneAchievementModerate);
            } else {
                values.putNull("ROLLING_ZONE_ACHIEVEMENT_MODERATE");
            }

            if (rollingZoneAchievementHigh != null) {
                values.put("ROLLING_ZONE_ACHIEVEMENT_HIGH", rollingZoneAchievementHigh);
            } else {
                values.putNull("ROLLING_ZONE_ACHIEVEMENT_HIGH");
            }

            if (dailyZoneAchievementLow != null) {
                values.put("DAILY_ZONE_ACHIEVEMENT_LOW", dailyZoneAchievementLow);
            } else {
                values.putNull("DAILY_ZONE_ACHIEVEMENT_LOW");
            }

            if (dailyZoneAchievementModerate != null) {
                values.put("DAILY_ZONE_ACHIEVEMENT_MODERATE", dailyZoneAchievementModerate);
            } else {
                values.putNull("DAILY_ZONE_ACHIEVEMENT_MODERATE");
            }

            if (dailyZoneAchievementHigh != null) {
                values.put("DAILY_ZONE_ACHIEVEMENT_HIGH", dailyZoneAchievementHigh);
            } else {
                values.putNull("DAILY_ZONE_ACHIEVEMENT_HIGH");
            }

            if (rollingScoreLowPai != null) {
                values.put("ROLLING_SCORE_LOW_PAI", rollingScoreLowPai);
            } else {
                values.putNull("ROLLING_SCORE_LOW_PAI");
            }

            if (rollingScoreModeratePai != null) {
                values.put("ROLLING_SCORE_MODERATE_PAI", rollingScoreModeratePai);
            } else {
                values.putNull("ROLLING_SCORE_MODERATE_PAI");
            }

            if (rollingScoreHighPai != null) {
                values.put("ROLLING_SCORE_HIGH_PAI", rollingScoreHighPai);
            } else {
                values.putNull("ROLLING_SCORE_HIGH_PAI");
            }

            if (rollingScoreLowEwma != null) {
                values.put("ROLLING_SCORE_LOW_EWMA", rollingScoreLowEwma);
            } else {
                values.putNull("ROLLING_SCORE_LOW_EWMA");
            }

            if (rollingScoreModerateEwma != null) {
                values.put("ROLLING_SCORE_MODERATE_EWMA", rollingScoreModerateEwma);
            } else {
                values.putNull("ROLLING_SCORE_MODERATE_EWMA");
            }

            if (rollingScoreHighEwma != null) {
                values.put("ROLLING_SCORE_HIGH_EWMA", rollingScoreHighEwma);
            } else {
                values.putNull("ROLLING_SCORE_HIGH_EWMA");
            }

            if (rollingTimeLowSeconds != null) {
                values.put("ROLLING_TIME_LOW_SECONDS", rollingTimeLowSeconds);
            } else {
                values.putNull("ROLLING_TIME_LOW_SECONDS");
            }

            if (rollingTimeModerateSeconds != null) {
                values.put("ROLLING_TIME_MODERATE_SECONDS", rollingTimeModerateSeconds);
            } else {
                values.putNull("ROLLING_TIME_MODERATE_SECONDS");
            }

            if (rollingTimeHighSeconds != null) {
                values.put("ROLLING_TIME_HIGH_SECONDS", rollingTimeHighSeconds);
            } else {
                values.putNull("ROLLING_TIME_HIGH_SECONDS");
            }

            if (polarizedScore != null) {
                values.put("POLARIZED_SCORE", polarizedScore);
            } else {
                values.putNull("POLARIZED_SCORE");
            }
            if (rollingPolarizedScore != null) {
                values.put("ROLLING_POLARIZED_SCORE", rollingPolarizedScore);
            } else {
                values.putNull("ROLLING_POLARIZED_SCORE");
            }

            // TRIMP_EWMA mezők
            if (trimpEwma7d != null)  values.put("TRIMP_EWMA_7D",  trimpEwma7d);
            else values.putNull("TRIMP_EWMA_7D");
            // On insert a null 30-day EWMA or ACWR is stored as NULL, whereas the update path
            // leaves such columns unchanged.
            if (trimpEwma30d != null) values.put("TRIMP_EWMA_30D", trimpEwma30d);
            else values.putNull("TRIMP_EWMA_30D");
            if (trimpAcwr != null)    values.put("TRIMP_ACWR",     trimpAcwr);
            else values.putNull("TRIMP_ACWR");

            values.putNull("ROLLING_SCORE_LOW");
            values.putNull("ROLLING_SCORE_MODERATE");
            values.putNull("ROLLING_SCORE_HIGH");

            values.put("LAST_UPDATED", System.currentTimeMillis() / 1000);

            // insertOrThrow raises on a constraint conflict or any other error. The catch only
            // logs it, so the caller is not told that no row was written.
            try {
                db.insertOrThrow("daily_training_metrics", null, values);
            } catch (Exception e) {
                AppLogger.error("TrimpRepository", "Error inserting training metrics for " + date, e);
            }
        }
    }
}
