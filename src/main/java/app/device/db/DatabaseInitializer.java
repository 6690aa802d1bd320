package app.device.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Path;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import units.Energy;
import units.EnergyUnit;
import units.Mass;
import units.MassUnit;
import units.Speed;
import units.SpeedUnit;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

import app.log.AppLogger;
import receiver.ImportReceiver;
import app.AppContext;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public final class DatabaseInitializer implements MenuPresenter.Callback, Preference.SummaryProvider<Preference>, ImportReceiver {
  private static final String TAG = "DatabaseInitializer";

  public static DatabaseInitializer primaryInstance;
  public static DatabaseInitializer secondaryInstance;

  public DatabaseInitializer(AppContext appContext) {
    String name = AppContext.name;
    new ConcurrentHashMap<>(3, 1.0F, 2);
  }

  public DatabaseInitializer(int mode) {
    switch (mode) {
      case 4:
        return;
      default:
        new ConcurrentHashMap<>();
        return;
    }
  }

  public DatabaseInitializer(View view) {}

  public DatabaseInitializer() {}

  public static void createTables(SQLiteDatabase db) {
    try {
      // Check for v1→v2 migration BEFORE creating/altering tables
      if (needsV2Migration(db)) {
        AppLogger.info(TAG, "Starting migration from schema v1 to v2 (removing IDENTIFIER column)");
        migrateToV2(db);
        AppLogger.info(TAG, "Migration to v2 completed successfully");
      }

      // Each create below uses IF NOT EXISTS, so it would leave a v1 devices table (with
      // IDENTIFIER) as it is. This is why the v2 check must run first and swap in the new table.
      createDevicesTable(db);
      createHeartRatesTable(db);
      createTrainingMetricsTable(db);
      createRestingHearRateTable(db);
      createHrvSamplesTable(db);
      createDailyHrvTable(db);
      // IF NOT EXISTS keeps an older tracker table that has last_processed_date. The migration
      // after these calls then adds the timestamp column. On a new database this creates the
      // timestamp column directly, so that migration finds it and returns.
      createCalculationTrackerTable(db);
      createAppPreferencesTable(db);

      // Migrate calculation_tracker from the date column to the timestamp column if needed
      migrateCalculationTracker(db);

      AppLogger.debug(TAG, "All tables created/verified successfully");
    } catch (Exception e) {
      // This also catches the RuntimeException from migrateToV2. By then that migration has rolled
      // back, and none of the create calls after it ran in this pass, so the caller is told.
      AppLogger.error(TAG, "Error creating tables", e);
      throw e;
    }
  }

  private static void createDevicesTable(SQLiteDatabase db) {
    // SQLite treats NULLs as distinct in UNIQUE, so several rows with the same MANUFACTURER and a
    // NULL MODEL are allowed.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, MANUFACTURER TEXT NOT NULL, MODEL TEXT, TYPE INTEGER DEFAULT 0, PACKAGE_NAME TEXT NOT NULL, CREATED_AT INTEGER DEFAULT (strftime('%s','now')), UNIQUE(MANUFACTURER, MODEL))");
  }

  private static void createHeartRatesTable(SQLiteDatabase db) {
    // WITHOUT ROWID makes (TIMESTAMP, DEVICE_ID) the storage key, so a second sample for the same
    // device and timestamp is rejected.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS heart_rate_samples (TIMESTAMP INTEGER NOT NULL, DEVICE_ID INTEGER NOT NULL, HEART_RATE INTEGER NOT NULL, LOCAL_DATE INTEGER NOT NULL, MINUTE_OF_DAY INTEGER NOT NULL, SYNCED_AT INTEGER DEFAULT (strftime('%s','now')), PRIMARY KEY (TIMESTAMP, DEVICE_ID)) WITHOUT ROWID");
  }

  private static void createTrainingMetricsTable(SQLiteDatabase db) {
    // Unified training metrics table with method_id for different calculation methods
    String createTableSQL =
        "CREATE TABLE IF NOT EXISTS daily_training_metrics (LOCAL_DATE INTEGER NOT NULL, DEVICE_ID INTEGER NOT NULL, METHOD_ID INTEGER NOT NULL, TRIMP_SCORE REAL, TIME_LOW_SECONDS REAL DEFAULT 0, TIME_MODERATE_SECONDS REAL DEFAULT 0, TIME_HIGH_SECONDS REAL DEFAULT 0, SCORE_LOW REAL DEFAULT 0, SCORE_MODERATE REAL DEFAULT 0, SCORE_HIGH REAL DEFAULT 0, ZONE_LOW_PERCENT REAL, ZONE_MODERATE_PERCENT REAL, ZONE_HIGH_PERCENT REAL, ROLLING_ZONE_LOW_PERCENT REAL, ROLLING_ZONE_MODERATE_PERCENT REAL, ROLLING_ZONE_HIGH_PERCENT REAL, ROLLING_ZONE_ACHIEVEMENT_LOW REAL, ROLLING_ZONE_ACHIEVEMENT_MODERATE REAL, ROLLING_ZONE_ACHIEVEMENT_HIGH REAL, DAILY_ZONE_ACHIEVEMENT_LOW REAL, DAILY_ZONE_ACHIEVEMENT_MODERATE REAL, DAILY_ZONE_ACHIEVEMENT_HIGH REAL, ROLLING_SCORE_LOW_PAI REAL, ROLLING_SCORE_MODERATE_PAI REAL, ROLLING_SCORE_HIGH_PAI REAL, ROLLING_SCORE_LOW_EWMA REAL, ROLLING_SCORE_MODERATE_EWMA REAL, ROLLING_SCORE_HIGH_EWMA REAL, ROLLING_SCORE_LOW REAL, ROLLING_SCORE_MODERATE REAL, ROLLING_SCORE_HIGH REAL, ROLLING_TIME_LOW_SECONDS REAL, ROLLING_TIME_MODERATE_SECONDS REAL, ROLLING_TIME_HIGH_SECONDS REAL, POLARIZED_SCORE REAL, ROLLING_POLARIZED_SCORE REAL, TRIMP_EWMA_7D REAL, TRIMP_EWMA_30D REAL, TRIMP_ACWR REAL, LAST_UPDATED INTEGER DEFAULT (strftime('%s','now')), PRIMARY KEY (LOCAL_DATE, DEVICE_ID, METHOD_ID))";

    // One row per date, device and method, so each method keeps its own figures for a day.
    db.execSQL(createTableSQL);
  }

  private static void createRestingHearRateTable(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS daily_rhr (LOCAL_DATE INTEGER NOT NULL, DEVICE_ID INTEGER NOT NULL, RHR_VALUE INTEGER NOT NULL, STRATEGY_USED TEXT, SAMPLE_SIZE INTEGER DEFAULT 0, RHR_7D_EWMA REAL, RHR_30D_EWMA REAL, RHR_ACWR REAL, CALCULATED_AT INTEGER DEFAULT (strftime('%s','now')), LAST_UPDATED INTEGER DEFAULT (strftime('%s','now')), PRIMARY KEY (LOCAL_DATE, DEVICE_ID))");
  }

  private static void createHrvSamplesTable(SQLiteDatabase db) {
    // Raw HRV samples
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS hrv_samples (TIMESTAMP INTEGER NOT NULL, DEVICE_ID INTEGER NOT NULL, HRV_VALUE INTEGER NOT NULL, LOCAL_DATE INTEGER NOT NULL, MINUTE_OF_DAY INTEGER NOT NULL, SYNCED_AT INTEGER DEFAULT (strftime('%s','now')), PRIMARY KEY (TIMESTAMP, DEVICE_ID)) WITHOUT ROWID");
  }

  private static void createDailyHrvTable(SQLiteDatabase db) {
    // Daily processed HRV data - daily averages and EWMA calculations
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS daily_hrv (DEVICE_ID INTEGER NOT NULL, LOCAL_DATE INTEGER NOT NULL, HRV_AVG REAL NOT NULL, SAMPLE_SIZE INTEGER DEFAULT 0, HRV_7D_EWMA REAL, HRV_30D_EWMA REAL, HRV_ACWR REAL, CALCULATED_AT INTEGER DEFAULT (strftime('%s','now')), PRIMARY KEY (DEVICE_ID, LOCAL_DATE))");
  }

  private static void createCalculationTrackerTable(SQLiteDatabase db) {
    // last_processed_timestamp holds milliseconds, going by the conversion in
    // migrateCalculationTracker. The last_updated default, strftime('%s','now'), is in seconds.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS calculation_tracker (device_id INTEGER NOT NULL, calculation_type TEXT NOT NULL, last_processed_timestamp INTEGER DEFAULT 0, last_updated INTEGER DEFAULT (strftime('%s','now')), PRIMARY KEY (device_id, calculation_type))");
  }

  private static void createAppPreferencesTable(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS app_preferences (id INTEGER PRIMARY KEY AUTOINCREMENT, setting_key TEXT UNIQUE NOT NULL, setting_value TEXT, setting_type TEXT NOT NULL, category TEXT NOT NULL, last_modified INTEGER DEFAULT (strftime('%s','now')))");
  }

  public static void createIndexes(SQLiteDatabase db) {
    try {
      // Device indexes
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_manufacturer ON devices (MANUFACTURER)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_model ON devices (MODEL)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_manufacturer_model ON devices (MANUFACTURER, MODEL)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_name ON devices (NAME)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_package ON devices (PACKAGE_NAME)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_type ON devices (TYPE)");

      // Heart rate indexes
      db.execSQL(
          "CREATE INDEX IF NOT EXISTS idx_heartrates_timestamp_device ON heart_rate_samples (TIMESTAMP, DEVICE_ID)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_heartrates_local_date ON heart_rate_samples (LOCAL_DATE)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_heartrates_minute_of_day ON heart_rate_samples (MINUTE_OF_DAY)");
      db.execSQL(
          "CREATE INDEX IF NOT EXISTS idx_heartrates_device_date ON heart_rate_samples (DEVICE_ID, LOCAL_DATE)");

      // HRV samples indexes
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_timestamp_device ON hrv_samples (TIMESTAMP, DEVICE_ID)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_local_date ON hrv_samples (LOCAL_DATE)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_minute_of_day ON hrv_samples (MINUTE_OF_DAY)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_device_date ON hrv_samples (DEVICE_ID, LOCAL_DATE)");

      // Daily HRV indexes
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_hrv_date ON daily_hrv (LOCAL_DATE)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_hrv_device ON daily_hrv (DEVICE_ID)");

      // Training metrics indexes
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_training_metrics_date ON daily_training_metrics (LOCAL_DATE)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_training_metrics_method ON daily_training_metrics (METHOD_ID)");
      db.execSQL(
          "CREATE INDEX IF NOT EXISTS idx_training_metrics_device_method ON daily_training_metrics (DEVICE_ID, METHOD_ID)");

      // Daily RHR indexes
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_rhr_date ON daily_rhr (LOCAL_DATE)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_rhr_device ON daily_rhr (DEVICE_ID)");

      // Calculation tracker indexes
      db.execSQL(
          "CREATE INDEX IF NOT EXISTS idx_tracker_device ON calculation_tracker (device_id)");
      db.execSQL(
          "CREATE INDEX IF NOT EXISTS idx_tracker_type ON calculation_tracker (calculation_type)");

      // App preferences indexes
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_preferences_key ON app_preferences (setting_key)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_preferences_category ON app_preferences (category)");

      AppLogger.debug(TAG, "All indexes created successfully");
    } catch (Exception e) {
      AppLogger.error(TAG, "Error creating indexes", e);
    }
  }

  /**
   * Picks the font of the family whose style is closest to the requested one.
   *
   * @param family font family to search
   * @param style bit 1 requests bold, bit 2 requests italic
   * @return the closest matching font
   */
  public static Font closestFont(FontFamily family, int style) {
    // Weight 700 is bold, 400 normal; slant 1 is italic, 0 upright
    FontStyle requested = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
    // The first font is the starting best. A later font replaces it only at a strictly smaller
    // distance, so ties keep the earlier one.
    Font best = family.getFont(0);
    int bestDistance = styleDistance(requested, best.getStyle());
    for (int index = 1; index < family.getSize(); index++) {
      Font candidate = family.getFont(index);
      int distance = styleDistance(requested, candidate.getStyle());
      if (distance < bestDistance) {
        best = candidate;
        bestDistance = distance;
      }
    }
    return best;
  }

  /**
   * Counts rows in a table.
   *
   * @param db SQLiteDatabase instance
   * @param tableName Name of table to count
   * @return Number of rows, or 0 if error
   */
  public static int countRows(SQLiteDatabase db, String tableName) {
    Cursor cursor = null;
    try {
      // The table name is joined into the SQL because SQLite cannot bind identifiers, only values.
      cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
      if (cursor.moveToFirst()) {
        return cursor.getInt(0);
      }
    } catch (Exception e) {
      AppLogger.error(TAG, "Error getting count from " + tableName, e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // A missing table also ends here, so 0 does not tell an empty table from an absent one.
    return 0;
  }

  /** Distance between two font styles: one point per 100 weight units, two for a slant mismatch. */
  public static int styleDistance(FontStyle first, FontStyle second) {
    // Example: requested (700, upright) against (400, italic) gives 300 / 100 + 2 = 5, and against
    // (500, upright) gives 2. Integer division scores weights less than 100 apart as 0.
    return Math.abs(first.getWeight() - second.getWeight()) / 100 + (first.getSlant() == second.getSlant() ? 0 : 2);
  }

  public static Path linePath(float startX, float startY, float endX, float endY) {
    Path path = new Path();
    path.moveTo(startX, startY);
    path.lineTo(endX, endY);
    return path;
  }

  public static Mass grams(double value) {
    return new Mass(value, MassUnit.GRAMS);
  }

  public static Energy kilocalories(double value) {
    return new Energy(value, EnergyUnit.KILOCALORIES);
  }

  public static Mass kilograms(double value) {
    return new Mass(value, MassUnit.KILOGRAMS);
  }

  /** Opens a class path resource without caching, or returns null if it does not exist. */
  public static InputStream openResource(String path) {
    try {
      ClassLoader classLoader = DatabaseInitializer.class.getClassLoader();
      if (classLoader == null) {
        // A null class loader means the bootstrap loader, so the system loader's resources are
        // searched instead.
        return ClassLoader.getSystemResourceAsStream(path);
      }
      URL resource = classLoader.getResource(path);
      if (resource == null) {
        return null;
      }
      URLConnection connection = resource.openConnection();
      // With caches off, each call gets its own connection rather than one shared through the URL
      // cache.
      connection.setUseCaches(false);
      return connection.getInputStream();
    } catch (Throwable thrown) {
      // Checked exceptions such as IOException leave this method unchanged but undeclared. The
      // throw in front only tells the compiler that the method ends here.
      throw sneakyThrow(thrown);
    }
  }

  public static Speed metersPerSecond(double value) {
    return new Speed(value, SpeedUnit.METERS_PER_SECOND);
  }

  /**
   * Checks if calculation_tracker table needs migration from date to timestamp column.
   *
   * <p>Performs smart migration: if old table exists, converts all date values to threshold
   * timestamps.
   *
   * @param db SQLiteDatabase instance
   */
  public static void migrateCalculationTracker(SQLiteDatabase db) {
    try {
      // Check if we need to migrate from date to timestamp column
      Cursor cursor = db.rawQuery("PRAGMA table_info(calculation_tracker)", null);

      boolean hasDateColumn = false;
      boolean hasTimestampColumn = false;

      while (cursor.moveToNext()) {
        String columnName = cursor.getString(1); // Column name is at index 1
        if ("last_processed_date".equals(columnName)) {
          hasDateColumn = true;
        }
        if ("last_processed_timestamp".equals(columnName)) {
          hasTimestampColumn = true;
        }
      }
      cursor.close();

      // Migration scenarios:
      // 1. Has timestamp column → already migrated, skip
      // 2. Has date column but no timestamp → migrate from date to timestamp
      // 3. Has neither → new table, will be created with timestamp

      if (hasTimestampColumn) {
        // A table with both columns also takes this branch. The old date column is never dropped.
        AppLogger.debug(TAG, "calculation_tracker already has timestamp column, skipping migration");
        return;
      }

      if (!hasDateColumn) {
        AppLogger.debug(TAG, "calculation_tracker has neither date nor timestamp column, assuming new table");
        return;
      }

      // Migrate from date to timestamp column
      AppLogger.info(TAG, "Migrating calculation_tracker from date to timestamp...");

      // ALTER and UPDATE share one transaction. If the UPDATE fails, the added column is rolled
      // back too, so the next start still sees only the date column and tries again. Example: date
      // 1 becomes 1 * 86,400,000 + 86,399,999 = 172,799,999 ms, and date 0 stays 0.
      db.beginTransaction();
      try {
        // Add new timestamp column (existing rows get 0)
        db.execSQL(
            "ALTER TABLE calculation_tracker ADD COLUMN last_processed_timestamp INTEGER DEFAULT 0");

        // Convert existing date values to threshold timestamps
        // Date N -> Timestamp for end of day N (23:59:59.999)
        db.execSQL("UPDATE calculation_tracker SET last_processed_timestamp = CASE WHEN last_processed_date = 0 THEN 0 ELSE (CAST(last_processed_date AS INTEGER) * 24 * 3600 * 1000) + (24 * 3600 * 1000 - 1) END");

        AppLogger.info(
            TAG, "Successfully migrated " + countRows(db, "calculation_tracker") + " records");

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      AppLogger.error(TAG, "Error checking calculation_tracker structure", e);
    }
  }

  /**
   * Checks if we need to perform the v1→v2 migration to remove IDENTIFIER column.
   *
   * <p>This detects if the old devices table with IDENTIFIER column exists.
   *
   * @param db SQLiteDatabase instance
   * @return true if migration is needed, false otherwise
   */
  public static boolean needsV2Migration(SQLiteDatabase db) {
    Cursor cursor = null;
    try {
      // Check if devices table has IDENTIFIER column (v1 schema)
      cursor = db.rawQuery("PRAGMA table_info(devices)", null);

      // A missing devices table gives no rows, so a new database reports false. An error also
      // reports false, which skips the migration.
      while (cursor.moveToNext()) {
        String columnName = cursor.getString(1); // Column name is at index 1
        if ("IDENTIFIER".equals(columnName)) {
          AppLogger.debug(TAG, "Found IDENTIFIER column - migration to v2 needed");
          return true;
        }
      }
    } catch (Exception e) {
      AppLogger.error(TAG, "Error checking for IDENTIFIER column", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return false;
  }

  /**
   * Builds deduplication mapping: oldId → canonicalId.
   *
   * <p>Scans devices ordered by (MANUFACTURER, MODEL, _id). For each group, keeps the lowest ID
   * as canonical and maps all other IDs in that group to it.
   *
   * @param db SQLiteDatabase instance
   * @return HashMap with oldId → canonicalId mappings
   */
  public static HashMap<Long, Long> buildDeviceIdMap(SQLiteDatabase db) {
    HashMap<Long, Long> idMap = new HashMap<>();
    Cursor cursor = null;
    try {
      String query =
          "SELECT _id, MANUFACTURER, MODEL FROM devices ORDER BY MANUFACTURER, MODEL, _id";

      cursor = db.rawQuery(query, null);

      String currentManufacturer = null;
      String currentModel = null;
      Long canonicalId = null;

      // Example: rows ordered (1, Acme, X1), (4, Acme, X1), (2, Acme, X2) give {1→1, 4→1, 2→2}.
      // Every ID is a key, and each canonical ID maps to itself.
      while (cursor.moveToNext()) {
        long oldId = cursor.getLong(0);
        String manufacturer = cursor.getString(1);
        String model = cursor.getString(2);

        // Handle nulls
        if (manufacturer == null) manufacturer = "Unknown";
        if (model == null) model = "Unknown";

        // Normalize for comparison
        manufacturer = manufacturer.trim().replaceAll("\\s+", " ");
        model = model.trim().replaceAll("\\s+", " ");

        // If manufacturer or model changed, this is a new canonical device
        if (!manufacturer.equals(currentManufacturer) || !model.equals(currentModel)) {
          // Only the previous row's group is compared, so rows join one group only when they are
          // next to each other in the ORDER BY result. Normalizing happens after the sort.
          currentManufacturer = manufacturer;
          currentModel = model;
          canonicalId = oldId; // First device in this group becomes canonical
        }

        // Map this device ID to canonical ID
        idMap.put(oldId, canonicalId);
      }

      AppLogger.debug(TAG, "Built mapping: " + idMap.size() + " devices mapped");
    } catch (Exception e) {
      AppLogger.error(TAG, "Error building deduplication mapping", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // An empty table gives an empty map. After an error, the map holds only the rows read before
    // it.
    return idMap;
  }

  /**
   * Copies unique devices to new table.
   *
   * <p>Only copies devices that are canonical (mapped to themselves in idMap).
   *
   * @param db SQLiteDatabase instance
   * @param idMap Deduplication mapping from buildDeviceIdMap()
   * @return Number of devices copied
   */
  public static int copyUniqueDevices(SQLiteDatabase db, HashMap<Long, Long> idMap) {
    // Get set of canonical IDs (unique values in the map)
    HashSet<Long> canonicalIds = new HashSet<>(idMap.values());

    SQLiteStatement stmt = null;
    int copiedCount = 0;
    try {
      // Prepare insert statement (no IDENTIFIER column in v2)
      String insertSql =
          "INSERT INTO devices_new (_id, NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME, CREATED_AT) SELECT _id, NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME, CREATED_AT FROM devices WHERE _id = ?";

      stmt = db.compileStatement(insertSql);

      // The _id is copied unchanged, so foreign keys remapped to a canonical ID point at an
      // existing row. HashSet order is unspecified, which does not matter because every insert
      // names its _id.
      for (Long canonicalId : canonicalIds) {
        stmt.bindLong(1, canonicalId);
        stmt.execute();
        stmt.clearBindings();
        copiedCount++;
      }
    } catch (Exception e) {
      AppLogger.error(TAG, "Error copying unique devices", e);
      throw new RuntimeException("Error copying unique devices", e);
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
    return copiedCount;
  }

  /**
   * Remaps foreign keys in a table based on deduplication mapping.
   *
   * <p>For each duplicate pair (oldId != canonicalId), updates all foreign keys from oldId
   * to canonicalId with one UPDATE statement per pair.
   *
   * @param db SQLiteDatabase instance
   * @param tableName Name of table to update (e.g., "heart_rate_samples")
   * @param idMap Deduplication mapping from buildDeviceIdMap()
   */
  public static void remapForeignKeys(
      SQLiteDatabase db, String tableName, HashMap<Long, Long> idMap) {
    // Check if table exists
    Cursor tableCheck = null;
    // Exceptions from this query are not caught here. They reach migrateToV2 and roll back its
    // transaction.
    try {
      tableCheck = db.rawQuery(
          "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
          new String[] {tableName});

      if (!tableCheck.moveToFirst()) {
        AppLogger.debug(TAG, "Table " + tableName + " does not exist, skipping");
        return;
      }
    } finally {
      if (tableCheck != null) {
        tableCheck.close();
      }
    }

    // Remap foreign keys
    int totalUpdated = 0;
    for (HashMap.Entry<Long, Long> entry : idMap.entrySet()) {
      long oldId = entry.getKey();
      long canonicalId = entry.getValue();

      // Skip if oldId is already the canonical ID
      if (oldId == canonicalId) continue;

      // Update all foreign keys from oldId to canonicalId
      ContentValues values = new ContentValues();
      // "DEVICE_ID" also matches calculation_tracker's device_id, because SQLite column names are
      // not case-sensitive.
      values.put("DEVICE_ID", canonicalId);

      // If a moved row has the same primary key as a row already stored for the canonical ID, the
      // moved row replaces it. An example is a heart_rate_samples row with the same TIMESTAMP.
      int updated = db.updateWithOnConflict(tableName, values,
          "DEVICE_ID = ?",
          new String[]{String.valueOf(oldId)}, SQLiteDatabase.CONFLICT_REPLACE);

      totalUpdated += updated;
    }

    if (totalUpdated > 0) {
      AppLogger.info(TAG, "Updated " + totalUpdated + " foreign keys in " + tableName);
    }
  }

  /**
   * Performs the v1→v2 migration to remove IDENTIFIER column and deduplicate devices.
   *
   * <p>This is a complex transactional migration that:
   * 1. Builds mapping of duplicate IDs to canonical IDs
   * 2. Creates new devices_new table without IDENTIFIER
   * 3. Copies unique devices to devices_new
   * 4. Remaps foreign keys in ALL tables
   * 5. Drops old table and renames new one
   *
   * @param db SQLiteDatabase instance
   */
  public static void migrateToV2(SQLiteDatabase db) {
    AppLogger.info(TAG, "=== Starting migration to schema v2 ===");

    // Pre-migration metrics
    int deviceCountBefore = countRows(db, "devices");
    // These counts run outside the transaction. A missing table counts as 0 after a logged error.
    int hrCountBefore = countRows(db, "heart_rate_samples");
    int hrvCountBefore = countRows(db, "hrv_samples");

    AppLogger.info(
        TAG,
        String.format(
            "Before migration: %d devices, %d HR records, %d HRV records",
            deviceCountBefore, hrCountBefore, hrvCountBefore));

    db.beginTransaction();
    try {
      // STEP 1: Build deduplication mapping
      HashMap<Long, Long> idMap = buildDeviceIdMap(db);
      // The map must be read from the old table before the drop in step 5. An empty map copies no
      // devices and remaps nothing.
      AppLogger.info(TAG, "Built mapping for " + idMap.size() + " devices");

      // STEP 2: Create new devices table (no IDENTIFIER column)
      db.execSQL(
          "CREATE TABLE devices_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, MANUFACTURER TEXT NOT NULL, MODEL TEXT, TYPE INTEGER DEFAULT 0, PACKAGE_NAME TEXT NOT NULL, CREATED_AT INTEGER DEFAULT (strftime('%s','now')), UNIQUE(MANUFACTURER, MODEL))");

      // STEP 3: Copy unique devices to devices_new
      int uniqueDevicesCopied = copyUniqueDevices(db, idMap);
      AppLogger.info(
          TAG,
          "Copied "
              + uniqueDevicesCopied
              + " unique devices to new table");

      // STEP 4: Remap foreign keys in all tables
      remapForeignKeys(db, "heart_rate_samples", idMap);
      remapForeignKeys(db, "hrv_samples", idMap);
      remapForeignKeys(db, "daily_training_metrics", idMap);
      remapForeignKeys(db, "daily_rhr", idMap);
      remapForeignKeys(db, "daily_hrv", idMap);
      remapForeignKeys(db, "calculation_tracker", idMap);

      // STEP 5: Swap tables
      db.execSQL("DROP TABLE devices");
      // This runs after the DROP because the name devices must be free. The CREATE of devices_new
      // has no IF NOT EXISTS; a failed earlier run rolled it back, so the name is unused.
      db.execSQL("ALTER TABLE devices_new RENAME TO devices");

      // Post-migration metrics
      int deviceCountAfter = countRows(db, "devices");
      int hrCountAfter = countRows(db, "heart_rate_samples");
      int hrvCountAfter = countRows(db, "hrv_samples");

      AppLogger.info(
          TAG,
          String.format(
              "After migration: %d devices (was %d), %d HR records (was %d), %d HRV records (was %d)",
              deviceCountAfter,
              deviceCountBefore,
              hrCountAfter,
              hrCountBefore,
              hrvCountAfter,
              hrvCountBefore));

      db.setTransactionSuccessful();
      AppLogger.info(TAG, "=== Migration to v2 completed successfully ===");
    } catch (Exception e) {
      AppLogger.error(TAG, "Error during migration to v2", e);
      // The finally ends the transaction without success, undoing every step. The caller sees this
      // exception.
      throw new RuntimeException("Migration failed", e);
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onCloseMenu(MenuBuilder item, boolean all) {}

  @Override
  public boolean onOpenSubMenu(MenuBuilder item) {
    return false;
  }

  @Override
  public CharSequence provideSummary(Preference preference) {
    ListPreference listPreference = (ListPreference) preference;
    return TextUtils.isEmpty(listPreference.getEntry()) ? listPreference.getContext().getString(2131820774) : listPreference.getEntry();
  }

  @Override
  public void receive(int code, Serializable data) {}

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is erased, so the original
    // exception object is thrown as it is.
    throw (T) thrown;
  }
}
