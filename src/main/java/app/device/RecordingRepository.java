/*
 * Stores device and user rows in a permanent SQLite database and buffers heart-rate samples for
 * one recording session in a separate cache database in the app cache directory. getDatabase opens
 * the permanent helper lazily, so every device, user and range query goes through it.
 * startRecording creates a session UUID and a fresh cache table, then schedules a RepositoryTask
 * on a private HandlerThread. flushSamples moves the in-memory pendingSamples into the cache in
 * one transaction, getCacheSamplesSince reads them back for the current session, and resetCache
 * tears all of this down. A second constructor and createChildFrom/createChildRepository fill the
 * same fields with the objects passed to them instead of databases.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ad.c_2;
import app.camera.UiUpdateTask;
import app.concurrent.AppExecutors;
import java.util.concurrent.Executor;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.analysis.HeartRateSample;
import app.share.DeviceNameResolver;
import da.a_2;
import da.f_2;
import da.h;
import h9.l_2;
import k9.p_2;
import m4.w_2;
import ta.k_2;
import ta.u_2;
import va.j_2;

/**
 * Repository for recording metadata management
 */
public final class RecordingRepository {

    // ====================================================================
    // Fields and Constants
    // ====================================================================
    private static final String DATABASE_NAME = "recordings.db";
    /**
     * Resolved under the app cache directory; startRecording deletes and recreates this file, and
     * resetCache removes it with SQLiteDatabase.deleteDatabase.
     */
    private static final String CACHE_DATABASE_NAME = "recording_cache.db";
    /**
     * Tag passed to every AppLogger call in the class.
     */
    private static final String TAG = "RecordingRepository";

    // Executor for background database operations, obtained from AppExecutors
    public final Object executor;

    // Buffering logic
    public final Object pendingSamples;
    /**
     * Random UUID string set by startRecording and cleared by resetCache; flushSamples writes it
     * into each cache row and getCacheSamplesSince filters on it, so rows from another session are
     * not returned. The second constructor stores a u_2 here instead.
     */
    public Object sessionId;

    // Databases
    public final Object appContext;
    /**
     * Helper for the permanent database, created lazily by openPermanentDatabase; getDatabase
     * calls that first, so queries can rely on it being set.
     */
    public Object dbHelper;

    // Cache helper for batch insertions
    public Object cacheDbHelper;
    /**
     * The cache database file, set by startRecording and cleared by resetCache.
     */
    public Object cacheFile;

    /**
     * Handler on the "BatchFlusher" HandlerThread; resetCache cancels its pending task and quits
     * that thread through the handler's looper.
     */
    public Object flushHandler;
    /**
     * The RepositoryTask posted on flushHandler 5 seconds after startRecording; kept so resetCache
     * can cancel it with removeCallbacks.
     */
    public Object flushTask;

    // ====================================================================
    // Constructor and Initialization
    // ====================================================================

    public RecordingRepository(Context context) {
        // Shared background executor; whenCacheReady dispatches its work onto it.
        executor = AppExecutors.getInstance().executor;
        // Samples waiting to be written to the cache, guarded by their own monitor, which is
        // separate from the lock on this that guards cacheDbHelper.
        pendingSamples = new ArrayList<HeartRateSample>();
        sessionId = null;

        // Store application context
        appContext = context.getApplicationContext();

        // Initialize databases
        openPermanentDatabase();
    }

    /**
     * Forwards the parent's fields, cast to the parameter types createChildRepository expects, so
     * the child is built from the parent's dbHelper, cacheFile, executor and pendingSamples.
     */
    public static RecordingRepository createChildFrom(RecordingRepository parent, p_2 containingDeclaration, List typeParameterProtos) {
        return parent.createChildRepository(containingDeclaration, typeParameterProtos, (f_2) parent.dbHelper,
                (c_2) parent.cacheFile, (h) parent.executor, (a_2) parent.pendingSamples);
    }

    // ====================================================================
    // Public API - Database Access
    // ====================================================================

