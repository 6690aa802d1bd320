/*
 * Owns the one SQLite handle for paiesque.db. It opens or creates the file on demand, runs table
 * and index creation through the migrator, then builds the per-table stores, which all share that
 * handle. Public accessors first call isReady or ensureOpen, which reopen a closed handle, so
 * callers get null, an empty result or a logged no-op rather than an exception when the file
 * cannot be opened. Settings are key/value rows in app_preferences. resetDatabase tears everything
 * down, deletes the file and its sidecars, and leaves the object ready to reopen on the next
 * access. Static helpers convert yyyyMMdd integers and boxed lists.
 */
package app.trends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.codec.DatabaseMigrator;
import app.core.SettingsStore;
import app.devices.DeviceInfo;
import app.log.AppLogger;
import app.share.HealthMetricsStore;
import app.stats.ProgressTracker;
import sql.QueryTracer;

public final class PaiesqueDbManager {
    private static final String TAG = "PaiesqueDBManager";
    /**
     * Null until openDatabase succeeds, and set back to null after a failed open or a
     * resetDatabase; accessors check both null and isOpen before use.
     */
    public SQLiteDatabase database;
    public SettingsStore deviceRepository;
    public HealthMetricsStore heartRateRepository;
    public ProgressTracker statsRepository;
    public HealthMetricsStore sleepRepository;
    public HealthMetricsStore stressRepository;
    public HealthMetricsStore trimpRepository;
    public DataManager timestampRepository;
    public final Context appContext;
    /**
     * Runs up to three tasks at once; resetDatabase shuts this pool down and swaps in a new one,
     * so a reference held across a reset points at a shut-down pool.
     */
    public ExecutorService executor;
    public final DatabaseMigrator schemaMigrator;
    public HealthMetricsStore rhrRepository;
    /** The store of the hrv_samples rows (the Health Connect import writes through it). */
    public HealthMetricsStore hrvRepository;
    public final String dbPath;

    /**
     * Only records the path and builds the pool and migrator; the database itself is not opened
     * until openDatabase or the first accessor runs.
     */
    public PaiesqueDbManager(Context context) {
        AppLogger.debug(TAG, "PaiesqueDBManager constructor called - instance: " + hashCode());
        File databasePath = context.getDatabasePath("paiesque.db");
        this.dbPath = databasePath.getAbsolutePath();
        this.appContext = context.getApplicationContext();
        this.executor = Executors.newFixedThreadPool(3);
        this.schemaMigrator = new DatabaseMigrator(28);
    }

    /**
     * Fills only fields that are still null, so a second call keeps the existing stores and the
     * handle they were built with; after resetDatabase nulls them all, the next open builds a
     * fresh set.
     */
    public void initRepositories() {
        if (this.database == null || !this.database.isOpen()) {
            AppLogger.error(TAG, "Cannot initialize repositories - target database is not open");
            return;
        }
        if (this.deviceRepository == null) {
            this.deviceRepository = new SettingsStore(this.database, this.appContext);
        }
        if (this.heartRateRepository == null) {
            this.heartRateRepository = new HealthMetricsStore(this.database);
        }
        if (this.rhrRepository == null) {
            this.rhrRepository = new HealthMetricsStore(this.database);
        }
        if (this.timestampRepository == null) {
            // This store gets the manager itself as well as the handle.
            this.timestampRepository = new DataManager(this.database, this);
        }
        if (this.statsRepository == null) {
            // Built without the database handle, unlike the other stores.
            this.statsRepository = new ProgressTracker(0);
        }
        if (this.sleepRepository == null) {
            this.sleepRepository = new HealthMetricsStore(this.database);
        }
        if (this.trimpRepository == null) {
            this.trimpRepository = new HealthMetricsStore(this.database);
        }
        if (this.stressRepository == null) {
            this.stressRepository = new HealthMetricsStore(this.database);
        }
        if (this.hrvRepository == null) {
            this.hrvRepository = new HealthMetricsStore(this.database);
        }
        AppLogger.debug(TAG, "All repositories initialized successfully");
    }

