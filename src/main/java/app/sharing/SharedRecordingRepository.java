/*
 * Stores shared heart-rate recordings in SQLite, keyed by user UUID and device name, alongside
 * device status rows, day-file import times and member group names. CSV text enters through
 * importCsv, which replaces one calendar day, or importLive, which replaces only the time span
 * each day's snapshot covers. Both parse with HealthSharingHelper.parseCsvSamples, call
 * ensureDevice, then delete and re-insert through insertSamples inside one transaction. Status
 * payloads are encoded to JSON text by upsertDeviceStatus and decoded by getLastStatus, which
 * getTrackProfile and getProfileValues build on. Most database methods are synchronized on the
 * singleton. getInstance must run first, because it creates dbHelper and the in-memory key sets
 * that every instance method casts and dereferences.
 */
package app.sharing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.analysis.HeartRateSample;
import app.analysis.StyleFunctionSpec;
import app.csvimport.CollectionFactory;
import app.device.ChatDatabaseHelper;
import app.health.HealthSharingHelper;
import app.log.AppLogger;
import app.training2.TrainingUtils;

import app.time.DateUtils2;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import media.store.TrackStatus;

import org.json.JSONException;
import org.json.JSONObject;

import charts.ZoneFormatter;

/**
 * Persistent store for shared recordings: CSV day imports and live CSV
 * snapshots received from member devices.
 *
 * The four state fields are also used by the frame, graph, export and
 * snapshot helpers of this class, each of which stores its own objects in them.
 */
public final class SharedRecordingRepository {

    /**
     * Log tag for this class's AppLogger calls; getLastStatus logs under its own tag instead.
     */
    private static final String TAG = "SharedRecordingRepository";

    /**
     * Written only inside the synchronized getInstance, so callers should obtain the repository
     * through that method to get one whose fields are filled in.
     */
    public static SharedRecordingRepository instance;

    /** Database helper of the repository; other helpers keep their main container here. */
    public Object dbHelper;

    /** Counter of the repository; other helpers keep their second object here. */
    public Object activeFolderTransfers;

    /** Concurrent set of "userUuid|deviceName" keys checked by {@link #isMarked}. */
    public Object activeSenderDevices;

    /** Set of "userUuid|deviceName" keys added by {@link #markActive}. */
    public Object activeMarks;

    /**
     * The CSV parse result of HealthSharingHelper.parseCsvSamples under the names
     * app.task.BackgroundTask reads: data the samples (as dbHelper), mac the device display name,
     * startTimeIso and endTimeIso the device manufacturer and model.
     */
    public Object data;
    public Object mac;
    public Object startTimeIso;
    public Object endTimeIso;

    /**
     * Leaves every field null. Instance methods dereference dbHelper and the key sets, so an
     * instance made only by this constructor fails with a NullPointerException on its first
     * database or key-set call.
     */
    public SharedRecordingRepository() {
    }

    /**
     * Returns the process-wide singleton.  Uses the application context to
     * survive Activity recreation and back-stack changes.
     */
    public static synchronized SharedRecordingRepository getInstance(
            Context ctx) {
        // The check runs under the class lock, so the first caller's context builds the helper and
        // the contexts of later calls are ignored.
        if (instance == null) {
            SharedRecordingRepository repository = new SharedRecordingRepository();
            // activeMarks is a plain HashSet, so markActive locks on the set itself.
            // activeSenderDevices is a concurrent key set because isMarked and setSyncFailure use
            // it without any lock.
            repository.activeMarks = new HashSet<>();
            repository.activeFolderTransfers = new AtomicInteger(0);
            repository.activeSenderDevices = ConcurrentHashMap.newKeySet();
            Context applicationContext = ctx.getApplicationContext();
            repository.dbHelper = new ChatDatabaseHelper(applicationContext, "shared_recordings.db", null, 14, 2);
            // The instance is published only after all four fields are set, so a later caller
            // never receives a half-built repository.
            instance = repository;
        }
        return instance;
    }