    /**
     * Get all devices for dropdowns/pickers
     */
    public ArrayList<DeviceInfo2> getAllDevices() {
        ArrayList<DeviceInfo2> devices = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        // Any exception, including a failed query, is logged and the list built so far is
        // returned, so callers get a possibly empty list rather than an error.
        try {
            // SQLite sorts NULL before other values in ascending order, so devices without a
            // canonical name come first, then ties are broken by advertising name.
            String sql = "SELECT device_id, advertising_name, manufacturer, model, last_ble_address, canonical_name " +
                    "FROM devices ORDER BY canonical_name, advertising_name";

            try (Cursor cursor = db.rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    // Column positions follow the SELECT list: index 4 is last_ble_address and
                    // index 5 is canonical_name, which is stored as alias.
                    DeviceInfo2 device = new DeviceInfo2();
                    device.deviceId = cursor.getLong(0);
                    device.name = cursor.getString(1);
                    device.manufacturer = cursor.getString(2);
                    device.model = cursor.getString(3);
                    device.bleAddress = cursor.getString(4);
                    device.alias = cursor.getString(5);
                    devices.add(device);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error getting devices", e);
        }

        AppLogger.verbose(TAG, "Loaded " + devices.size() + " devices");
        return devices;
    }

    /**
     * Read heart rate samples from cache database with GPS/speed data
     */
    public ArrayList<HeartRateSample> getCacheSamplesSince(long sinceTimestamp) {
        ArrayList<HeartRateSample> samples = new ArrayList<>();

        // There is no cache before startRecording or after resetCache, so an empty list is
        // returned instead of opening a database.
        if (cacheDbHelper == null) {
            return samples;
        }

        SQLiteDatabase db = ((ChatDatabaseHelper) cacheDbHelper).getReadableDatabase();

        // Query cache for all samples since timestamp FOR CURRENT SESSION
        Cursor cursor = db.query(
                "cache_samples",
                null,  // All columns
                "session_id = ? AND timestamp > ?",
                new String[]{(String) sessionId, String.valueOf(sinceTimestamp)},
                null, null,
                "timestamp ASC"  // Chronological order
        );

        if (cursor == null) {
            return samples;
        }

        try {
            while (cursor.moveToNext()) {
                // Columns are looked up by name with getColumnIndexOrThrow, so a missing column
                // throws IllegalArgumentException; the finally block still closes the cursor.
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                double altitude = cursor.getDouble(cursor.getColumnIndexOrThrow("altitude"));
                // speed_kmh is stored as REAL and narrowed to float here.
                float speed = (float) cursor.getDouble(cursor.getColumnIndexOrThrow("speed_kmh"));
                int heartRate = cursor.getInt(cursor.getColumnIndexOrThrow("heart_rate"));
                int rmssd = cursor.getInt(cursor.getColumnIndexOrThrow("rmssd"));
                int rrInterval = cursor.getInt(cursor.getColumnIndexOrThrow("rr_interval"));
                long deviceId = cursor.getLong(cursor.getColumnIndexOrThrow("device_id"));
                long userId = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
                long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));

                // Read cumulative distance from DB
                float cumulativeDistance = (float) cursor.getDouble(
                        cursor.getColumnIndexOrThrow("distance_km")
                );

                // Each row runs its own query on the permanent database to resolve the name, so N
                // cached rows cost N extra lookups.
                String deviceName = getDeviceName(deviceId);

                HeartRateSample sample = new HeartRateSample(
                        timestamp, latitude, longitude, altitude, speed,
                        heartRate, rmssd, rrInterval, deviceName, userId, deviceId, groupId
                );
                // Assigned after construction so the sample carries the cumulative distance that
                // was stored, whatever the constructor set.
                sample.distanceKm = cumulativeDistance;  // Use DB value

                // getColumnIndex returns -1 instead of throwing, so a table without
                // altitude_source leaves the sample's default value.
                int altitudeSourceCol = cursor.getColumnIndex("altitude_source");
                if (altitudeSourceCol != -1) {
                    sample.altitudeSource = cursor.getInt(altitudeSourceCol);
                }

                samples.add(sample);
            }
        } finally {
            cursor.close();
        }