    /**
     * Tables and indexes are created on every open, before the stores are built. Any exception
     * closes a half-opened handle and leaves database null, which isReady and ensureOpen then
     * report as false.
     */
    public synchronized void openDatabase() {
        try {
            this.database = SQLiteDatabase.openOrCreateDatabase(this.dbPath, (SQLiteDatabase.CursorFactory) null);
            if (this.database != null && this.database.isOpen()) {
                this.schemaMigrator.createTables(this.database);
                this.schemaMigrator.createIndexes(this.database);
                initRepositories();
                AppLogger.debug(TAG, "Target database opened/created successfully: " + this.dbPath);
            } else {
                AppLogger.error(TAG, "Failed to open/create target database");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error opening/creating target database", e);
            if (this.database != null && this.database.isOpen()) {
                this.database.close();
            }
            this.database = null;
        }
    }

    public synchronized boolean isReady() {
        if (this.database == null || !this.database.isOpen()) {
            openDatabase();
        }
        // Ready means an open handle plus the device and heart-rate stores; the other stores are
        // not checked here, which is why loadRhrHistory tests rhrRepository itself.
        return (this.database == null || !this.database.isOpen() || this.deviceRepository == null || this.heartRateRepository == null) ? false : true;
    }

    /**
     * Unlike isReady, this needs only an open handle, not the repositories. Synchronized like
     * isReady, so two threads never open the file twice at once.
     */
    public synchronized boolean ensureOpen() {
        if (this.database == null || !this.database.isOpen()) {
            openDatabase();
        }
        return this.database != null && this.database.isOpen();
    }

    /**
     * Each of these getters returns null rather than throwing when the database cannot be opened,
     * so callers must null-check the result.
     */
    public SettingsStore getDeviceRepository() {
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for DeviceRepository");
            return null;
        }
        return this.deviceRepository;
    }