    /** Writes the samples of a device, replacing rows with the same key. */
    public static void insertSamples(SQLiteDatabase db, String userUuid, String deviceName, List samples) {
        // One ContentValues object serves every row. It is cleared at the top of each pass so no
        // value from the previous sample carries over. The caller owns db and any transaction:
        // importCsv and importLive call this inside theirs. An empty list writes nothing, and an
        // element that is not a HeartRateSample throws ClassCastException.
        ContentValues values = new ContentValues();
        for (HeartRateSample sample : (List<HeartRateSample>) samples) {
            values.clear();
            values.put("user_uuid", userUuid);
            values.put("device_name", deviceName);
            long timestamp = sample.timestamp;
            double altitude = sample.altitude;
            values.put("timestamp", Long.valueOf(timestamp));
            values.put("heart_rate", Integer.valueOf(sample.heartRate));
            values.put("rmssd", Integer.valueOf(sample.rmssd));
            values.put("latitude", Double.valueOf(sample.latitude));
            values.put("longitude", Double.valueOf(sample.longitude));
            // NaN altitude is stored as 0.0, so getSamplesBetween returns 0.0 for such samples
            // rather than NaN.
            if (Double.isNaN(altitude)) {
                altitude = 0.0;
            }
            values.put("altitude", Double.valueOf(altitude));
            values.put("altitude_source", Integer.valueOf(sample.altitudeSource));
            values.put("speed_kmh", Float.valueOf(sample.speed));
            values.put("distance_km", Float.valueOf(sample.distanceKm));
            // A row that clashes with an existing one replaces it. Which columns count as a clash
            // is decided by the table's constraints.
            db.insertWithOnConflict("shared_samples", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Marks a device as active. Marks are kept in memory only.
     */
    public void markActive(String userUuid, String deviceName) {
        // A null user or device is ignored silently. The key joins both parts with a bar, so "u1"
        // and "watch" give "u1|watch". A bar inside either part can make two different pairs
        // produce the same key.
        if (userUuid != null && deviceName != null) {
            String key = userUuid + "|" + deviceName;
            // The method itself is not synchronized and HashSet is not thread-safe, so every add
            // takes the set's own monitor.
            synchronized ((HashSet) activeMarks) {
                ((HashSet) activeMarks).add(key);
            }
        }
    }

    /**
     * Replaces on conflict. getMemberGroups returns one group per user UUID, so if several rows
     * exist for a user, only the last one read is returned.
     */
    public synchronized void insertMemberGroup(String userUuid, String groupName) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("user_uuid", userUuid);
        values.put("group_name", groupName);
        ((ChatDatabaseHelper) dbHelper).getWritableDatabase().insertWithOnConflict(
                "shared_member_groups", null, values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Records the file mtime of a day file at the time it was imported.
     */
    public synchronized void setLastImportedMtime(String userUuid, String deviceName,
                                                  String isoDate, long mtimeMs) {
        // getLastImportedMtime reads this value back and uses 0 to mean the day was never
        // imported, so a file whose mtime is exactly 0 looks unimported.
        SQLiteDatabase db = ((ChatDatabaseHelper) dbHelper).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_uuid", userUuid);
        values.put("device_name", deviceName);
        values.put("iso_date", isoDate);
        values.put("last_imported_mtime_ms", Long.valueOf(mtimeMs));
        db.insertWithOnConflict("shared_day_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Records the file time of an imported day file; see setLastImportedMtime. */
    public void insertDayFile(String userUuid, String deviceName, String isoDate, long mtimeMs) {
        // Takes the repository lock through the synchronized callee.
        setLastImportedMtime(userUuid, deviceName, isoDate, mtimeMs);
    }

    /** Stores the latest status blob and location of a member device. */
    public synchronized void upsertDeviceStatus(String userUuid, String deviceHash,
                                                String deviceName, TrackStatus status, long statusMtimeMs) {
        // A null user, device or status is a no-op. A null deviceHash is allowed and stored as an
        // empty string.
        if (userUuid == null || deviceName == null || status == null) return;
        // The status's trackId becomes the stored user name, falling back to "Unknown".
        // ensureDevice must run before the update at the end, because update changes nothing when
        // no row matches.
        String userName = status.trackId != null && !status.trackId.isEmpty()
                ? status.trackId : "Unknown";
        ensureDevice(userUuid, deviceName, userName);
        // An absent or empty kind is stored as "location". getTrackProfile only builds a profile
        // when kind is "track".
        String kind = status.kind != null && !status.kind.isEmpty() ? status.kind : "location";
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("user_name", userName);
        values.put("device_hash", deviceHash != null ? deviceHash : "");
        values.put("kind", kind);
        String json;
        try {
            // The encoded bytes are stored as UTF-8 text, and getLastStatus turns them back into
            // bytes the same way. If encoding fails, an unchecked exception is thrown after
            // ensureDevice has already created or renamed the row.
            json = new String(TrainingUtils.encodeChannelPayload(status), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("Failed to encode status", e);
        }
        values.put("last_status_json", json);
        values.put("last_status_mtime_ms", statusMtimeMs);
        // Coordinates are stored only if neither is NaN and they are not both exactly zero. For
        // example, (0.0, 12.5) is kept, while (0.0, 0.0) clears the stored location. Cleared rows
        // drop out of getLatestDeviceLocations, which selects non-null last_lat and last_lon.
        if (!Double.isNaN(status.latitude) && !Double.isNaN(status.longitude)
                && (status.latitude != 0.0 || status.longitude != 0.0)) {
            values.put("last_lat", status.latitude);
            values.put("last_lon", status.longitude);
            // The status start time is recorded as the location time. The else branch leaves any
            // earlier last_location_time in place.
            values.put("last_location_time", status.startTime);
        } else {
            values.putNull("last_lat");
            values.putNull("last_lon");
        }
        // getRecordingStartTime returns this column, which is filled from the status's duration
        // field.
        values.put("recording_start_time_epoch", status.duration);
        ((ChatDatabaseHelper) dbHelper).getWritableDatabase().update("shared_devices", values,
                "user_uuid=? AND device_name=?",
                new String[]{userUuid, deviceName});
    }

    /**
     * Deletes every stored row of users that are not in the given set.
     */
    public synchronized void deleteDevicesNotIn(java.util.HashSet<String> keepDpks) {
        // keepDpks holds user UUIDs. An empty set removes every user that has a device row. Users
        // that have samples but no device row are not candidates, because the list comes only from
        // shared_devices.
        android.database.sqlite.SQLiteDatabase db = ((ChatDatabaseHelper) dbHelper).getWritableDatabase();
        // All deletes for all users commit together or roll back together.
        db.beginTransaction();
        try {
            // IDs are collected and the cursor is closed before any delete, so no row is deleted
            // while a query over the same table is still open.
            ArrayList<String> toDelete = new ArrayList<>();
            Cursor c = db.rawQuery(
                    "SELECT DISTINCT user_uuid FROM shared_devices", null);
            try {
                while (c.moveToNext()) {
                    toDelete.add(c.getString(0));
                }
            } finally {
                c.close();
            }
            for (String id : toDelete) {
                if (!keepDpks.contains(id)) {
                    db.delete("shared_devices", "user_uuid=?",
                            new String[]{id});
                    db.delete("shared_samples", "user_uuid=?",
                            new String[]{id});
                    db.delete("shared_day_files", "user_uuid=?",
                            new String[]{id});
                    db.delete("shared_member_groups", "user_uuid=?",
                            new String[]{id});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the ISO dates of all days that have samples for the device, in ascending order.
     */
    public synchronized ArrayList<String> getSampleDays(String userUuid, String deviceName) {
        ArrayList<String> days = new ArrayList<>();
        SQLiteDatabase db = ((ChatDatabaseHelper) dbHelper).getReadableDatabase();
        // Runs one query per day that has data, not one per sample. Example: samples at 10:00 and
        // 11:00 on day D and at 09:00 on day D+2. The first query returns D at 10:00 and fromMs
        // jumps to the start of D+1. The next query returns D+2, fromMs moves to the start of D+3,
        // and the third query finds nothing. The result is [D, D+2].
        long fromMs = Long.MIN_VALUE;
        while (true) {
            Cursor c = db.rawQuery("SELECT timestamp FROM shared_samples WHERE user_uuid = ? AND device_name = ? AND timestamp >= ? ORDER BY timestamp ASC LIMIT 1",
                    new String[]{userUuid, deviceName, String.valueOf(fromMs)});
            long timestamp;
            try {
                if (!c.moveToFirst()) {
                    // The break leaves the loop only after the finally block closes the cursor.
                    break;
                }
                timestamp = c.getLong(0);
            } finally {
                c.close();
            }
            // Day boundaries are those that DateUtils2 computes, both here and in the next
            // start-of-day step.
            LocalDate day = DateUtils2.toLocalDate(timestamp);
            days.add(day.toString());
            // Continue from the start of the following day
            fromMs = DateUtils2.startOfDayMillis(day.plusDays(1L));
        }
        return days;
    }

    /**
     * Returns the group name of each member, keyed by user UUID.
     */
    public synchronized HashMap<String, String> getMemberGroups() {
        // Users without a group row are absent from the map, and a later row for the same user
        // overwrites an earlier one.
        HashMap<String, String> groups = new HashMap<>();
        Cursor c = ((ChatDatabaseHelper) dbHelper).getReadableDatabase().rawQuery(
                "SELECT user_uuid, group_name FROM shared_member_groups",
                null);
        try {
            while (c.moveToNext()) {
                groups.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return groups;
    }

    /**
     * Returns the file mtime recorded when the given day was last imported,
     * or 0 if it never was.
     */
    public synchronized long getLastImportedMtime(String userUuid, String deviceName,
                                                  String isoDate) {
        Cursor c = ((ChatDatabaseHelper) dbHelper).getReadableDatabase().query("shared_day_files",
                new String[]{"last_imported_mtime_ms"},
                "user_uuid=? AND device_name=? AND iso_date=?",
                new String[]{userUuid, deviceName, isoDate},
                null, null, null);
        try {
            // Returns 0 when no row exists for the user, device and date.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the last known location of every device that has one, newest first.
     */
    public synchronized java.util.ArrayList<DeviceLocation> getLatestDeviceLocations() {
        // Rows whose coordinates were cleared by upsertDeviceStatus are excluded by the query.
        // Each record carries the user UUID, device name and coordinates. In SQLite's descending
        // order, rows with a NULL location time come last.
        java.util.ArrayList<DeviceLocation> locations = new java.util.ArrayList<>();
        Cursor c = ((ChatDatabaseHelper) dbHelper).getReadableDatabase().rawQuery(
                "SELECT user_uuid, user_name, device_name, last_lat, last_lon, last_location_time "
                        + "FROM shared_devices WHERE last_lat IS NOT NULL AND last_lon IS NOT NULL "
                        + "ORDER BY last_location_time DESC",
                null);
        try {
            while (c.moveToNext()) {
                DeviceLocation record = new DeviceLocation();
                record.userUuid = c.getString(0);
                c.getString(1);
                record.deviceName = c.getString(2);
                record.set(record.userUuid, record.deviceName);
                record.latitude = c.getDouble(3);
                record.longitude = c.getDouble(4);
                c.getLong(5);
                locations.add(record);
            }
        } finally {
            c.close();
        }
        AppLogger.verbose(TAG, "getLatestDeviceLocations: found " + locations.size() + " device locations");
        return locations;
    }

    /**
     * Returns the location of the most recent sample with non-zero coordinates,
     * or null if there is none.
     */
    public synchronized DeviceLocation getLatestSampleLocation(String userUuid, String deviceName) {
        // A null user or device returns null without touching the database.
        if (userUuid == null || deviceName == null) return null;
        android.database.sqlite.SQLiteDatabase db = ((ChatDatabaseHelper) dbHelper).getReadableDatabase();
        try {
            // Both coordinates must be non-zero here, which is stricter than upsertDeviceStatus: a
            // sample at (0.0, 12.5) is skipped by this query.
            Cursor c = db.rawQuery(
                    "SELECT latitude, longitude, timestamp FROM shared_samples "
                            + "WHERE user_uuid = ? AND device_name = ? AND latitude != 0 AND longitude != 0 "
                            + "ORDER BY timestamp DESC LIMIT 1",
                    new String[]{userUuid, deviceName});
            try {
                if (c.moveToFirst()) {
                    DeviceLocation record = new DeviceLocation();
                    record.userUuid = userUuid;
                    record.deviceName = deviceName;
                    record.set(userUuid, deviceName);
                    record.latitude = c.getDouble(0);
                    record.longitude = c.getDouble(1);
                    c.getLong(2);
                    return record;
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            // Any failure, including a database error, is logged and reported as null, the same
            // result as finding no matching sample.
            AppLogger.warn(TAG, "getLatestSampleLocation failed for " + userUuid + "/" + deviceName, e);
        }
        return null;
    }

    /**
     * Creates the device row if it is missing and refreshes its user name.
     */
    public synchronized void ensureDevice(String userUuid, String deviceName,
                                          String userName) {
        // Called from upsertDeviceStatus, importCsv and importLive while they already hold the
        // repository lock. The synchronized re-entry does not block.
        android.database.sqlite.SQLiteDatabase db = ((ChatDatabaseHelper) dbHelper).getWritableDatabase();
        Cursor c = db.query("shared_devices", new String[]{"local_id"},
                "user_uuid=? AND device_name=?",
                new String[]{userUuid, deviceName}, null, null, null);
        // An existing row is kept as it is. A missing row is inserted with the given user name.
        if (c.moveToFirst()) {
            c.getLong(0);
        } else {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("user_uuid", userUuid);
            values.put("device_name", deviceName);
            values.put("user_name", userName);
            db.insert("shared_devices", null, values);
        }
        c.close();
        // Runs for both branches, so a new row gets its name written a second time and an existing
        // row gets its name refreshed to the latest value.
        android.content.ContentValues update = new android.content.ContentValues();
        update.put("user_name", userName);
        db.update("shared_devices", update, "user_uuid=? AND device_name=?",
                new String[]{userUuid, deviceName});
    }

    /**
     * Returns the value upsertDeviceStatus stored from the status's duration field, or 0 when no
     * device row exists.
     */
    public synchronized long getRecordingStartTime(String userUuid, String deviceName) {
        Cursor c = ((ChatDatabaseHelper) dbHelper).getReadableDatabase().query("shared_devices",
                new String[]{"recording_start_time_epoch"},
                "user_uuid=? AND device_name=?",
                new String[]{userUuid, deviceName},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    /**
     * Builds the training profile carried by a "track" status. Returns null if
     * there is no status or it is of another kind.
     */
    public synchronized StyleFunctionSpec getTrackProfile(
            String userUuid, String deviceName) throws InvalidProfileException {
        // Depends on getLastStatus, which returns null for a missing row, an empty payload or a
        // payload that fails to decode. All of these lead to a null profile rather than an
        // exception.
        TrackStatus status = getLastStatus(userUuid, deviceName);
        if (status == null) return null;
        if (!"track".equals(status.kind)) return null;
        org.json.JSONObject hrProfile = status.trimpProfile;
        org.json.JSONObject tiProfile = status.polarizedTargets;
        org.json.JSONObject ascentProfile = status.ascentConfig;
        org.json.JSONObject distanceProfile = status.distanceConfig;
        if (hrProfile == null)
            throw new InvalidProfileException("track status has no trimp_profile for "
                    + userUuid + "/" + deviceName);
        if (tiProfile == null)
            throw new InvalidProfileException("track status has no polarized_targets for "
                    + userUuid + "/" + deviceName);
        if (ascentProfile == null)
            throw new InvalidProfileException("track status has no ascent_config for "
                    + userUuid + "/" + deviceName);
        if (distanceProfile == null)
            throw new InvalidProfileException("track status has no distance_config for "
                    + userUuid + "/" + deviceName);
        try {
            StyleFunctionSpec profile = new StyleFunctionSpec();
            // getInt, getString, getDouble and getBoolean throw JSONException on a missing key or
            // a value that cannot be converted. That exception is turned into
            // InvalidProfileException below, so every key read with get here is required.
            profile.stopIndex = hrProfile.getInt("method");
            profile.name = hrProfile.getString("method_name");
            profile.count = hrProfile.getInt("resting_hr");
            profile.size = hrProfile.getInt("max_hr");
            profile.minValue = hrProfile.getDouble("lactate_threshold");
            profile.maxValue = hrProfile.getDouble("vt1");
            profile.baseValue = hrProfile.getDouble("vt2");
            profile.step = hrProfile.getDouble("banister_a");
            profile.threshold = hrProfile.getDouble("banister_b");
            profile.key = hrProfile.getString("pai_base_method");
            profile.exponent = hrProfile.getDouble("pai_calibration");
            profile.minimum = hrProfile.getInt("activity_threshold_bpm");
            // Optional values that are read but not kept in the profile.
            if (hrProfile.has("threshold_method_1")) {
                hrProfile.optString("threshold_method_1", null);
            }
            if (hrProfile.has("threshold_method_2")) {
                hrProfile.optString("threshold_method_2", null);
            }
            if (hrProfile.has("threshold_method_3")) {
                hrProfile.optString("threshold_method_3", null);
            }
            if (hrProfile.has("threshold_method_4")) {
                hrProfile.optString("threshold_method_4", null);
            }
            hrProfile.optDouble("pai_calibration_banister", -1.0);
            hrProfile.optDouble("pai_calibration_itrimp", -1.0);
            hrProfile.optDouble("pai_calibration_lttrimp", -1.0);
            hrProfile.optInt("fitness", -1);
            // The bias is on only when banister_a is strictly above 0.75: 0.8 sets it, while 0.75
            // does not.
            boolean biasHR_Max = profile.step > 0.75;
            // vt1 and vt2 are rounded to whole numbers first (141.6 becomes 142) and the lactate
            // threshold is passed as it is. The first two returned bounds become maximum and
            // fallback, which getProfileValues returns.
            int[] zones = app.zones.DateUtils2.zoneBounds(
                    (int) Math.round(profile.maxValue),
                    (int) Math.round(profile.baseValue),
                    profile.minValue,
                    biasHR_Max
            );
            profile.maximum = zones[0];
            profile.fallback = zones[1];
            // These values are not kept, but getDouble still throws when a key is missing, so a
            // polarized_targets object without low, moderate or high makes the whole profile
            // invalid.
            tiProfile.getDouble("low");
            tiProfile.getDouble("moderate");
            tiProfile.getDouble("high");
            profile.lowerBound = ascentProfile.getDouble(
                    "baro_threshold_m");
            profile.upperBound = ascentProfile.getDouble(
                    "gps_threshold_m");
            profile.enabled = ascentProfile.getBoolean(
                    "conservative");
            // step_m is narrowed from double to float.
            profile.scale = (float) distanceProfile.getDouble("step_m");
            profile.mode = distanceProfile.getInt("min_interval_sec");
            // The four lactate fields and lactate_model are optional.
            profile.type = ZoneFormatter.normalizeModel(
                    hrProfile.has("lactate_model")
                            ? hrProfile.optString("lactate_model", null) : null);
            // Each lactate value falls back to 0.0 when its key is missing or not numeric.
            profile.offsetX = hrProfile.optDouble("lactate_rest", 0.0);
            profile.offsetY = hrProfile.optDouble("lactate_vt1", 0.0);
            profile.pivotX = hrProfile.optDouble("lactate_vt2", 0.0);
            profile.pivotY = hrProfile.optDouble("lactate_max", 0.0);
            return profile;
        } catch (org.json.JSONException e) {
            throw new InvalidProfileException("track status profile is missing a key for "
                    + userUuid + "/" + deviceName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the activity threshold and the two zone bounds of the track
     * profile, or null if no valid profile is available.
     */
    public synchronized int[] getProfileValues(String userUuid, String deviceName) {
        // The result has three elements in this order: activity threshold, first zone bound,
        // second zone bound. No status, a non-track status and an invalid profile all give null.
        // Exceptions other than InvalidProfileException still propagate.
        try {
            StyleFunctionSpec profile = getTrackProfile(userUuid, deviceName);
            if (profile == null) return null;
            return new int[]{profile.minimum, profile.maximum, profile.fallback};
        } catch (InvalidProfileException ignored) {
            return null;
        }
    }

    /** Deletes the shared samples older than cutoffMs, the earliest group retention cutoff. */
    public synchronized int deleteSamplesBefore(long cutoffMs) {
        // Returns the number of rows deleted. The comparison is strict, so a sample stamped
        // exactly at cutoffMs is kept. shared_day_files rows are left in place, so
        // getLastImportedMtime still reports those days as imported.
        return ((ChatDatabaseHelper) dbHelper).getWritableDatabase().delete("shared_samples",
                "timestamp < ?", new String[]{String.valueOf(cutoffMs)});
    }

    /**
     * Stores the status a shared device published (MediaEntry from the group index): its owner,
     * device hash and display name, with the status time as its mtime.
     */
    public void setStatus(media.store.MediaEntry entry, String deviceName) {
        // entry.trackStatus must be non-null, because its startTime is read here before
        // upsertDeviceStatus performs its own null check. The entry id is stored as the device
        // hash.
        upsertDeviceStatus(entry.ownerId, entry.id, deviceName, entry.trackStatus, entry.trackStatus.startTime);
    }

    /**
     * Returns the stored samples of a device between two timestamps, oldest first.
     */
    public synchronized ArrayList<HeartRateSample> getSamplesBetween(
            String userUuid, String deviceName, long fromMs, long toMs) {
        // BETWEEN includes both ends, so samples stamped exactly at fromMs or toMs are returned.
        ArrayList<HeartRateSample> result = new ArrayList<>();
        android.database.sqlite.SQLiteDatabase db = ((ChatDatabaseHelper) dbHelper).getReadableDatabase();
        Cursor c = db.query("shared_samples", null,
                "user_uuid=? AND device_name=?"
                        + " AND timestamp BETWEEN ? AND ?",
                new String[]{userUuid, deviceName,
                        String.valueOf(fromMs), String.valueOf(toMs)},
                null, null, "timestamp ASC");
        try {
            while (c.moveToNext()) {
                // Columns are looked up by name for each row. A missing column throws
                // IllegalArgumentException instead of returning a default.
                long ts = c.getLong(c.getColumnIndexOrThrow("timestamp"));
                double lat = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                double lon = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                double alt = c.getDouble(c.getColumnIndexOrThrow("altitude"));
                int altSrc = c.getInt(
                        c.getColumnIndexOrThrow("altitude_source"));
                float spd = (float) c.getDouble(
                        c.getColumnIndexOrThrow("speed_kmh"));
                int hr = c.getInt(c.getColumnIndexOrThrow("heart_rate"));
                int rmssd = c.getInt(c.getColumnIndexOrThrow("rmssd"));
                float dist = (float) c.getDouble(
                        c.getColumnIndexOrThrow("distance_km"));
                // Only the stored columns are restored. The remaining constructor arguments are
                // passed as zero, and distance and altitude source are set after construction.
                HeartRateSample sample = new HeartRateSample(ts, lat, lon, alt, spd, hr, rmssd, 0, deviceName, 0L, 0L, 0L);
                sample.distanceKm = dist;
                sample.altitudeSource = altSrc;
                result.add(sample);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns all device metadata rows formatted for UI display.
     */
    public synchronized ArrayList<DeviceRecord> listDevices() {
        // No ORDER BY is given, so the rows come in whatever order SQLite returns them.
        ArrayList<DeviceRecord> devices = new ArrayList<>();
        Cursor c = ((ChatDatabaseHelper) dbHelper).getReadableDatabase().rawQuery("SELECT user_uuid, user_name, device_name, local_id, kind, last_status_mtime_ms FROM shared_devices", null);
        try {
            while (c.moveToNext()) {
                DeviceRecord d = new DeviceRecord();
                d.userUuid = c.getString(0);
                d.userName = c.getString(1);
                d.deviceName = c.getString(2);
                d.localId = c.getLong(3);
                d.kind = c.getString(4);
                c.getLong(5);
                devices.add(d);
            }
        } finally {
            c.close();
        }
        // Attach group labels only when members span multiple groups
        HashMap<String, String> groups = getMemberGroups();
        // Labels are attached only when more than one distinct group value exists. For example,
        // {u1: A, u2: A} leaves groupName untouched, while {u1: A, u2: B} labels every device. A
        // device whose user has no group row then gets null.
        if (new HashSet<>(groups.values()).size() > 1) {
            for (DeviceRecord d : devices) {
                d.groupName = groups.get(d.userUuid);
            }
        }
        return devices;
    }

    /**
     * Decodes the stored status payload of a member device, or returns null.
     */
    public synchronized TrackStatus getLastStatus(String userUuid, String deviceName) {
        Cursor c = ((ChatDatabaseHelper) dbHelper).getReadableDatabase().query(
                "shared_devices", new String[]{"last_status_json"},
                "user_uuid=? AND device_name=?",
                new String[]{userUuid, deviceName}, null, null, null);
        try {
            if (c.moveToFirst()) {
                String json = c.getString(0);
                // A null or empty payload returns null without attempting to decode it.
                if (json != null && !json.isEmpty()) {
                    try {
                        return TrainingUtils.decodeChannelPayload(
                                json.getBytes("UTF-8"));
                    } catch (Exception e) {
                        // Decode failures are logged and reported as null, so callers cannot tell
                        // a corrupt payload apart from a missing one.
                        AppLogger.warn("EncryptedChannelPayload", "RemoteStatus.parse failed: " + e.getMessage());
                    }
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    public synchronized long getLastStatusMtime(String userUuid, String deviceName) {
        Cursor c = ((ChatDatabaseHelper) dbHelper).getReadableDatabase().query("shared_devices",
                new String[]{"last_status_mtime_ms"},
                "user_uuid=? AND device_name=?",
                new String[]{userUuid, deviceName},
                null, null, null);
        try {
            // Returns 0 when no device row exists.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    /**
     * Returns {@code true} if the given device is currently marked as active.
     */
    public boolean isMarked(String userUuid, String deviceName) {
        // Needs no lock, because it reads the concurrent key set that setSyncFailure writes, using
        // the same "userUuid|deviceName" key format.
        if (userUuid == null || deviceName == null) return false;
        return ((ConcurrentHashMap.KeySetView) activeSenderDevices).contains(userUuid + "|" + deviceName);
    }

    /** Whether the last file sync of the device failed (isMarked; a failed track stays listed without samples). */
    public boolean hasSyncFailure(String userUuid, String deviceName) {
        // Returns the flag that setSyncFailure maintains.
        return isMarked(userUuid, deviceName);
    }

    /** Marks (failed) or clears the sync failure of a device; the key set is the one isMarked reads. */
    public void setSyncFailure(String userUuid, String deviceName, boolean failed) {
        // A null user or device is ignored. Adding a key that is already present, or removing one
        // that is absent, changes nothing.
        if (userUuid == null || deviceName == null) return;
        String key = userUuid + "|" + deviceName;
        if (failed) {
            ((ConcurrentHashMap.KeySetView) activeSenderDevices).add(key);
        } else {
            ((ConcurrentHashMap.KeySetView) activeSenderDevices).remove(key);
        }
    }

    /**
     * Imports a pre-fetched CSV string into the DB.
     * Replaces any existing samples for the given device+day.
     */
    public synchronized void importCsv(String userUuid, String userName,
                                       String csvContent, String deviceName, String isoDate) {
        // A null or empty device or date returns before any write. csvContent must be non-null,
        // because isEmpty is called on it.
        if (deviceName == null || deviceName.isEmpty()) return;
        if (isoDate == null || isoDate.isEmpty()) return;

        List samples = new ArrayList<>();
        // Empty CSV, or CSV that parses to no samples, leaves the list empty. The day is then
        // still deleted below and nothing is inserted, which clears that day's stored samples.
        if (!csvContent.isEmpty()) {
            ByteArrayInputStream stream = new ByteArrayInputStream(
                    csvContent.getBytes(StandardCharsets.UTF_8));
            try {
                SharedRecordingRepository sc = HealthSharingHelper.parseCsvSamples(stream);
                if (!((ArrayList) sc.dbHelper).isEmpty()) samples = (ArrayList) sc.dbHelper;
            } catch (Exception e) {
                AppLogger.warn(TAG, "importCsv: CSV parse failed for "
                        + userUuid + "/" + deviceName + " (" + e.getMessage() + ")");
                // On a parse failure the method returns before ensureDevice or any delete, so the
                // previously stored samples for the day remain.
                return;
            }
        }
        // ensureDevice runs outside the transaction, so its device row stays even if the day
        // replacement below rolls back.
        ensureDevice(userUuid, deviceName, userName);
        android.database.sqlite.SQLiteDatabase db = ((ChatDatabaseHelper) dbHelper).getWritableDatabase();
        db.beginTransaction();
        try {
            // The date must be in ISO yyyy-MM-dd form. A parse error here ends the transaction
            // without marking it successful, so the delete and inserts roll back, and the
            // exception reaches the caller.
            LocalDate localDate = LocalDate.parse(isoDate);
            // Only the named day's span is deleted, but insertSamples writes every parsed sample,
            // including any whose timestamps fall on other days.
            db.delete("shared_samples",
                    "user_uuid = ? AND device_name = ? AND timestamp BETWEEN ? AND ?",
                    new String[]{userUuid, deviceName,
                            String.valueOf(DateUtils2.startOfDayMillis(localDate)),
                            String.valueOf(DateUtils2.endOfDayMillis(localDate))});
            insertSamples(db, userUuid, deviceName, samples);
            db.setTransactionSuccessful();
            AppLogger.info(TAG, "importCsv: " + samples.size()
                    + " samples stored for " + userUuid + "/"
                    + deviceName + "/" + isoDate);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Imports a live CSV snapshot.
     * Each day's samples replace the stored samples within that day's time span.
     */
    public synchronized void importLive(String userUuid, String userName,
                                        String csvContent, String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) return;
        // Unlike importCsv, empty input, a parse failure or zero samples all return without
        // creating the device row or deleting anything.
        if (csvContent.isEmpty()) return;
        ArrayList<HeartRateSample> samples;
        try {
            samples = (ArrayList<HeartRateSample>) HealthSharingHelper.parseCsvSamples(
                    new ByteArrayInputStream(
                            csvContent.getBytes(StandardCharsets.UTF_8))).dbHelper;
        } catch (Exception e) {
            AppLogger.warn(TAG, "importLive: CSV parse failed for "
                    + userUuid + "/" + deviceName + " (" + e.getMessage() + ")");
            return;
        }
        if (samples.isEmpty()) return;
        ensureDevice(userUuid, deviceName, userName);
        // Group by day
        TreeMap byDay = new TreeMap<>();
        for (HeartRateSample s : samples) {
            ((List) byDay.computeIfAbsent(DateUtils2.toLocalDate(s.timestamp),
                    new CollectionFactory(10))).add(s);
        }
        android.database.sqlite.SQLiteDatabase db =
                ((ChatDatabaseHelper) this.dbHelper).getWritableDatabase();
        // All days are replaced in one transaction, so a failure on any day rolls back every day.
        db.beginTransaction();
        try {
            for (List<HeartRateSample> daySamples : (Collection<List<HeartRateSample>>) byDay.values()) {
                Iterator<HeartRateSample> iterator = daySamples.iterator();
                // Only the span from the earliest to the latest snapshot sample of each day is
                // replaced, not the whole day. For example, a snapshot covering 10:00 to 10:05
                // deletes stored rows in that window and keeps a stored 09:00 sample.
                long minTs = Long.MAX_VALUE, maxTs = Long.MIN_VALUE;
                while (iterator.hasNext()) {
                    HeartRateSample s = iterator.next();
                    minTs = Math.min(minTs, s.timestamp);
                    maxTs = Math.max(maxTs, s.timestamp);
                }
                db.delete("shared_samples",
                        "user_uuid = ? AND device_name = ? AND timestamp BETWEEN ? AND ?",
                        new String[]{userUuid, deviceName,
                                String.valueOf(minTs), String.valueOf(maxTs)});
                insertSamples(db, userUuid, deviceName, daySamples);
            }
            db.setTransactionSuccessful();
            // Logs the total sample count and the number of distinct days, counted after the
            // commit has been marked successful.
            AppLogger.info(TAG, "importLive: " + samples.size()
                    + " samples on " + byDay.size() + " day(s) for "
                    + userUuid + "/" + deviceName);
        } finally {
            db.endTransaction();
        }
    }

}