        return samples;
    }

    /**
     * Get device name by ID
     */
    public String getDeviceName(long deviceId) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query(
                "devices",
                new String[]{"canonical_name", "advertising_name"},
                "device_id = ?",
                new String[]{String.valueOf(deviceId)},
                null, null, null
        );

        try {
            // Only the first matching row is used. The canonical name wins over the advertising
            // name, and an empty string counts as missing: canonical "" with advertising "HR-1"
            // yields "HR-1".
            if (cursor.moveToFirst()) {
                String canonical = cursor.getString(0);
                if (canonical != null && !canonical.isEmpty()) {
                    return canonical;
                }
                String advertising = cursor.getString(1);
                if (advertising != null && !advertising.isEmpty()) {
                    return advertising;
                }
            }
        } finally {
            cursor.close();
        }
        // Returned both when no row matches and when both names are null or empty.
        return "Unknown";
    }

    /**
     * Insert or update a device in the database.
     * Finds existing device by canonical name or advertising name.
     *
     * @param advertisingName Device's advertising name from BLE
     * @param bleAddress      Bluetooth address
     * @param manufacturer    Manufacturer name
     * @param model           Model name/number
     * @param serialNumber    Serial number
     * @param udevDeviceName  Device name hint (optional)
     * @param systemId        System ID bytes
     * @return device_id of the device
     */
    public long upsertDevice(String advertisingName, String bleAddress, String manufacturer,
                             String model, String serialNumber, String udevDeviceName, byte[] systemId) {

        // Don't insert if no advertising name
        if (advertisingName == null || advertisingName.isEmpty()) {
            // Matches what db.insert returns on failure, so callers can treat -1 as "no device" in
            // both cases.
            return -1;
        }

        SQLiteDatabase db = getDatabase();
        DeviceNameResolver resolver = new DeviceNameResolver((Context) appContext);

        // Step 1: Try to find existing device by resolved canonical name
        String resolvedName = resolver.pickDeviceName(advertisingName, udevDeviceName, manufacturer, model);
        // The canonical match ignores case, so "Strap A" and "strap a" find the same row; its
        // metadata is refreshed and its id returned without checking the advertising name.
        try (Cursor cursor = db.rawQuery(
                "SELECT device_id FROM devices WHERE canonical_name = ? COLLATE NOCASE",
                new String[]{resolvedName})) {

            if (cursor.moveToNext()) {
                long existingId = cursor.getLong(0);
                updateDeviceMetadata(db, existingId, bleAddress, manufacturer, model, serialNumber, systemId);
                return existingId;
            }
        }

        // Step 2: Try to find existing device by advertising name
        try (Cursor cursor = db.rawQuery(
                "SELECT device_id, canonical_name FROM devices " +
                        "WHERE advertising_name = ? COLLATE NOCASE",
                new String[]{advertisingName})) {

            // Reached only when no canonical name matched; only the first row with this
            // advertising name (ignoring case) is used.
            if (cursor.moveToNext()) {
                long existingId = cursor.getLong(0);
                String currentCanonical = cursor.getString(1);

                // Update canonical name if we have better info now
                boolean shouldUpdateCanonical = false;
                // A missing canonical name is always replaced. An existing one is replaced only
                // when a non-blank hint was given and the resolved name differs by case-sensitive
                // equals. Example: stored "Strap A", hint given, resolved "Strap B" updates it;
                // with no hint it is kept.
                if (currentCanonical == null || currentCanonical.isEmpty()) {
                    shouldUpdateCanonical = true;
                } else if (udevDeviceName != null && !udevDeviceName.trim().isEmpty()) {
                    // A device name hint was given, update if different
                    shouldUpdateCanonical = !currentCanonical.equals(resolvedName);
                }

                if (shouldUpdateCanonical) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("canonical_name", resolvedName);
                    db.update("devices", updateValues, "device_id = ?", new String[]{String.valueOf(existingId)});
                }

                updateDeviceMetadata(db, existingId, bleAddress, manufacturer, model, serialNumber, systemId);
                return existingId;
            }
        }

        // Step 3: Insert new device
        ContentValues values = new ContentValues();
        // Every new device belongs to user 1, the fixed row that ensureUserExists creates.
        values.put("user_id", 1L); // Fixed user ID
        values.put("advertising_name", advertisingName);
        values.put("canonical_name", resolvedName);
        values.put("last_ble_address", bleAddress);
        // last_seen is stored in whole seconds since the epoch, not milliseconds, the same unit
        // updateDeviceMetadata writes.
        values.put("last_seen", System.currentTimeMillis() / 1000L);
        // Null optional fields are left out of the ContentValues, so the columns take their table
        // defaults.
        if (manufacturer != null) values.put("manufacturer", manufacturer);
        if (model != null) values.put("model", model);
        if (serialNumber != null) values.put("serial_number", serialNumber);
        if (systemId != null) values.put("system_id", systemId);

        // insert returns -1 when the row cannot be stored, and that value is returned as it is.
        long deviceId = db.insert("devices", null, values);
        AppLogger.info(TAG, "Created new device: canonical='" + resolvedName + "', advertising='" +
                advertisingName + "', id=" + deviceId);
        return deviceId;
    }

    /**
     * Ensure the fixed user exists
     */
    public synchronized void ensureUserExists() {
        SQLiteDatabase db = getDatabase();
        try {
            Cursor c = db.query("users", new String[]{"user_id"},
                    "user_id = ?",
                    new String[]{String.valueOf(1L)},  // ID fixo
                    null, null, null);
            try {
                // A row for user 1 already exists, so its UUID is kept unchanged across calls.
                if (c.moveToFirst()) {
                    return;  // Já existe!
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            // A failed check falls through to the insert below, so creation is still attempted
            // after a read error.
            AppLogger.error(TAG, "Error checking user existence", e);
        }

        // CRIAR APENAS SE NÃO EXISTIR
        ContentValues values = new ContentValues();
        values.put("user_id", 1L);  // ID fixo
        // A new random UUID is generated only when the row is missing.
        values.put("user_uuid", UUID.randomUUID().toString());

        // SQLiteDatabase.insert logs an SQLException and returns -1 rather than throwing, so a
        // conflicting row does not fail this method.
        db.insert("users", null, values);
        AppLogger.info(TAG, "Created fixed user with UUID: " + values.getAsString("user_uuid"));
    }

    /**
     * Get samples in range
     */
    public ArrayList<HeartRateSample> getSamplesInRange(long deviceId, long startTime, long endTime) {
        ArrayList<HeartRateSample> samples = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        try {
            // BETWEEN includes both ends: with start 100 and end 200, samples at 100 and at 200
            // are both returned.
            String sql = "SELECT * FROM recording_samples " +
                    "WHERE device_id = ? AND timestamp BETWEEN ? AND ? " +
                    "ORDER BY timestamp ASC";

            try (Cursor cursor = db.rawQuery(sql, new String[]{
                    String.valueOf(deviceId),
                    String.valueOf(startTime),
                    String.valueOf(endTime)
            })) {
                while (cursor != null && cursor.moveToNext()) {
                    // readSample also runs one device-name query per row.
                    HeartRateSample sample = readSample(cursor);
                    samples.add(sample);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error getting samples", e);
        }

        return samples;
    }

    /**
     * Get device by ID
     * Returns DeviceInfo or null if not found
     */
    public DeviceInfo2 getDevice(long deviceId) {
        SQLiteDatabase db = getDatabase();
        try {
            String sql =
                    "SELECT device_id, advertising_name, manufacturer, model, last_ble_address, canonical_name " +
                            "FROM devices WHERE device_id = ?";

            // Same column order as getAllDevices, so alias again holds canonical_name.
            try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceId)})) {
                if (cursor.moveToNext()) {
                    DeviceInfo2 device = new DeviceInfo2();
                    device.deviceId = cursor.getLong(0);
                    device.name = cursor.getString(1);
                    device.manufacturer = cursor.getString(2);
                    device.model = cursor.getString(3);
                    device.bleAddress = cursor.getString(4);
                    device.alias = cursor.getString(5);  // canonical_name
                    return device;
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error reading device by id " + deviceId, e);
        }
        // null means either no row with this id or an exception while querying.
        return null;
    }


    /**
     * Get current user UUID
     *
     * @return User UUID, a temporary one if not found
     */
    public synchronized String getUserUuid() {
        // Called while already holding this monitor; Java monitors are reentrant, so the nested
        // synchronized call does not block.
        ensureUserExists();  // Garante que existe

        SQLiteDatabase db = getDatabase();
        try {
            Cursor c = db.query("users", new String[]{"user_uuid"},
                    "user_id = ?",
                    new String[]{String.valueOf(1L)},
                    null, null, null);
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error reading user UUID", e);
        }

        // Fallback - não deve acontecer após ensureUserExists()
        String temp = UUID.randomUUID().toString();
        AppLogger.warn(TAG, "User UUID not found, using temporary: " + temp);
        return temp;
    }

    // ====================================================================
    // Public API - Virtual Devices
    // ====================================================================

    /**
     * Ensure a virtual device exists in the database.
     * Creates if not exists, sets canonical name if missing.
     *
     * @param moduleDeviceName Fixed device name from module
     * @param manufacturer     Manufacturer string (e.g., Build.MANUFACTURER)
     */
    public void ensureVirtualDevice(String moduleDeviceName, String manufacturer) {
        // The model comes from Build.MODEL on every call, not from a parameter.
        String model = Build.MODEL;
        SQLiteDatabase db = getDatabase();
        DeviceNameResolver resolver = new DeviceNameResolver((Context) appContext);

        // Pass all hints to resolver
        String canonicalName = resolver.pickDeviceName(moduleDeviceName, null, manufacturer, model);

        // Check if virtual device exists in DB
        try (Cursor cursor = db.query("devices",
                new String[]{"device_id", "canonical_name"},
                "device_id = ?",
                new String[]{"-999"},
                null, null, null)) {

            // The virtual device always uses the fixed id -999, so there is at most one such row.
            if (cursor.moveToNext()) {
                // Device exists - check if needs update
                String existingCanonical = cursor.getString(1);
                // Only a missing canonical name triggers an update; a set one is kept even if the
                // resolver would now return another name.
                if (existingCanonical == null || existingCanonical.isEmpty()) {
                    // Update canonical name
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("canonical_name", canonicalName);
                    if (manufacturer != null) updateValues.put("manufacturer", manufacturer);
                    if (model != null) updateValues.put("model", model);

                    db.update("devices", updateValues, "device_id = ?",
                            new String[]{"-999"});
                    AppLogger.debug(TAG, "Updated virtual device canonical name: " + canonicalName);
                }
                return;
            }
        }

        // Device doesn't exist - create it
        ContentValues values = new ContentValues();
        // The id is given explicitly instead of letting SQLite assign one.
        values.put("device_id", -999L);
        values.put("user_id", 1L);
        values.put("advertising_name", moduleDeviceName);
        values.put("canonical_name", canonicalName);
        if (manufacturer != null) values.put("manufacturer", manufacturer);
        if (model != null) values.put("model", model);
        // last_ble_address is written as NULL on purpose, since there is no Bluetooth address.
        values.put("last_ble_address", (String) null);

        // With CONFLICT_IGNORE, if a row with id -999 appeared after the check, that row is kept
        // and this insert is skipped instead of failing.
        db.insertWithOnConflict("devices", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        AppLogger.debug(TAG, "Virtual device created: " + canonicalName + " (manufacturer=" + manufacturer + ", model=" + model + ")");

    }

    // ====================================================================
    // Cache Management
    // ====================================================================

    /**
     * Reset the cache
     */
    public void resetCache() {
        // The helper is closed before its file is deleted, so no open connection still points at
        // the removed database. The lock waits for a running flush; pendingSamples is taken only
        // after it is released, in the same order as flushSamples.
        synchronized (this) {
            // Closing under the lock means a flushSamples already inside its synchronized block
            // finishes before the helper goes away.
            if (cacheDbHelper != null) {
                try {
                    ((ChatDatabaseHelper) cacheDbHelper).close();
                } catch (Exception e) {
                    AppLogger.error(TAG, "Error closing cacheDbHelper", e);
                }
                cacheDbHelper = null;
            }
        }
        // deleteDatabase also removes the journal and WAL companion files, not just the main file.
        File dbFile = new File(((Context) appContext).getCacheDir(), CACHE_DATABASE_NAME);
        if (dbFile.exists()) {
            SQLiteDatabase.deleteDatabase(dbFile);
        }

        // Samples buffered for the old session are dropped, so a later flush does not write them
        // into a new cache.
        synchronized (pendingSamples) {
            ((ArrayList) pendingSamples).clear();
        }

        Handler handler = (Handler) flushHandler;
        if (handler != null) {
            // Cancels the delayed task; quitSafely then lets messages that are already due finish
            // before the thread's looper stops.
            handler.removeCallbacks((RepositoryTask) flushTask);
            Looper looper = handler.getLooper();
            // Only a HandlerThread is quit, which excludes any handler on a looper this class did
            // not create, such as the main one.
            if (looper != null && looper.getThread() instanceof HandlerThread) {
                ((HandlerThread) looper.getThread()).quitSafely();
            }
        }
        // The session and file are cleared last; cacheDbHelper is already null, so the cache
        // methods stop earlier.
        sessionId = null;
        cacheFile = null;
    }

    /**
     * Start a new recording session
     */
    public void startRecording() {
        // Ensure user exists BEFORE creating session
        ensureUserExists();

        // Each start gets a new session id, which tags every row written by flushSamples.
        sessionId = UUID.randomUUID().toString();

        // Initialize cache database
        Context context = (Context) appContext;
        File file = new File(context.getCacheDir(), CACHE_DATABASE_NAME);
        cacheFile = file;
        // Any leftover cache file from an earlier run is removed, so the new session starts from
        // an empty table.
        if (file.exists()) {
            file.delete();
        }

        ChatDatabaseHelper helper = new ChatDatabaseHelper(context, file.getAbsolutePath());
        cacheDbHelper = helper;
        // getWritableDatabase creates the database file, so the CREATE TABLE below has somewhere
        // to run.
        SQLiteDatabase db = helper.getWritableDatabase();

        // Create cache table
        db.execSQL("CREATE TABLE IF NOT EXISTS cache_samples (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "session_id TEXT," +
                "timestamp INTEGER," +
                "heart_rate INTEGER," +
                "rmssd INTEGER," +
                "rr_interval INTEGER," +
                "latitude REAL," +
                "longitude REAL," +
                "altitude REAL," +
                "speed_kmh REAL," +
                "distance_km REAL," +
                "altitude_source INTEGER," +
                "user_id INTEGER," +
                "device_id INTEGER," +
                "group_id INTEGER)");

        // Start background flusher
        HandlerThread handlerThread = new HandlerThread("BatchFlusher");
        // The thread must be started before getLooper is called; otherwise there is no looper to
        // bind the Handler to.
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        flushHandler = handler;
        // The second argument selects the task's behaviour; 2 here, while openPermanentDatabase
        // uses 1.
        RepositoryTask task = new RepositoryTask(this, 2);
        flushTask = task;
        // The first run is 5000 ms after recording starts.
        handler.postDelayed(task, 5000L);

        AppLogger.info(TAG, "Recording started with session " + (String) sessionId);
    }

    /**
     * Flush pending samples into the cache database
     */
    public void flushSamples() {
        // Quick exit without locking; the check is repeated under the lock at the write step.
        if (cacheDbHelper == null) return;

        ArrayList<HeartRateSample> toFlush;
        // Copying and clearing under the pendingSamples lock keeps that lock held only for the
        // copy, never during the database writes.
        synchronized (pendingSamples) {
            ArrayList<HeartRateSample> pending = (ArrayList<HeartRateSample>) pendingSamples;
            if (pending.isEmpty()) return;
            toFlush = new ArrayList<>(pending);
            pending.clear();
        }

        AppLogger.verbose(TAG, "Flushing " + toFlush.size() + " samples to cache DB (session " + (String) sessionId + ")");

        // The helper is checked and used under the lock resetCache closes it with, so it cannot be
        // cleared or closed in between.
        synchronized (this) {
            if (cacheDbHelper == null) return;
            SQLiteDatabase db = ((ChatDatabaseHelper) cacheDbHelper).getWritableDatabase();
            // The whole batch is one transaction, so it is written fully or not at all.
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                for (HeartRateSample sample : toFlush) {
                    // One ContentValues is reused; clear stops values from the previous sample
                    // leaking into the next row.
                    cv.clear();
                    cv.put("session_id", (String) sessionId);
                    cv.put("timestamp", sample.timestamp);
                    cv.put("heart_rate", sample.heartRate);
                    cv.put("rmssd", sample.rmssd);
                    cv.put("rr_interval", sample.rrInterval);
                    cv.put("latitude", sample.latitude);
                    cv.put("longitude", sample.longitude);
                    // Store NaN altitude as 0
                    double altitude = Double.isNaN(sample.altitude) ? 0.0 : sample.altitude;
                    cv.put("altitude", altitude);
                    cv.put("speed_kmh", sample.speed);
                    cv.put("distance_km", sample.distanceKm);
                    cv.put("altitude_source", sample.altitudeSource);
                    cv.put("user_id", sample.userId);
                    cv.put("device_id", sample.deviceId);
                    cv.put("group_id", sample.groupId);
                    db.insert("cache_samples", null, cv);
                }

                // If any insert throws, this is skipped and endTransaction rolls back the batch;
                // the samples were already removed from pendingSamples, so they are not retried.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "Error flushing batch", e);
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Queue a task to run once the cache is ready
     */
    public void whenCacheReady(final UiUpdateTask task) {
        // Without a cache the task is posted to the main looper and runs there; the executor is
        // used only when the cache exists.
        if (cacheDbHelper == null) {
            // Cache not ready, run the task on the main thread
            if (task != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(task);
            }
            return;
        }

        ((Executor) executor).execute(new DispatchTask(this, 8, task));
    }

    public synchronized void openPermanentDatabase() {
        // synchronized together with the null check means concurrent getDatabase calls create only
        // one helper.
        if (dbHelper == null) {
            dbHelper = new ChatDatabaseHelper((Context) appContext, DATABASE_NAME, null, 14, 1);
            AppLogger.debug(TAG, "Permanent database opened");
            // Queued once, only when the helper is first created; 1 selects the task's behaviour.
            AppExecutors.getInstance().executor.execute(new RepositoryTask(this, 1));
        }
    }

    /**
     * Update device metadata if fields are not null
     */
    public static void updateDeviceMetadata(SQLiteDatabase db, long deviceId, String bleAddress,
                                            String manufacturer, String model, String serialNumber,
                                            byte[] systemId) {
        ContentValues values = new ContentValues();

        // Update BLE address only if provided
        if (bleAddress != null) values.put("last_ble_address", bleAddress);

        // last_seen is always set, so the update writes at least one column even when every
        // optional argument is null.
        values.put("last_seen", System.currentTimeMillis() / 1000L);
        if (manufacturer != null) values.put("manufacturer", manufacturer);
        if (model != null) values.put("model", model);
        if (serialNumber != null) values.put("serial_number", serialNumber);
        if (systemId != null) values.put("system_id", systemId);

        // Matches by id only; an unknown id updates no rows and raises no error.
        db.update("devices", values, "device_id = ?", new String[]{String.valueOf(deviceId)});
    }

    public SQLiteDatabase getDatabase() {
        // Ensures the helper exists before it is cast, so the cast never sees a null dbHelper on a
        // Context-built instance.
        openPermanentDatabase();
        return ((ChatDatabaseHelper) dbHelper).getWritableDatabase();
    }

    public HeartRateSample readSample(Cursor cursor) {
        // Column indices are resolved once, before any value is read; a missing column throws at
        // this point.
        int timestampCol = cursor.getColumnIndexOrThrow("timestamp");
        int latCol = cursor.getColumnIndexOrThrow("latitude");
        int lonCol = cursor.getColumnIndexOrThrow("longitude");
        int altCol = cursor.getColumnIndexOrThrow("altitude");
        int speedCol = cursor.getColumnIndexOrThrow("speed_kmh");
        int hrCol = cursor.getColumnIndexOrThrow("heart_rate");
        int rmssdCol = cursor.getColumnIndexOrThrow("rmssd");
        int rrCol = cursor.getColumnIndexOrThrow("rr_interval");
        int deviceCol = cursor.getColumnIndexOrThrow("device_id");
        int userCol = cursor.getColumnIndexOrThrow("user_id");
        int groupCol = cursor.getColumnIndexOrThrow("group_id");
        int distCol = cursor.getColumnIndexOrThrow("distance_km");

        long timestamp = cursor.getLong(timestampCol);
        double lat = cursor.getDouble(latCol);
        double lon = cursor.getDouble(lonCol);
        double alt = cursor.getDouble(altCol);
        float speed = (float) cursor.getDouble(speedCol);
        int hr = cursor.getInt(hrCol);
        int rmssd = cursor.getInt(rmssdCol);
        int rr = cursor.getInt(rrCol);
        long deviceId = cursor.getLong(deviceCol);
        long user = cursor.getLong(userCol);
        long group = cursor.getLong(groupCol);
        float distanceKm = (float) cursor.getDouble(distCol);

        String deviceName = getDeviceName(deviceId);

        HeartRateSample sample = new HeartRateSample(
                timestamp, lat, lon, alt, speed, hr, rmssd, rr,
                deviceName, user, deviceId, group
        );
        sample.distanceKm = distanceKm;  // Use DB value

        // Like getCacheSamplesSince, an absent altitude_source column is tolerated and leaves the
        // default.
        int altSourceCol = cursor.getColumnIndex("altitude_source");
        if (altSourceCol != -1) {
            sample.altitudeSource = cursor.getInt(altSourceCol);
        }

        return sample;
    }

    public RecordingRepository createChildRepository(l_2 containingDeclaration, List typeParameterProtos, f_2 nameResolver, c_2 typeTable, h versionRequirementTable, a_2 metadataVersion) {
        // containingDeclaration and typeTable are not checked here and may pass through as null.
        java.util.Objects.requireNonNull(typeParameterProtos, "typeParameterProtos");
        java.util.Objects.requireNonNull(nameResolver, "nameResolver");
        java.util.Objects.requireNonNull(versionRequirementTable, "versionRequirementTable");
        java.util.Objects.requireNonNull(metadataVersion, "metadataVersion");
        // versionRequirementTable is used when b is 1 and c is at least 4, or when b is above 1;
        // otherwise this.executor is passed on. Examples: b=1,c=4 and b=2 pick
        // versionRequirementTable; b=1,c=3 and b=0 pick executor.
        return new RecordingRepository((k_2) this.appContext, nameResolver, containingDeclaration, typeTable, (metadataVersion.b == 1 && metadataVersion.c >= 4) || (metadataVersion.b > 1 ? 1 : (metadataVersion.b == 1 ? 0 : -1)) > 0 ? versionRequirementTable : (h) this.executor, metadataVersion, (j_2) this.flushHandler, (w_2) this.flushTask, typeParameterProtos);
    }

    public RecordingRepository(k_2 moduleContext, f_2 nameResolver, l_2 containingDeclaration, c_2 typeTable, h versionRequirementTable, a_2 metadataVersion, j_2 containerSource, w_2 parentDeserializer, List typeParameters) {
        java.util.Objects.requireNonNull(nameResolver, "nameResolver");
        java.util.Objects.requireNonNull(containingDeclaration, "containingDeclaration");
        java.util.Objects.requireNonNull(versionRequirementTable, "versionRequirementTable");
        java.util.Objects.requireNonNull(metadataVersion, "metadataVersion");
        java.util.Objects.requireNonNull(typeParameters, "typeParameters");
        // Each field receives the matching argument in place of the context and database objects
        // the other constructor stores.
        this.appContext = moduleContext;
        this.dbHelper = nameResolver;
        this.cacheDbHelper = containingDeclaration;
        this.cacheFile = typeTable;
        this.executor = versionRequirementTable;
        this.pendingSamples = metadataVersion;
        this.flushHandler = containerSource;
        // Quotes the declaration's name: a name Foo gives Deserializer for "Foo".
        String debugName = "Deserializer for \"" + containingDeclaration.getName() + "\"";
        String containerName;
        // The assignment inside the condition reads containerSource.j() once; the placeholder is
        // used when either the source or its result is null.
        if (containerSource == null || (containerName = containerSource.j()) == null) {
            containerName = "[container not found]";
        }
        // flushTask must be set only after the other fields, since w_2 receives this together with
        // the parent, the type parameters and both names.
        this.flushTask = new w_2(this, parentDeserializer, typeParameters, debugName, containerName);
        this.sessionId = new u_2(this);
    }
}