    public HealthMetricsStore getHeartRateRepository() {
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for HeartRateRepository");
            return null;
        }
        return this.heartRateRepository;
    }

    public DataManager getTimestampRepository() {
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for TimestampRepository");
            return null;
        }
        return this.timestampRepository;
    }

    public HealthMetricsStore getTrimpRepository() {
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for TrimpRepository");
            return null;
        }
        return this.trimpRepository;
    }

    /**
     * Unlike the getters above, this returns the field even when readiness fails, so the result
     * may be null or an open handle whose stores were not all built.
     */
    public SQLiteDatabase getDatabase() {
        if (!isReady()) {
            openDatabase();
        }
        return this.database;
    }

    public ArrayList<DeviceInfo> readDevices() {
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for reading devices");
            return devices;
        }
        try {
            // Rows come back sorted by manufacturer, then by model.
            Cursor cursorRawQuery = this.database.rawQuery("SELECT _id, NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME FROM devices ORDER BY MANUFACTURER, MODEL", null);
            try {
                if (cursorRawQuery == null) {
                    AppLogger.error(TAG, "Cursor is null for devices query");
                    return devices;
                }
                while (cursorRawQuery.moveToNext()) {
                    // A row that fails to map is logged and skipped, so one bad row does not drop
                    // the rest of the list.
                    try {
                        devices.add(new DeviceInfo(cursorRawQuery.getLong(cursorRawQuery.getColumnIndexOrThrow("_id")), cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("NAME")), cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("MANUFACTURER")), cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("MODEL")), cursorRawQuery.getInt(cursorRawQuery.getColumnIndexOrThrow("TYPE")), cursorRawQuery.getString(cursorRawQuery.getColumnIndexOrThrow("PACKAGE_NAME"))));
                    } catch (Exception e) {
                        AppLogger.warn(TAG, "Error parsing device from database", e);
                    }
                }
            } finally {
                if (cursorRawQuery != null) {
                    cursorRawQuery.close();
                }
            }
        } catch (Exception e2) {
            // A query failure still returns the rows gathered so far, possibly an empty list,
            // never null.
            AppLogger.error(TAG, "Error reading devices from paiesque database", e2);
        }
        AppLogger.debug(TAG, "Retrieved " + devices.size() + " devices from paiesque.db");
        return devices;
    }

    public String getSetting(String str) {
        // Uses ensureOpen rather than isReady, so settings stay readable even if the stores failed
        // to build; returns null for a missing key, an unopenable database or a query error.
        if (!ensureOpen()) {
            AppLogger.error(TAG, "Database not ready for reading setting: " + str);
            return null;
        }
        Cursor cursorQuery = null;
        try {
            cursorQuery = this.database.query("app_preferences", new String[]{"setting_value"}, "setting_key = ?", new String[]{str}, null, null, null);
            if (cursorQuery != null && cursorQuery.moveToFirst()) {
                // Only the first matching row is read.
                return cursorQuery.getString(0);
            }
            return null;
        } catch (Exception e) {
            AppLogger.error(TAG, "Error reading setting: " + str, e);
            return null;
        } finally {
            if (cursorQuery != null) {
                cursorQuery.close();
            }
        }
    }

    public void saveSetting(String str, String str2, String str3, String str4) {
        if (!ensureOpen()) {
            AppLogger.error(TAG, "Database not ready for writing setting: " + str);
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("setting_key", str);
            contentValues.put("setting_value", str2);
            contentValues.put("setting_type", str3);
            contentValues.put("category", str4);
            // The timestamp is stored in whole seconds since the epoch.
            contentValues.put("last_modified", Long.valueOf(System.currentTimeMillis() / 1000));
            // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE: a row that clashes on a
            // unique constraint is deleted and this one is inserted, so saving an existing key
            // overwrites it when the schema makes setting_key unique.
            this.database.insertWithOnConflict("app_preferences", null, contentValues, 5);
        } catch (Exception e) {
            AppLogger.error(TAG, "Error writing setting: " + str, e);
        }
    }

    public void clearSettings() {
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for clearing settings");
            return;
        }
        try {
            // A read-only handle is not cleared row by row; resetDatabase runs instead and deletes
            // the whole database file, not just the settings.
            if (this.database == null || !this.database.isOpen() || this.database.isReadOnly()) {
                AppLogger.warn(TAG, "Database is not writable, cannot clear settings");
                resetDatabase();
            } else {
                this.database.delete("app_preferences", null, null);
                AppLogger.info(TAG, "All settings cleared from database");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error clearing settings", e);
            // Only a read-only failure triggers the reset; other errors are just logged.
            if (e instanceof SQLiteReadOnlyDatabaseException) {
                AppLogger.warn(TAG, "Database is readonly, resetting database connection");
                resetDatabase();
            }
        }
    }

    public void deleteSetting(String str) {
        if (!ensureOpen()) {
            AppLogger.error(TAG, "Database not ready for deleting setting: " + str);
            return;
        }
        try {
            // Deleting a key that has no row removes nothing and raises no error.
            this.database.delete("app_preferences", "setting_key = ?", new String[]{str});
        } catch (Exception e) {
            AppLogger.error(TAG, "Error deleting setting: " + str, e);
        }
    }

    public HashMap<String, String> getSettings(String[] strArr) {
        HashMap<String, String> map = new HashMap<>();
        // An empty key array returns an empty map without opening the database; a null array
        // throws NullPointerException at the length check.
        if (strArr.length == 0 || !ensureOpen()) {
            return map;
        }
        // Builds one bound placeholder per key, so three keys give IN (?,?,?) and every key is
        // passed as a parameter, not spliced into the SQL.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strArr.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        String str = "SELECT setting_key, setting_value FROM app_preferences WHERE setting_key IN (" + ((Object) sb) + ")";
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(str, strArr);
            // Keys with no row are absent from the map; duplicate keys collapse into one entry.
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error reading settings batch", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * The pool is stopped first, waiting up to five seconds before interrupting tasks that are
     * still running; only then is the handle closed and the files deleted.
     */
    public synchronized void resetDatabase() {
        AppLogger.debug(TAG, "Resetting paiesque database");
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
            try {
                if (!this.executor.awaitTermination(5L, TimeUnit.SECONDS)) {
                    this.executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                this.executor.shutdownNow();
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }
        File file = new File(this.dbPath);
        if (file.exists()) {
            boolean zDelete = file.delete();
            AppLogger.debug(TAG, "Database file deletion: " + (zDelete ? "successful" : "failed"));
            // The rollback journal, write-ahead log and shared-memory files are looked for only
            // when the main file existed; delete failures are logged, not raised.
            for (String str : new String[]{"-journal", "-wal", "-shm"}) {
                File file2 = new File(this.dbPath + str);
                if (file2.exists()) {
                    boolean zDelete2 = file2.delete();
                    AppLogger.debug(TAG, "Related file " + file2.getName() + " deletion: " + (zDelete2 ? "successful" : "failed"));
                }
            }
        } else {
            AppLogger.debug(TAG, "Database file does not exist, nothing to delete");
        }
        // Dropping every store means the next isReady reopens the file and initRepositories
        // rebuilds them all against the new handle.
        this.database = null;
        this.deviceRepository = null;
        this.heartRateRepository = null;
        this.rhrRepository = null;
        this.timestampRepository = null;
        this.statsRepository = null;
        this.sleepRepository = null;
        this.trimpRepository = null;
        this.stressRepository = null;
        this.hrvRepository = null;
        // A fresh pool replaces the shut-down one, so the manager stays usable after a reset.
        this.executor = Executors.newFixedThreadPool(3);
        AppLogger.debug(TAG, "Paiesque database reset completed");
    }

    /**
     * Returns an empty map, never null, when the database or the RHR store is unavailable;
     * otherwise it returns whatever rhrRepository.loadDailyRhr gives for the device.
     */
    public TreeMap<LocalDate, Integer> loadRhrHistory(int deviceId) {
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for loading historical RHR");
            return new TreeMap<>();
        }
        if (this.rhrRepository == null) {
            AppLogger.error(TAG, "RHR Repository not initialized");
            return new TreeMap<>();
        }
        return this.rhrRepository.loadDailyRhr(deviceId);
    }

    /**
     * Returns {min, max} of LOCAL_DATE as yyyyMMdd integers, across all devices when deviceId is
     * -1. Returns null when the database is not ready, on error, when there is no row, or when
     * either bound is not positive.
     */
    public int[] getDateRange(int deviceId) {
        String str;
        String[] strArr;
        if (!isReady()) {
            AppLogger.error(TAG, "Database not ready for date range query");
            return null;
        }
        int[] iArr = new int[2];
        LocalDate now = LocalDate.now();
        now.getYear();
        now.getMonthValue();
        now.getDayOfMonth();
        if (deviceId == -1) {
            str = "SELECT MIN(LOCAL_DATE), MAX(LOCAL_DATE) FROM heart_rate_samples";
            strArr = new String[0];
        } else {
            str = "SELECT MIN(LOCAL_DATE), MAX(LOCAL_DATE) FROM heart_rate_samples WHERE DEVICE_ID = ?";
            strArr = new String[]{String.valueOf(deviceId)};
        }
        // strArr and this start time feed only the trace; the query binds the device id on its
        // own.
        long jCurrentTimeMillis = System.currentTimeMillis();
        try {
            Cursor cursorRawQuery = deviceId == -1 ? this.database.rawQuery(str, null) : this.database.rawQuery(str, new String[]{String.valueOf(deviceId)});
            try {
                QueryTracer.logQuery(TAG, str, strArr, jCurrentTimeMillis, cursorRawQuery);
                if (cursorRawQuery != null && cursorRawQuery.moveToFirst()) {
                    iArr[0] = cursorRawQuery.getInt(0);
                    iArr[1] = cursorRawQuery.getInt(1);
                    if (iArr[0] <= 0 || iArr[1] <= 0) {
                        AppLogger.debug(TAG, "No date range found for device " + deviceId);
                        return null;
                    }
                    String str2 = String.format("Date range for device %d", Integer.valueOf(deviceId));
                    AppLogger.debug(TAG, str2 + ": " + ("min=" + parseDate(iArr[0]) + ", max=" + parseDate(iArr[1])));
                    return iArr;
                }
                return null;
            } finally {
                if (cursorRawQuery != null) {
                    cursorRawQuery.close();
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error getting min/max dates", e);
            return null;
        }
    }

    /**
     * Returns 0 for an unopenable database, no row, a NULL minimum or any error, so 0 doubles as
     * no data. The table name goes into the SQL text; only the device id is bound.
     */
    public int getMinLocalDate(int deviceId, String tableName) {
        String str;
        String[] strArr;
        int i = 0;
        if (!isReady()) {
            return 0;
        }
        if (deviceId == -1) {
            str = "SELECT MIN(LOCAL_DATE) FROM ".concat(tableName);
            strArr = null;
        } else {
            str = "SELECT MIN(LOCAL_DATE) FROM " + tableName + " WHERE DEVICE_ID = ?";
            strArr = new String[]{String.valueOf(deviceId)};
        }
        try {
            Cursor cursorRawQuery = this.database.rawQuery(str, strArr);
            if (cursorRawQuery != null) {
                try {
                    if (cursorRawQuery.moveToFirst() && !cursorRawQuery.isNull(0)) {
                        i = cursorRawQuery.getInt(0);
                    }
                } catch (Throwable th) {
                    try {
                        cursorRawQuery.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            if (cursorRawQuery != null) {
                cursorRawQuery.close();
            }
            return i;
        } catch (Exception e) {
            AppLogger.error(TAG, "getMinLocalDate failed for ".concat(tableName), e);
            return 0;
        }
    }

    // Parses a yyyyMMdd integer; returns null for non-positive or out-of-range values.
    public static LocalDate parseDate(int i) {
        // Splits the value by integer division: year = i / 10000, month = (i % 10000) / 100, day =
        // i % 100. The checks bound month and day only. For example, 10231 (year 1, month 2, day
        // 31) passes them, but LocalDate.of rejects it, and its exception is caught and turned
        // into null.
        if (i <= 0) {
            AppLogger.warn(TAG, "Attempted to parse invalid date: " + i);
            return null;
        }
        try {
            int i2 = i / 10000;
            int i3 = (i % 10000) / 100;
            int i4 = i % 100;
            if (i3 >= 1 && i3 <= 12) {
                if (i4 >= 1 && i4 <= 31) {
                    return LocalDate.of(i2, i3, i4);
                }
                AppLogger.warn(TAG, "Invalid date components: " + i2 + "-" + i3 + "-" + i4);
                return null;
            }
            AppLogger.warn(TAG, "Invalid date components: " + i2 + "-" + i3 + "-" + i4);
            return null;
        } catch (Exception e) {
            AppLogger.error(TAG, "Error parsing date: " + i, e);
            return null;
        }
    }

    /**
     * Unboxes the elements in list order; a null element throws NullPointerException.
     */
    public static int[] toIntArray(java.util.List<Integer> arrayList) {
        int[] iArr = new int[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            iArr[i] = arrayList.get(i).intValue();
        }
        return iArr;
    }

    /**
     * Works the same as toIntArray, for Long values.
     */
    public static long[] toLongArray(java.util.List<Long> arrayList) {
        long[] jArr = new long[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            jArr[i] = arrayList.get(i).longValue();
        }
        return jArr;
    }

    // Non-positive dates map to the open-ended upper bound 99991231.
    public static String toDateKeyString(int i) {
        // For example, -1 gives 99991231, while positive values pass through unchanged.
        return String.valueOf(i <= 0 ? 99991231 : i);
    }
}
