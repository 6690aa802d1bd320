package app.codec;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import k6.h1_2;
import k6.n0_2;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.SymbolLayer;
import org.cydarel.paiesque.R;

import q1.c0_2;
import q1.d0_2;
import q1.p_2;

import s3.j0_2;

import s6.m_2;
import s6.o_2;

import app.core.l_2;

import z6.q_2;
import z6.r_2;

import z7.n_2;

import app.log.AppLogger;

public class DatabaseMigrator implements d, rc.c_2, r3.a_2, o_2, t3.a_2, u3.c_2, i8.h, q_2 {
    public static DatabaseMigrator fallbackInstance;
    public static DatabaseMigrator defaultInstance;
    public final int mode;

    public DatabaseMigrator(int mode) {
        this.mode = mode;
    }

    public DatabaseMigrator(View view) {
        this.mode = 2;
        new n0.l_2(view).c = view;
    }

    public DatabaseMigrator() {
        this.mode = 25;
    }

    public static boolean hasIdentifierColumn(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(devices)", null);
            while (cursor.moveToNext()) {
                String columnName = cursor.getString(1);
                if ("IDENTIFIER".equals(columnName)) {
                    AppLogger.debug("DatabaseInitializer", "Found IDENTIFIER column - migration to v2 needed");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error checking for IDENTIFIER column", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void migrateToSchemaV2(SQLiteDatabase db) {
        AppLogger.info("DatabaseInitializer", "Starting migration to schema v2");

        int deviceCountBefore = countRows(db, "devices");
        int hrCountBefore = countRows(db, "heart_rate_samples");
        int hrvCountBefore = countRows(db, "hrv_samples");

        AppLogger.info("DatabaseInitializer", String.format(
                "Before migration: %d devices, %d HR records, %d HRV records",
                deviceCountBefore, hrCountBefore, hrvCountBefore));

        db.beginTransaction();
        try {
            // Step 1: Build deduplication mapping
            HashMap<Long, Long> deviceIdMapping = buildDeviceDeduplicationMap(db);
            AppLogger.info("DatabaseInitializer", "Built mapping for " + deviceIdMapping.size() + " devices");

            // Step 2: Create new devices table with UNIQUE constraint
            db.execSQL("CREATE TABLE devices_new (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "NAME TEXT NOT NULL, " +
                    "MANUFACTURER TEXT NOT NULL, " +
                    "MODEL TEXT, " +
                    "TYPE INTEGER DEFAULT 0, " +
                    "PACKAGE_NAME TEXT NOT NULL, " +
                    "CREATED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                    "UNIQUE(MANUFACTURER, MODEL))");

            // Step 3: Copy unique devices to new table
            int uniqueDevices = copyUniqueDevices(db, deviceIdMapping);
            AppLogger.info("DatabaseInitializer", "Copied " + uniqueDevices + " unique devices to new table");

            // Step 4: Update foreign keys in all dependent tables
            remapDeviceIds(db, "heart_rate_samples", deviceIdMapping);
            remapDeviceIds(db, "hrv_samples", deviceIdMapping);
            remapDeviceIds(db, "daily_training_metrics", deviceIdMapping);
            remapDeviceIds(db, "daily_rhr", deviceIdMapping);
            remapDeviceIds(db, "daily_hrv", deviceIdMapping);
            remapDeviceIds(db, "calculation_tracker", deviceIdMapping);

            // Step 5: Drop old table and rename new one
            db.execSQL("DROP TABLE devices");
            db.execSQL("ALTER TABLE devices_new RENAME TO devices");

            // Verify migration
            int deviceCountAfter = countRows(db, "devices");
            int hrCountAfter = countRows(db, "heart_rate_samples");
            int hrvCountAfter = countRows(db, "hrv_samples");

            AppLogger.info("DatabaseInitializer", String.format(
                    "After migration: %d devices (was %d), %d HR records (was %d), %d HRV records (was %d)",
                    deviceCountAfter, deviceCountBefore,
                    hrCountAfter, hrCountBefore,
                    hrvCountAfter, hrvCountBefore));

            db.setTransactionSuccessful();
            AppLogger.info("DatabaseInitializer", "Migration to v2 completed successfully");

        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error during migration to v2", e);
            throw new RuntimeException("Migration failed", e);
        } finally {
            db.endTransaction();
        }
    }

    public static HashMap<Long, Long> buildDeviceDeduplicationMap(SQLiteDatabase db) {
        HashMap<Long, Long> mapping = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT _id, MANUFACTURER, MODEL FROM devices ORDER BY MANUFACTURER, MODEL, _id",
                    null);

            String lastManufacturer = null;
            String lastModel = null;
            Long keepId = null;

            while (cursor.moveToNext()) {
                long currentId = cursor.getLong(0);
                String manufacturer = cursor.getString(1);
                String model = cursor.getString(2);

                // Handle null values consistently
                if (manufacturer == null) manufacturer = "Unknown";
                if (model == null) model = "Unknown";

                // Clean and normalize for comparison
                manufacturer = manufacturer.trim().replaceAll("\\s+", " ");
                model = model.trim().replaceAll("\\s+", " ");

                // Check if this is a different device (based on cleaned manufacturer and model)
                if (!manufacturer.equals(lastManufacturer) ||
                        !model.equals(lastModel)) {
                    // New device, keep this ID
                    keepId = currentId;
                    lastManufacturer = manufacturer;
                    lastModel = model;
                }

                // Map current ID to the ID we're keeping
                mapping.put(currentId, keepId);
            }

            AppLogger.debug("DatabaseInitializer", "Built mapping: " + mapping.size() + " devices mapped");

        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error building deduplication mapping", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return mapping;
    }

    public static int copyUniqueDevices(SQLiteDatabase db, HashMap<Long, Long> deviceIdMapping) {
        // Get unique IDs we're keeping
        java.util.HashSet<Long> uniqueIds = new java.util.HashSet<>(deviceIdMapping.values());

        SQLiteStatement insertStmt = null;
        int count = 0;

        try {
            insertStmt = db.compileStatement(
                    "INSERT INTO devices_new (_id, NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME, CREATED_AT) " +
                            "SELECT _id, NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME, CREATED_AT " +
                            "FROM devices WHERE _id = ?");

            for (Long deviceId : uniqueIds) {
                insertStmt.bindLong(1, deviceId);
                insertStmt.execute();
                insertStmt.clearBindings();
                count++;
            }

        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error copying unique devices", e);
            throw e;
        } finally {
            if (insertStmt != null) insertStmt.close();
        }

        return count;
    }

    public static void remapDeviceIds(SQLiteDatabase db, String tableName, HashMap<Long, Long> deviceIdMapping) {
        // First check if the table exists
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{tableName});
            boolean tableExists = cursor.moveToFirst();
            cursor.close();

            if (!tableExists) {
                AppLogger.debug("DatabaseInitializer", "Table " + tableName + " does not exist, skipping");
                return;
            }
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            throw e;
        }

        int updatedRows = 0;

        for (Map.Entry<Long, Long> entry : deviceIdMapping.entrySet()) {
            long oldId = entry.getKey();
            long newId = entry.getValue();

            if (oldId != newId) {
                // Only update if IDs differ
                ContentValues values = new ContentValues();
                values.put("DEVICE_ID", newId);

                int rows = db.updateWithOnConflict(tableName, values, "DEVICE_ID = ?",
                        new String[]{String.valueOf(oldId)}, SQLiteDatabase.CONFLICT_REPLACE);
                updatedRows += rows;
            }
        }

        if (updatedRows > 0) {
            AppLogger.info("DatabaseInitializer", "Updated " + updatedRows + " foreign keys in " + tableName);
        }
    }

    public static int countRows(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error getting count from " + tableName, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    public static boolean hasOldEwmaColumns(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(daily_rhr)", null);
            while (cursor.moveToNext()) {
                String columnName = cursor.getString(1);
                if ("RHR_7D_EWMA".equals(columnName)) {
                    AppLogger.debug("DatabaseInitializer", "Found old column RHR_7D_EWMA - EWMA rename needed");
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error checking for old EWMA columns", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    public static void renameEwmaColumns(SQLiteDatabase db) {
        AppLogger.info("DatabaseInitializer", "Starting EWMA column rename migration");
        db.beginTransaction();
        try {

            // --- daily_rhr ---
            db.execSQL("CREATE TABLE daily_rhr_new (" +
                    "LOCAL_DATE INTEGER NOT NULL, " +
                    "DEVICE_ID INTEGER NOT NULL, " +
                    "RHR_VALUE INTEGER NOT NULL, " +
                    "STRATEGY_USED TEXT, " +
                    "SAMPLE_SIZE INTEGER DEFAULT 0, " +
                    "RHR_ACUTE_EWMA REAL, " +
                    "RHR_CHRONIC_EWMA REAL, " +
                    "RHR_ACWR REAL, " +
                    "CALCULATED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                    "LAST_UPDATED INTEGER DEFAULT (strftime('%s','now')), " +
                    "PRIMARY KEY (LOCAL_DATE, DEVICE_ID))");
            db.execSQL("INSERT INTO daily_rhr_new " +
                    "SELECT LOCAL_DATE, DEVICE_ID, RHR_VALUE, STRATEGY_USED, SAMPLE_SIZE, " +
                    "RHR_7D_EWMA, RHR_30D_EWMA, RHR_ACWR, CALCULATED_AT, LAST_UPDATED " +
                    "FROM daily_rhr");
            db.execSQL("DROP TABLE daily_rhr");
            db.execSQL("ALTER TABLE daily_rhr_new RENAME TO daily_rhr");
            AppLogger.info("DatabaseInitializer", "Renamed columns in daily_rhr");

            // --- daily_hrv ---
            db.execSQL("CREATE TABLE daily_hrv_new (" +
                    "DEVICE_ID INTEGER NOT NULL, " +
                    "LOCAL_DATE INTEGER NOT NULL, " +
                    "HRV_AVG REAL NOT NULL, " +
                    "SAMPLE_SIZE INTEGER DEFAULT 0, " +
                    "HRV_ACUTE_EWMA REAL, " +
                    "HRV_CHRONIC_EWMA REAL, " +
                    "HRV_ACWR REAL, " +
                    "CALCULATED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                    "PRIMARY KEY (DEVICE_ID, LOCAL_DATE))");
            db.execSQL("INSERT INTO daily_hrv_new " +
                    "SELECT DEVICE_ID, LOCAL_DATE, HRV_AVG, SAMPLE_SIZE, " +
                    "HRV_7D_EWMA, HRV_30D_EWMA, HRV_ACWR, CALCULATED_AT " +
                    "FROM daily_hrv");
            db.execSQL("DROP TABLE daily_hrv");
            db.execSQL("ALTER TABLE daily_hrv_new RENAME TO daily_hrv");
            AppLogger.info("DatabaseInitializer", "Renamed columns in daily_hrv");

            // --- daily_training_metrics ---
            db.execSQL("CREATE TABLE daily_training_metrics_new (" +
                            "LOCAL_DATE INTEGER NOT NULL, " +
                            "DEVICE_ID INTEGER NOT NULL, " +
                            "METHOD_ID INTEGER NOT NULL, " +
                            "TRIMP_SCORE REAL, " +
                            "TIME_LOW_SECONDS REAL DEFAULT 0, " +
                            "TIME_MODERATE_SECONDS REAL DEFAULT 0, " +
                            "TIME_HIGH_SECONDS REAL DEFAULT 0, " +
                            "SCORE_LOW REAL DEFAULT 0, " +
                            "SCORE_MODERATE REAL DEFAULT 0, " +
                            "SCORE_HIGH REAL DEFAULT 0, " +
                            "ZONE_LOW_PERCENT REAL, " +
                            "ZONE_MODERATE_PERCENT REAL, " +
                            "ZONE_HIGH_PERCENT REAL, " +
                            "ROLLING_ZONE_LOW_PERCENT REAL, " +
                            "ROLLING_ZONE_MODERATE_PERCENT REAL, " +
                            "ROLLING_ZONE_HIGH_PERCENT REAL, " +
                            "ROLLING_ZONE_ACHIEVEMENT_LOW REAL, " +
                            "ROLLING_ZONE_ACHIEVEMENT_MODERATE REAL, " +
                            "ROLLING_ZONE_ACHIEVEMENT_HIGH REAL, " +
                            "DAILY_ZONE_ACHIEVEMENT_LOW REAL, " +
                            "DAILY_ZONE_ACHIEVEMENT_MODERATE REAL, " +
                            "DAILY_ZONE_ACHIEVEMENT_HIGH REAL, " +
                            "ROLLING_SCORE_LOW_PAI REAL, " +
                            "ROLLING_SCORE_MODERATE_PAI REAL, " +
                            "ROLLING_SCORE_HIGH_PAI REAL, " +
                            "ROLLING_SCORE_LOW_EWMA REAL, " +
                            "ROLLING_SCORE_MODERATE_EWMA REAL, " +
                            "ROLLING_SCORE_HIGH_EWMA REAL, " +
                            "ROLLING_SCORE_LOW REAL, " +
                            "ROLLING_SCORE_MODERATE REAL, " +
                            "ROLLING_SCORE_HIGH REAL, " +
                            "ROLLING_TIME_LOW_SECONDS REAL, " +
                            "ROLLING_TIME_MODERATE_SECONDS REAL, " +
                            "ROLLING_TIME_HIGH_SECONDS REAL, " +
                            "POLARIZED_SCORE REAL, " +
                            "ROLLING_POLARIZED_SCORE REAL, " +
                            "TRIMP_EWMA_ACUTE REAL, " +
                            "TRIMP_EWMA_CHRONIC REAL, " +
                            "TRIMP_ACWR REAL, " +
                            "LAST_UPDATED INTEGER DEFAULT (strftime('%s','now')), " +
                            "PRIMARY KEY (LOCAL_DATE, DEVICE_ID, METHOD_ID))"
            );
            db.execSQL("INSERT INTO daily_training_metrics_new " +
                            "SELECT LOCAL_DATE, DEVICE_ID, METHOD_ID, TRIMP_SCORE, " +
                            "TIME_LOW_SECONDS, TIME_MODERATE_SECONDS, TIME_HIGH_SECONDS, " +
                            "SCORE_LOW, SCORE_MODERATE, SCORE_HIGH, " +
                            "ZONE_LOW_PERCENT, ZONE_MODERATE_PERCENT, ZONE_HIGH_PERCENT, " +
                            "ROLLING_ZONE_LOW_PERCENT, ROLLING_ZONE_MODERATE_PERCENT, ROLLING_ZONE_HIGH_PERCENT, " +
                            "ROLLING_ZONE_ACHIEVEMENT_LOW, ROLLING_ZONE_ACHIEVEMENT_MODERATE, ROLLING_ZONE_ACHIEVEMENT_HIGH, " +
                            "DAILY_ZONE_ACHIEVEMENT_LOW, DAILY_ZONE_ACHIEVEMENT_MODERATE, DAILY_ZONE_ACHIEVEMENT_HIGH, " +
                            "ROLLING_SCORE_LOW_PAI, ROLLING_SCORE_MODERATE_PAI, ROLLING_SCORE_HIGH_PAI, " +
                            "ROLLING_SCORE_LOW_EWMA, ROLLING_SCORE_MODERATE_EWMA, ROLLING_SCORE_HIGH_EWMA, " +
                            "ROLLING_SCORE_LOW, ROLLING_SCORE_MODERATE, ROLLING_SCORE_HIGH, " +
                            "ROLLING_TIME_LOW_SECONDS, ROLLING_TIME_MODERATE_SECONDS, ROLLING_TIME_HIGH_SECONDS, " +
                            "POLARIZED_SCORE, ROLLING_POLARIZED_SCORE, " +
                            "TRIMP_EWMA_7D, TRIMP_EWMA_30D, " +
                            "TRIMP_ACWR, LAST_UPDATED " +
                            "FROM daily_training_metrics"
            );
            db.execSQL("DROP TABLE daily_training_metrics");
            db.execSQL("ALTER TABLE daily_training_metrics_new RENAME TO daily_training_metrics");
            AppLogger.info("DatabaseInitializer", "Renamed columns in daily_training_metrics");
            db.setTransactionSuccessful();
            AppLogger.info("DatabaseInitializer", "EWMA column rename migration completed");
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error during EWMA column rename", e);
            throw new RuntimeException("EWMA rename migration failed", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds the daily_rhr and daily_hrv tables with the current schema, replacing the EWMA trend
     * columns with the ACUTE_MEAN/BASELINE/SWC trend columns.
     * Existing core values (RHR_VALUE, HRV_AVG) are preserved; the trend columns are left NULL.
     */
    public static void rebuildRhrHrvTrendColumns(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // --- daily_rhr ---
            db.execSQL(createRhrTableSql("daily_rhr_new", false));
            db.execSQL("INSERT INTO daily_rhr_new " +
                    "(LOCAL_DATE, DEVICE_ID, RHR_VALUE, STRATEGY_USED, SAMPLE_SIZE, CALCULATED_AT, LAST_UPDATED) " +
                    "SELECT LOCAL_DATE, DEVICE_ID, RHR_VALUE, STRATEGY_USED, SAMPLE_SIZE, CALCULATED_AT, LAST_UPDATED " +
                    "FROM daily_rhr");
            db.execSQL("DROP TABLE daily_rhr");
            db.execSQL("ALTER TABLE daily_rhr_new RENAME TO daily_rhr");

            // --- daily_hrv (only if the table exists) ---
            if (hasDailyHrvTable(db)) {
                db.execSQL(createHrvTableSql("daily_hrv_new", false));
                db.execSQL("INSERT INTO daily_hrv_new " +
                        "(DEVICE_ID, LOCAL_DATE, HRV_AVG, SAMPLE_SIZE, CALCULATED_AT) " +
                        "SELECT DEVICE_ID, LOCAL_DATE, HRV_AVG, SAMPLE_SIZE, CALCULATED_AT " +
                        "FROM daily_hrv");
                db.execSQL("DROP TABLE daily_hrv");
                db.execSQL("ALTER TABLE daily_hrv_new RENAME TO daily_hrv");
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error during RHR/HRV trend column rebuild", e);
            throw new RuntimeException("RHR/HRV trend column rebuild failed", e);
        } finally {
            db.endTransaction();
        }
    }

    public static boolean hasDailyHrvTable(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{"daily_hrv"});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static void createTables(SQLiteDatabase db) {
        try {
            if (hasIdentifierColumn(db)) {
                AppLogger.info("DatabaseInitializer", "Starting migration from schema v1 to v2 (removing IDENTIFIER column)");
                migrateToSchemaV2(db);
                AppLogger.info("DatabaseInitializer", "Migration to v2 completed successfully");
            }
            // Rename EWMA columns
            if (hasOldEwmaColumns(db)) {
                AppLogger.info("DatabaseInitializer", "Starting migration: RHR/HRV/TRIMP EWMA columns 7D/30D to ACUTE/CHRONIC");
                renameEwmaColumns(db);
                AppLogger.info("DatabaseInitializer", "EWMA column rename completed successfully");
            }

            // Replace RHR/HRV ACUTE/CHRONIC EWMA trend columns with plain-mean trend columns.
            boolean rhrTrendColumnsMissing = false;
            Cursor rhrColumnsCursor = null;
            try {
                rhrColumnsCursor = db.rawQuery("PRAGMA table_info(daily_rhr)", null);
                while (rhrColumnsCursor.moveToNext()) {
                    if ("RHR_ACUTE_EWMA".equals(rhrColumnsCursor.getString(1))) {
                        rhrTrendColumnsMissing = true;
                        break;
                    }
                }
            } catch (Exception e) {
                AppLogger.error("DatabaseInitializer", "Error checking for RHR EWMA columns", e);
            } finally {
                if (rhrColumnsCursor != null) rhrColumnsCursor.close();
            }
            if (rhrTrendColumnsMissing) {
                AppLogger.info("DatabaseInitializer", "Starting migration: RHR/HRV EWMA trend columns to plain means");
                rebuildRhrHrvTrendColumns(db);
                AppLogger.info("DatabaseInitializer", "RHR/HRV trend column rebuild completed successfully");
            }

            String rhrTable = createRhrTableSql("daily_rhr", true);

            String hrvTable = createHrvTableSql("daily_hrv", true);

            // Main tables
            db.execSQL("CREATE TABLE IF NOT EXISTS devices (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "NAME TEXT NOT NULL, " +
                    "MANUFACTURER TEXT, " +
                    "MODEL TEXT, " +
                    "TYPE INTEGER DEFAULT 0, " +
                    "PACKAGE_NAME TEXT, " +
                    "CREATED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                    "UNIQUE(NAME COLLATE NOCASE)" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS heart_rate_samples (" +
                    "TIMESTAMP INTEGER NOT NULL, " +
                    "DEVICE_ID INTEGER NOT NULL, " +
                    "HEART_RATE INTEGER NOT NULL, " +
                    "LOCAL_DATE INTEGER NOT NULL, " +
                    "MINUTE_OF_DAY INTEGER NOT NULL, " +
                    "SYNCED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                    "PRIMARY KEY (TIMESTAMP, DEVICE_ID)" +
                    ") WITHOUT ROWID");

            db.execSQL("CREATE TABLE IF NOT EXISTS daily_training_metrics (" +
                    "LOCAL_DATE INTEGER NOT NULL, " +
                    "DEVICE_ID INTEGER NOT NULL, " +
                    "METHOD_ID INTEGER NOT NULL, " +

                    // 1. Primary Score
                    "TRIMP_SCORE REAL, " +

                    // 2. PAI-style zone minutes
                    "TIME_LOW_SECONDS REAL DEFAULT 0, " +
                    "TIME_MODERATE_SECONDS REAL DEFAULT 0, " +
                    "TIME_HIGH_SECONDS REAL DEFAULT 0, " +

                    // 3. All 3 zone scores from TRIMP
                    "SCORE_LOW REAL DEFAULT 0, " +
                    "SCORE_MODERATE REAL DEFAULT 0, " +
                    "SCORE_HIGH REAL DEFAULT 0, " +

                    // 4. Daily Zone Distribution
                    "ZONE_LOW_PERCENT REAL, " +
                    "ZONE_MODERATE_PERCENT REAL, " +
                    "ZONE_HIGH_PERCENT REAL, " +

                    // 5. Rolling Zone Distribution
                    "ROLLING_ZONE_LOW_PERCENT REAL, " +
                    "ROLLING_ZONE_MODERATE_PERCENT REAL, " +
                    "ROLLING_ZONE_HIGH_PERCENT REAL, " +

                    // 6. Rolling PAI Scores
                    "ROLLING_SCORE_LOW_PAI REAL, " +
                    "ROLLING_SCORE_MODERATE_PAI REAL, " +
                    "ROLLING_SCORE_HIGH_PAI REAL, " +

                    // 7. Rolling Score EWMA
                    "ROLLING_SCORE_LOW_EWMA REAL, " +
                    "ROLLING_SCORE_MODERATE_EWMA REAL, " +
                    "ROLLING_SCORE_HIGH_EWMA REAL, " +

                    // 8. Rolling Score
                    "ROLLING_SCORE_LOW REAL, " +
                    "ROLLING_SCORE_MODERATE REAL, " +
                    "ROLLING_SCORE_HIGH REAL, " +

                    // 9. Rolling Time (Total Seconds in Zone for the rolling window)
                    "ROLLING_TIME_LOW_SECONDS REAL, " +
                    "ROLLING_TIME_MODERATE_SECONDS REAL, " +
                    "ROLLING_TIME_HIGH_SECONDS REAL, " +

                    // 10. Polarized Scores (Daily and Rolling)
                    "POLARIZED_SCORE REAL, " +
                    "ROLLING_POLARIZED_SCORE REAL, " +

                    // 11. Load Management - EWMA & ACWR
                    "TRIMP_EWMA_ACUTE REAL, " +
                    "TRIMP_EWMA_CHRONIC REAL, " +
                    "TRIMP_ACWR REAL, " +

                    // Metadata
                    "LAST_UPDATED INTEGER DEFAULT (strftime('%s','now')), " +

                    // 12. Period Zone Distribution
                    "PERIOD_ZONE_LOW_PERCENT REAL, " +
                    "PERIOD_ZONE_MODERATE_PERCENT REAL, " +
                    "PERIOD_ZONE_HIGH_PERCENT REAL, " +
                    "PERIOD_POLARIZED_SCORE REAL, " +
                    "PRIMARY KEY (LOCAL_DATE, DEVICE_ID, METHOD_ID)" +
                    ")");

            // Create daily_rhr table
            db.execSQL(rhrTable);


            db.execSQL("CREATE TABLE IF NOT EXISTS hrv_samples (" +
                    "TIMESTAMP INTEGER NOT NULL, " +
                    "DEVICE_ID INTEGER NOT NULL, " +
                    "HRV_VALUE INTEGER NOT NULL, " +
                    "LOCAL_DATE INTEGER NOT NULL, " +
                    "MINUTE_OF_DAY INTEGER NOT NULL, " +
                    "SYNCED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                    "PRIMARY KEY (TIMESTAMP, DEVICE_ID)" +
                    ") WITHOUT ROWID");

            // Create daily_hrv table
            db.execSQL(hrvTable);


            db.execSQL("CREATE TABLE IF NOT EXISTS calculation_tracker (" +
                    "device_id INTEGER NOT NULL, " +
                    "calculation_type TEXT NOT NULL, " +
                    "last_processed_timestamp INTEGER DEFAULT 0, " +
                    "last_updated INTEGER DEFAULT (strftime('%s','now')), " +
                    "PRIMARY KEY (device_id, calculation_type)" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS app_preferences (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "setting_key TEXT UNIQUE NOT NULL, " +
                    "setting_value TEXT, " +
                    "setting_type TEXT NOT NULL, " +
                    "category TEXT NOT NULL, " +
                    "last_modified INTEGER DEFAULT (strftime('%s','now'))" +
                    ")");

            migrateCalculationTrackerToTimestamp(db);

            addColumnIfMissing(db, "daily_rhr", "RHR_SWC_LOW");
            addColumnIfMissing(db, "daily_rhr", "RHR_SWC_HIGH");
            addColumnIfMissing(db, "daily_hrv", "HRV_SWC_LOW");
            addColumnIfMissing(db, "daily_hrv", "HRV_SWC_HIGH");

            addColumnIfMissing(db, "daily_training_metrics", "PERIOD_ZONE_LOW_PERCENT");
            addColumnIfMissing(db, "daily_training_metrics", "PERIOD_ZONE_MODERATE_PERCENT");
            addColumnIfMissing(db, "daily_training_metrics", "PERIOD_ZONE_HIGH_PERCENT");
            addColumnIfMissing(db, "daily_training_metrics", "PERIOD_POLARIZED_SCORE");

            dropObsoleteZoneColumns(db);

            AppLogger.debug("DatabaseInitializer", "All tables created/verified successfully");
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error creating tables", e);
            throw e;
        }
    }

    public static String createRhrTableSql(String tableName, boolean ifNotExists) {
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + tableName + " (" +
                "LOCAL_DATE INTEGER NOT NULL, " +
                "DEVICE_ID INTEGER NOT NULL, " +
                "RHR_VALUE INTEGER NOT NULL, " +
                "STRATEGY_USED TEXT, " +
                "SAMPLE_SIZE INTEGER DEFAULT 0, " +
                "RHR_ACUTE_MEAN REAL, " +
                "RHR_BASELINE REAL, " +
                "RHR_SWC_LOW REAL, " +
                "RHR_SWC_HIGH REAL, " +
                "CALCULATED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                "LAST_UPDATED INTEGER DEFAULT (strftime('%s','now')), " +
                "PRIMARY KEY (LOCAL_DATE, DEVICE_ID)" +
                ")";
    }

    public static String createHrvTableSql(String tableName, boolean ifNotExists) {
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + tableName + " (" +
                "DEVICE_ID INTEGER NOT NULL, " +
                "LOCAL_DATE INTEGER NOT NULL, " +
                "HRV_AVG REAL NOT NULL, " +
                "SAMPLE_SIZE INTEGER DEFAULT 0, " +
                "HRV_ACUTE_MEAN REAL, " +
                "HRV_BASELINE REAL, " +
                "HRV_SWC_LOW REAL, " +
                "HRV_SWC_HIGH REAL, " +
                "CALCULATED_AT INTEGER DEFAULT (strftime('%s','now')), " +
                "PRIMARY KEY (DEVICE_ID, LOCAL_DATE)" +
                ")";
    }

    public static void createIndexes(SQLiteDatabase db) {
        try {
            // devices
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_manufacturer ON devices (MANUFACTURER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_model ON devices (MODEL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_manufacturer_model ON devices (MANUFACTURER, MODEL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_name ON devices (NAME)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_package ON devices (PACKAGE_NAME)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_type ON devices (TYPE)");

            // heart_rate_samples
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_heartrates_timestamp_device ON heart_rate_samples (TIMESTAMP, DEVICE_ID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_heartrates_local_date ON heart_rate_samples (LOCAL_DATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_heartrates_minute_of_day ON heart_rate_samples (MINUTE_OF_DAY)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_heartrates_device_date ON heart_rate_samples (DEVICE_ID, LOCAL_DATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_date_timestamp ON heart_rate_samples (LOCAL_DATE, TIMESTAMP)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_date_hr ON heart_rate_samples (LOCAL_DATE, HEART_RATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_covering ON heart_rate_samples (LOCAL_DATE, TIMESTAMP, HEART_RATE, MINUTE_OF_DAY)");

            // hrv_samples
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_timestamp_device ON hrv_samples (TIMESTAMP, DEVICE_ID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_local_date ON hrv_samples (LOCAL_DATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_minute_of_day ON hrv_samples (MINUTE_OF_DAY)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_device_date ON hrv_samples (DEVICE_ID, LOCAL_DATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_date_timestamp ON hrv_samples (LOCAL_DATE, TIMESTAMP)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_covering ON hrv_samples (LOCAL_DATE, TIMESTAMP, HRV_VALUE, MINUTE_OF_DAY)");

            // daily_hrv
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_hrv_date ON daily_hrv (LOCAL_DATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_hrv_device ON daily_hrv (DEVICE_ID)");

            // daily_training_metrics
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_training_metrics_date ON daily_training_metrics (LOCAL_DATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_training_metrics_method ON daily_training_metrics (METHOD_ID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_training_metrics_device_method ON daily_training_metrics (DEVICE_ID, METHOD_ID)");

            // daily_rhr
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_rhr_date ON daily_rhr (LOCAL_DATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_rhr_device ON daily_rhr (DEVICE_ID)");

            // calculation_tracker
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tracker_device ON calculation_tracker (device_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tracker_type ON calculation_tracker (calculation_type)");

            // app_preferences
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_preferences_key ON app_preferences (setting_key)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_preferences_category ON app_preferences (category)");

            AppLogger.debug("DatabaseInitializer", "All indexes created successfully");
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error creating indexes", e);
        }
    }

    public static void dropObsoleteZoneColumns(SQLiteDatabase db) {
        String[] toDrop = {
                "DAILY_ZONE_ACHIEVEMENT_LOW",
                "DAILY_ZONE_ACHIEVEMENT_MODERATE",
                "DAILY_ZONE_ACHIEVEMENT_HIGH",
                "ROLLING_ZONE_ACHIEVEMENT_LOW",
                "ROLLING_ZONE_ACHIEVEMENT_MODERATE",
                "ROLLING_ZONE_ACHIEVEMENT_HIGH"
        };

        for (String column : toDrop) {
            try {
                Cursor cursor = db.rawQuery("PRAGMA table_info(" + "daily_training_metrics" + ")", null);
                boolean columnExists = false;
                try {
                    while (cursor.moveToNext()) {
                        if (column.equals(cursor.getString(1))) {
                            columnExists = true;
                        }
                    }
                } finally {
                    cursor.close();
                }
                if (!columnExists) {
                    continue;
                }
            } catch (Exception e) {
                AppLogger.error("DatabaseInitializer", "Error reading columns of daily_training_metrics", e);
                continue;
            }
            try {
                db.execSQL("ALTER TABLE daily_training_metrics DROP COLUMN " + column);
                AppLogger.info("DatabaseInitializer", "Dropped column " + column + " from daily_training_metrics");
            } catch (Exception e) {
                AppLogger.error("DatabaseInitializer", "Error dropping column " + column + " from daily_training_metrics", e);
            }
        }
    }

    public static void addColumnIfMissing(SQLiteDatabase db, String table, String name) {
        try {
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            boolean columnExists = false;
            try {
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(1))) {
                        columnExists = true;
                    }
                }
            } finally {
                cursor.close();
            }
            if (columnExists) {
                return;
            }
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error reading columns of " + table, e);
            return;
        }
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name + " REAL");
            AppLogger.info("DatabaseInitializer", "Added column " + name + " to " + table);
        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error adding column " + name + " to " + table, e);
        }
    }

    public static void migrateCalculationTrackerToTimestamp(SQLiteDatabase db) {
        try {
            // Check if old structure exists
            Cursor cursor = db.rawQuery("PRAGMA table_info(calculation_tracker)", null);
            boolean hasOldColumn = false;
            boolean hasNewColumn = false;

            while (cursor.moveToNext()) {
                String columnName = cursor.getString(1);
                if ("last_processed_date".equals(columnName)) {
                    hasOldColumn = true;
                }
                if ("last_processed_timestamp".equals(columnName)) {
                    hasNewColumn = true;
                }
            }
            cursor.close();

            // Skip if already migrated
            if (hasNewColumn) {
                AppLogger.debug("DatabaseInitializer", "calculation_tracker already has timestamp column, skipping migration");
                return;
            }

            // Skip if table doesn't exist or already new
            if (!hasOldColumn) {
                AppLogger.debug("DatabaseInitializer", "calculation_tracker has neither date nor timestamp column, assuming new table");
                return;
            }

            AppLogger.info("DatabaseInitializer", "Migrating calculation_tracker from date to timestamp...");

            // Use transaction for safety
            db.beginTransaction();
            try {
                // Add new column
                db.execSQL("ALTER TABLE calculation_tracker ADD COLUMN last_processed_timestamp INTEGER DEFAULT 0");

                // Convert existing DATE values to end-of-day timestamps
                db.execSQL("UPDATE calculation_tracker SET last_processed_timestamp = " +
                        "CASE WHEN last_processed_date = 0 THEN 0 " +
                        "ELSE (CAST(last_processed_date AS INTEGER) * 24 * 3600 * 1000) + (24 * 3600 * 1000 - 1) " +
                        "END");

                int rowCount = countRows(db, "calculation_tracker");
                AppLogger.info("DatabaseInitializer", "Successfully migrated " + rowCount + " records");

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            AppLogger.error("DatabaseInitializer", "Error checking calculation_tracker structure", e);
        }
    }

    @Override
    public CharSequence c(Preference preference) {
        ListPreference listPreference = (ListPreference) preference;
        return TextUtils.isEmpty(listPreference.getEntry()) ? listPreference.getContext().getString(R.string.not_set) : listPreference.getEntry();
    }

    @Override
    public g7.b_2 f(String contents, z6.a_2 format, int width, int height) throws r_2 {
        int[] alphanumericTable = b8.c_2.a;
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != z6.a_2.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got ".concat(String.valueOf(format)));
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
        }
        z7.l_2 ecLevel = z7.l_2.L;

        // Pick the most compact mode that can represent the contents
        n_2 dataMode;
        chooseMode:
        {
            kanjiCheck:
            {
                if ("Shift_JIS".equals("ISO-8859-1")) {
                    byte[] bytes;
                    try {
                        bytes = contents.getBytes("Shift_JIS");
                    } catch (UnsupportedEncodingException e) {
                        break kanjiCheck;
                    }
                    int length = bytes.length;
                    if (length % 2 == 0) {
                        for (int index = 0; index < length; index += 2) {
                            int leadByte = bytes[index] & 0xff;
                            if ((leadByte < 129 || leadByte > 159) && (leadByte < 224 || leadByte > 235)) {
                                break kanjiCheck;
                            }
                        }
                        dataMode = n_2.KANJI;
                        break chooseMode;
                    }
                }
            }
            boolean hasNumeric = false;
            boolean hasAlphanumeric = false;
            boolean needsByte = false;
            for (int index = 0; index < contents.length(); index++) {
                char ch = contents.charAt(index);
                if (ch >= '0' && ch <= '9') {
                    hasNumeric = true;
                } else if ((ch < '`' ? alphanumericTable[ch] : -1) == -1) {
                    needsByte = true;
                    break;
                } else {
                    hasAlphanumeric = true;
                }
            }
            if (needsByte) {
                dataMode = n_2.BYTE;
            } else if (hasAlphanumeric) {
                dataMode = n_2.ALPHANUMERIC;
            } else if (hasNumeric) {
                dataMode = n_2.NUMERIC;
            } else {
                dataMode = n_2.BYTE;
            }
        }

        g7.a_2 headerBits = new g7.a_2();
        headerBits.b(dataMode.a(), 4);
        g7.a_2 dataBits = new g7.a_2();
        switch (dataMode) {
            case NUMERIC: {
                int length = contents.length();
                int index = 0;
                while (index < length) {
                    int first = contents.charAt(index) - 48;
                    if (index + 2 < length) {
                        int second = contents.charAt(index + 1) - 48;
                        int third = contents.charAt(index + 2) - 48;
                        dataBits.b(first * 100 + second * 10 + third, 10);
                        index += 3;
                    } else if (index + 1 < length) {
                        int second = contents.charAt(index + 1) - 48;
                        dataBits.b(first * 10 + second, 7);
                        index += 2;
                    } else {
                        dataBits.b(first, 4);
                        index++;
                    }
                }
                break;
            }
            case ALPHANUMERIC: {
                int length = contents.length();
                int index = 0;
                while (index < length) {
                    char ch = contents.charAt(index);
                    int firstCode = ch < '`' ? alphanumericTable[ch] : -1;
                    if (firstCode == -1) {
                        throw new r_2();
                    }
                    if (index + 1 < length) {
                        char nextCh = contents.charAt(index + 1);
                        int secondCode = nextCh < '`' ? alphanumericTable[nextCh] : -1;
                        if (secondCode == -1) {
                            throw new r_2();
                        }
                        dataBits.b(firstCode * 45 + secondCode, 11);
                        index += 2;
                    } else {
                        dataBits.b(firstCode, 6);
                        index++;
                    }
                }
                break;
            }
            case BYTE: {
                byte[] bytes;
                try {
                    bytes = contents.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    throw new r_2(e);
                }
                for (byte value : bytes) {
                    dataBits.b(value, 8);
                }
                break;
            }
            case KANJI: {
                byte[] bytes;
                try {
                    bytes = contents.getBytes("Shift_JIS");
                } catch (UnsupportedEncodingException e) {
                    throw new r_2(e);
                }
                if (bytes.length % 2 != 0) {
                    throw new r_2("Kanji byte size not even");
                }
                int last = bytes.length - 1;
                for (int index = 0; index < last; index += 2) {
                    int leadByte = bytes[index] & 0xff;
                    int code = bytes[index + 1] & 0xff | leadByte << 8;
                    int subtracted;
                    if (code >= 33088 && code <= 40956) {
                        subtracted = code - 33088;
                    } else if (code >= 57408 && code <= 60351) {
                        subtracted = code - 49472;
                    } else {
                        subtracted = -1;
                    }
                    if (subtracted == -1) {
                        throw new r_2("Invalid byte sequence");
                    }
                    dataBits.b((subtracted >> 8) * 192 + (subtracted & 0xff), 13);
                }
                break;
            }
            default:
                throw new r_2("Invalid mode: ".concat(String.valueOf(dataMode)));
        }

        // Estimate the bits needed with version 1, then find the smallest version that fits
        z7.p_2 provisionalVersion = z7.p_2.c(1);
        int provisionalBits = headerBits.d + dataMode.b(provisionalVersion) + dataBits.d;
        for (int provisionalNumber = 1; provisionalNumber <= 40; provisionalNumber++) {
            z7.p_2 candidate = z7.p_2.c(provisionalNumber);
            b3.e_2 candidateBlocks = candidate.c[ecLevel.ordinal()];
            int candidateBlockCount = 0;
            for (c7.a_2 block : (c7.a_2[]) candidateBlocks.d) {
                candidateBlockCount += block.b;
            }
            if (candidate.d - candidateBlockCount * candidateBlocks.a < (provisionalBits + 7) / 8) {
                continue;
            }

            int bitsNeeded = headerBits.d + dataMode.b(candidate) + dataBits.d;
            for (int versionNumber = 1; versionNumber <= 40; versionNumber++) {
                z7.p_2 version = z7.p_2.c(versionNumber);
                b3.e_2[] ecBlocksByLevel = version.c;
                b3.e_2 versionBlocks = ecBlocksByLevel[ecLevel.ordinal()];
                int versionBlockCount = 0;
                for (c7.a_2 block : (c7.a_2[]) versionBlocks.d) {
                    versionBlockCount += block.b;
                }
                if (version.d - versionBlockCount * versionBlocks.a < (bitsNeeded + 7) / 8) {
                    continue;
                }

                int numTotalBytes = version.d;

                // Header, character count and data
                g7.a_2 finalBits = new g7.a_2();
                int headerSize = headerBits.d;
                finalBits.c(headerSize);
                for (int index = 0; index < headerSize; index++) {
                    finalBits.a(headerBits.d(index));
                }
                int numLetters = dataMode == n_2.BYTE ? dataBits.g() : contents.length();
                int countBits = dataMode.b(version);
                int countLimit = 1 << countBits;
                if (numLetters >= countLimit) {
                    throw new r_2(numLetters + " is bigger than " + (countLimit - 1));
                }
                finalBits.b(numLetters, countBits);
                int dataSize = dataBits.d;
                finalBits.c(finalBits.d + dataSize);
                for (int index = 0; index < dataSize; index++) {
                    finalBits.a(dataBits.d(index));
                }

                // Terminate and pad to capacity
                b3.e_2 ecBlocks = ecBlocksByLevel[ecLevel.ordinal()];
                int ecPerBlock = ecBlocks.a;
                c7.a_2[] blockGroups = (c7.a_2[]) ecBlocks.d;
                int totalBlocks = 0;
                for (c7.a_2 block : blockGroups) {
                    totalBlocks += block.b;
                }
                int numDataBytes = numTotalBytes - totalBlocks * ecPerBlock;
                int capacity = numDataBytes << 3;
                if (finalBits.d > capacity) {
                    throw new r_2("data bits cannot fit in the QR Code" + finalBits.d + " > " + capacity);
                }
                for (int index = 0; index < 4 && finalBits.d < capacity; index++) {
                    finalBits.a(false);
                }
                int bitsInLastByte = finalBits.d & 7;
                if (bitsInLastByte > 0) {
                    for (; bitsInLastByte < 8; bitsInLastByte++) {
                        finalBits.a(false);
                    }
                }
                int padBytes = numDataBytes - finalBits.g();
                for (int index = 0; index < padBytes; index++) {
                    finalBits.b((index & 1) == 0 ? 236 : 17, 8);
                }
                if (finalBits.d != capacity) {
                    throw new r_2("Bits size does not equal capacity");
                }

                // Split into blocks and add error correction
                int numRsBlocks = 0;
                for (c7.a_2 block : blockGroups) {
                    numRsBlocks += block.b;
                }
                if (finalBits.g() != numDataBytes) {
                    throw new r_2("Number of bits and data bytes does not match");
                }
                ArrayList<b8.a_2> blocks = new ArrayList<>(numRsBlocks);
                int dataBytesOffset = 0;
                int maxDataBytes = 0;
                int maxEcBytes = 0;
                for (int blockId = 0; blockId < numRsBlocks; blockId++) {
                    if (blockId >= numRsBlocks) {
                        throw new r_2("Block ID too large");
                    }
                    int blocksInGroup2 = numTotalBytes % numRsBlocks;
                    int blocksInGroup1 = numRsBlocks - blocksInGroup2;
                    int totalBytesInGroup1 = numTotalBytes / numRsBlocks;
                    int dataBytesInGroup1 = numDataBytes / numRsBlocks;
                    int dataBytesInGroup2 = dataBytesInGroup1 + 1;
                    int ecBytesInGroup1 = totalBytesInGroup1 - dataBytesInGroup1;
                    int ecBytesInGroup2 = totalBytesInGroup1 + 1 - dataBytesInGroup2;
                    if (ecBytesInGroup1 != ecBytesInGroup2) {
                        throw new r_2("EC bytes mismatch");
                    }
                    if (numRsBlocks != blocksInGroup1 + blocksInGroup2) {
                        throw new r_2("RS blocks mismatch");
                    }
                    if (numTotalBytes != (dataBytesInGroup2 + ecBytesInGroup2) * blocksInGroup2
                            + (dataBytesInGroup1 + ecBytesInGroup1) * blocksInGroup1) {
                        throw new r_2("Total bytes mismatch");
                    }
                    int dataBytesInBlock;
                    int ecBytesInBlock;
                    if (blockId < blocksInGroup1) {
                        dataBytesInBlock = dataBytesInGroup1;
                        ecBytesInBlock = ecBytesInGroup1;
                    } else {
                        dataBytesInBlock = dataBytesInGroup2;
                        ecBytesInBlock = ecBytesInGroup2;
                    }

                    byte[] dataBytes = new byte[dataBytesInBlock];
                    int bitOffset = dataBytesOffset << 3;
                    for (int byteIndex = 0; byteIndex < dataBytesInBlock; byteIndex++) {
                        int value = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            if (finalBits.d(bitOffset)) {
                                value = 1 << 7 - bit | value;
                            }
                            bitOffset++;
                        }
                        dataBytes[byteIndex] = (byte) value;
                    }

                    int[] toEncode = new int[dataBytesInBlock + ecBytesInBlock];
                    for (int index = 0; index < dataBytesInBlock; index++) {
                        toEncode[index] = dataBytes[index] & 0xff;
                    }
                    new l_2(i7.a_2.l).O(toEncode, ecBytesInBlock);
                    byte[] ecBytes = new byte[ecBytesInBlock];
                    for (int index = 0; index < ecBytesInBlock; index++) {
                        ecBytes[index] = (byte) toEncode[dataBytesInBlock + index];
                    }
                    blocks.add(new b8.a_2(dataBytes, ecBytes));
                    maxDataBytes = Math.max(maxDataBytes, dataBytesInBlock);
                    maxEcBytes = Math.max(maxEcBytes, ecBytesInBlock);
                    dataBytesOffset += dataBytesInBlock;
                }
                if (numDataBytes != dataBytesOffset) {
                    throw new r_2("Data bytes does not match offset");
                }

                // Interleave data and error correction bytes
                g7.a_2 interleaved = new g7.a_2();
                for (int index = 0; index < maxDataBytes; index++) {
                    for (b8.a_2 pair : blocks) {
                        byte[] pairData = pair.a;
                        if (index < pairData.length) {
                            interleaved.b(pairData[index], 8);
                        }
                    }
                }
                for (int index = 0; index < maxEcBytes; index++) {
                    for (b8.a_2 pair : blocks) {
                        byte[] pairEc = pair.b;
                        if (index < pairEc.length) {
                            interleaved.b(pairEc[index], 8);
                        }
                    }
                }
                if (numTotalBytes != interleaved.g()) {
                    throw new r_2("Interleaving error: " + numTotalBytes + " and " + interleaved.g() + " differ.");
                }

                // Choose the mask pattern with the lowest penalty
                int dimension = version.a * 4 + 17;
                ac.c0_2 matrix = new ac.c0_2(dimension, dimension, 2);
                int minPenalty = Integer.MAX_VALUE;
                int bestMaskPattern = -1;
                int maskPattern = 0;
                int matrixHeight;
                int matrixWidth;
                while (true) {
                    matrixHeight = matrix.g;
                    matrixWidth = matrix.d;
                    if (maskPattern >= 8) {
                        break;
                    }
                    b8.c_2.b(interleaved, ecLevel, version, maskPattern, matrix);
                    int penalty = b8.c_2.a(matrix, true);
                    penalty += b8.c_2.a(matrix, false);
                    byte[][] cells = (byte[][]) matrix.j;

                    // 2x2 blocks of the same color
                    int sameColorBlocks = 0;
                    for (int y = 0; y < matrixHeight - 1; y++) {
                        byte[] row = cells[y];
                        for (int x = 0; x < matrixWidth - 1; x++) {
                            byte value = row[x];
                            if (value == row[x + 1]) {
                                byte[] nextRow = cells[y + 1];
                                if (value == nextRow[x] && value == nextRow[x + 1]) {
                                    sameColorBlocks++;
                                }
                            }
                        }
                    }
                    penalty += sameColorBlocks * 3;

                    // 1:1:3:1:1 finder-like patterns with light space on one side
                    int finderPatterns = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        for (int x = 0; x < matrixWidth; x++) {
                            byte[] row = cells[y];
                            if (x + 6 < matrixWidth && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1
                                    && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1) {
                                boolean lightBefore = true;
                                int from = Math.max(x - 4, 0);
                                int to = Math.min(x, row.length);
                                for (int k = from; k < to; k++) {
                                    if (row[k] == 1) {
                                        lightBefore = false;
                                        break;
                                    }
                                }
                                if (lightBefore) {
                                    finderPatterns++;
                                } else {
                                    boolean lightAfter = true;
                                    int fromAfter = Math.max(x + 7, 0);
                                    int toAfter = Math.min(x + 11, row.length);
                                    for (int k = fromAfter; k < toAfter; k++) {
                                        if (row[k] == 1) {
                                            lightAfter = false;
                                            break;
                                        }
                                    }
                                    if (lightAfter) {
                                        finderPatterns++;
                                    }
                                }
                            }
                            if (y + 6 < matrixHeight && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                                    && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0
                                    && cells[y + 6][x] == 1) {
                                boolean lightAbove = true;
                                int from = Math.max(y - 4, 0);
                                int to = Math.min(y, cells.length);
                                for (int k = from; k < to; k++) {
                                    if (cells[k][x] == 1) {
                                        lightAbove = false;
                                        break;
                                    }
                                }
                                if (lightAbove) {
                                    finderPatterns++;
                                } else {
                                    boolean lightBelow = true;
                                    int fromBelow = Math.max(y + 7, 0);
                                    int toBelow = Math.min(y + 11, cells.length);
                                    for (int k = fromBelow; k < toBelow; k++) {
                                        if (cells[k][x] == 1) {
                                            lightBelow = false;
                                            break;
                                        }
                                    }
                                    if (lightBelow) {
                                        finderPatterns++;
                                    }
                                }
                            }
                        }
                    }
                    penalty += finderPatterns * 40;

                    // Balance of dark and light cells
                    int darkCells = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        byte[] row = cells[y];
                        for (int x = 0; x < matrixWidth; x++) {
                            if (row[x] == 1) {
                                darkCells++;
                            }
                        }
                    }
                    int totalCells = matrixHeight * matrixWidth;
                    int totalPenalty = Math.abs((darkCells << 1) - totalCells) * 10 / totalCells * 10 + penalty;
                    if (totalPenalty < minPenalty) {
                        minPenalty = totalPenalty;
                        bestMaskPattern = maskPattern;
                    }
                    maskPattern++;
                }
                b8.c_2.b(interleaved, ecLevel, version, bestMaskPattern, matrix);

                // Scale the matrix into the output with a quiet zone
                int quietZone = 4 << 1;
                int qrWidth = matrixWidth + quietZone;
                int qrHeight = quietZone + matrixHeight;
                int outputWidth = Math.max(width, qrWidth);
                int outputHeight = Math.max(height, qrHeight);
                int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
                int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
                int topPadding = (outputHeight - matrixHeight * multiple) / 2;
                g7.b_2 output = new g7.b_2(outputWidth, outputHeight);
                int outputY = topPadding;
                for (int inputY = 0; inputY < matrixHeight; inputY++) {
                    int outputX = leftPadding;
                    for (int inputX = 0; inputX < matrixWidth; inputX++) {
                        if (matrix.e(inputX, inputY) == 1) {
                            output.g(outputX, outputY, multiple, multiple);
                        }
                        outputX += multiple;
                    }
                    outputY += multiple;
                }
                return output;
            }
            throw new r_2("Data too big");
        }
        throw new r_2("Data too big");
    }

    @Override
    public void b(e_2 context) {
        int i;

        switch (this.mode) {
            case 0:
                String msg = context.a;
                i = context.d;
                int len = msg.length();
                int numDigits = 0;
                if (i < len) {
                    char c0 = msg.charAt(i);
                    while (a.a_2.E(c0) && i < len) {
                        numDigits++;
                        i++;
                        if (i < len) {
                            c0 = msg.charAt(i);
                        }
                    }
                }
                if (numDigits < 2) {
                    int lookahead = context.a();
                    int newMode = a.a_2.I(msg, context.d, 0);
                    switch (newMode) {
                        case 0:
                            if (a.a_2.F((char) lookahead)) {
                                context.d('\u00eb');
                                context.d((char) (lookahead - 127));
                                context.d++;
                            } else {
                                context.d((char) (lookahead + 1));
                                context.d++;
                            }
                            break;

                        case 1:
                            context.d('\u00e6');
                            context.e = 1;
                            break;

                        case 2:
                            context.d('\u00ef');
                            context.e = 2;
                            break;

                        case 3:
                            context.d('\u00ee');
                            context.e = 3;
                            break;

                        case 4:
                            context.d('\u00f0');
                            context.e = 4;
                            break;

                        case 5:
                            context.d('\u00e7');
                            context.e = 5;
                            break;

                        default:
                            throw new IllegalStateException("Illegal mode: " + newMode);
                    }
                } else {
                    int n1 = msg.charAt(context.d);
                    int n2 = msg.charAt(context.d + 1);

                    if (a.a_2.E((char) n1) && a.a_2.E((char) n2)) {
                        // Two digits packed into one codeword
                        n1 = (n1 - 48) * 10 + (n2 - 48) + 130;
                        context.d((char) n1);
                        context.d += 2;
                    } else {
                        throw new IllegalArgumentException(
                                "not digits: " + (char) n1 + (char) n2
                        );
                    }
                }
                break;
            default:
                StringBuilder buffer = new StringBuilder();
                while (context.b()) {
                    char c = context.a();
                    context.d++;
                    int count = encodeChar(c, buffer);
                    int groupCodewords = (buffer.length() / 3) * 2;
                    int rawCodewords = context.c.length() + groupCodewords;

                    context.c(rawCodewords);
                    int remainingCodewords = context.f.b - rawCodewords;

                    if (!context.b()) {
                        StringBuilder removed = new StringBuilder();
                        if (buffer.length() % 3 == 2) {
                            boolean mustBacktrack = remainingCodewords != 2;
                            if (mustBacktrack) {
                                int removedEnds = buffer.length() - count;
                                buffer.delete(removedEnds, buffer.length());
                                context.d--;
                                count = encodeChar(context.a(), removed);
                                context.f = null;
                            }
                        }

                        while (buffer.length() % 3 == 1 &&
                                (count > 3 || remainingCodewords != 1)) {
                            int removedEnds = buffer.length() - count;
                            buffer.delete(removedEnds, buffer.length());
                            context.d--;
                            count = encodeChar(context.a(), removed);
                            context.f = null;
                        }
                        break;
                    }

                    if ((buffer.length() % 3) == 0) {
                        int newMode = a.a_2.I(context.a, context.d, this.getLimit());
                        if (newMode != this.getLimit()) {
                            context.e = 0;
                            break;
                        }
                    }
                }
                finishEncoding(context, buffer);
        }
    }

    public int getLimit() {
        return 1;
    }

    public void finishEncoding(e_2 context, StringBuilder buffer) {
        int rawCodewords = (buffer.length() / 3) * 2;
        int digitCount = buffer.length() % 3;

        int currentSize = context.c.length() + rawCodewords;
        context.c(currentSize);
        int remainingCodewords = context.f.b - currentSize;
        if (digitCount == 2) {
            buffer.append('\0');
            while (buffer.length() >= 3) {
                appendTriplet(context, buffer);
            }
            if (context.b()) {
                context.d('\u00fe');
            }

        } else if (remainingCodewords == 1 && digitCount == 1) {
            while (buffer.length() >= 3) {
                appendTriplet(context, buffer);
            }
            if (context.b()) {
                context.d('\u00fe');
            }
            context.d--;

        } else if (digitCount == 0) {
            while (buffer.length() >= 3) {
                appendTriplet(context, buffer);
            }
            if (remainingCodewords > 0 || context.b()) {
                context.d('\u00fe');
            }

        } else {
            throw new IllegalStateException("Unexpected case. Please report!");
        }
        context.e = 0;
    }

    @Override
    public void q(int key, Object value) {
    }

    @Override
    public Object i() {
        switch (this.mode) {
            case 14:
                return new TreeSet();
            case 15:
                return new ArrayDeque();
            case 16:
                return new ConcurrentSkipListMap();
            case 17:
                return new TreeMap();
            default:
                return new m_2(true);
        }
    }

    @Override
    public void o() {
    }

    @Override
    public n0_2 a(int mode) {
        switch (mode) {
            case 1:
                return j0_2.o;

            case 2:
                return j0_2.n;

            default:
                return h1_2.k;
        }
    }

    @Override
    public r3.c_2 l(String path) throws r3.b_2 {
        MediaMuxer muxer;
        try {
            muxer = new MediaMuxer(path, 0);
        } catch (IOException e) {
            throw new r3.b_2("Error creating muxer", e);
        }
        return new j0_2(muxer);
    }

    public void applyCardPadding(l_2 taskResult, float padding) {
        q.b_2 borderDrawable = (q.b_2) taskResult.d_2;
        q.a_2 cardView = (q.a_2) taskResult.g;
        boolean useCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        if (padding != borderDrawable.e || borderDrawable.f != useCompatPadding || borderDrawable.g != preventCornerOverlap) {
            borderDrawable.e = padding;
            borderDrawable.f = useCompatPadding;
            borderDrawable.g = preventCornerOverlap;
            borderDrawable.b(null);
            borderDrawable.invalidateSelf();
        }
        if (!cardView.getUseCompatPadding()) {
            taskResult.i0(0, 0, 0, 0);
            return;
        }

        q.b_2 drawable = (q.b_2) taskResult.d_2;
        float drawable_padding = drawable.e;
        float drawable_corner_radius = drawable.a;

        int horizontalPadding = (int) Math.ceil(q.c_2.a(drawable_padding, drawable_corner_radius, cardView.getPreventCornerOverlap()));
        int verticalPadding = (int) Math.ceil(q.c_2.b(drawable_padding, drawable_corner_radius, cardView.getPreventCornerOverlap()));
        taskResult.i0(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    // Appends the C40 values for one character and returns how many were appended
    public int encodeChar(char c, StringBuilder sb) {
        if (c == ' ') {
            sb.append((char) 3);
            return 1;
        }
        if (c >= '0' && c <= '9') {
            sb.append((char) ((c - 48) + 4));
            return 1;
        }
        if (c >= 'A' && c <= 'Z') {
            sb.append((char) ((c - 65) + 14));
            return 1;
        }
        if (c < ' ') {
            sb.append((char) 0);
            sb.append(c);
            return 2;
        }
        if (c <= '/') {
            sb.append((char) 1);
            sb.append((char) (c - 33));
            return 2;
        }
        if (c <= '@') {
            sb.append((char) 1);
            sb.append((char) (c - 43));
            return 2;
        }
        if (c <= '_') {
            sb.append((char) 1);
            sb.append((char) (c - 69));
            return 2;
        }
        if (c <= '\u007f') {
            sb.append((char) 2);
            sb.append((char) (c - 96));
            return 2;
        }
        sb.append("\u0001\u001e");
        return encodeChar((char) (c - 128), sb) + 2;
    }

    public static void appendTriplet(e_2 context, StringBuilder buffer) {
        // 1600 = 40^2, 40 = number base of a character group
        int n0 = buffer.charAt(0) * 1600;
        int n1 = buffer.charAt(1) * 40;
        int n2 = buffer.charAt(2);
        int total = n0 + n1 + n2 + 1;
        char high = (char) (total / 256);
        char low = (char) (total % 256);
        String codeword = new String(new char[] {high, low});

        context.c.append(codeword);
        buffer.delete(0, 3);
    }

    public static SymbolLayer buildLocationLayer(String id) {
        Float[] defaultOffsets = new Float[]{0.0F, 0.0F};
        SymbolLayer symbolLayer = new SymbolLayer(id, "mapbox-location-source");
        Boolean TRUE = true;
        symbolLayer.setProperties(
                new PropertyValue<>("icon-allow-overlap", TRUE),
                new PropertyValue<>("icon-ignore-placement", TRUE),
                new PropertyValue<>("icon-rotation-alignment", "map"),
                new PropertyValue<>("icon-rotate", Expression.match(
                        Expression.literal(id),
                        Expression.literal(0.0f),
                        Expression.stop("mapbox-location-foreground-layer", Expression.get("mapbox-property-gps-bearing")),
                        Expression.stop("mapbox-location-background-layer", Expression.get("mapbox-property-gps-bearing")),
                        Expression.stop("mapbox-location-shadow-layer", Expression.get("mapbox-property-gps-bearing")),
                        Expression.stop("mapbox-location-bearing-layer", Expression.get("mapbox-property-compass-bearing"))
                )),
                new PropertyValue<>("icon-image", Expression.match(
                        Expression.literal(id),
                        Expression.literal(""),
                        Expression.stop("mapbox-location-foreground-layer", new Expression("case", Expression.get("mapbox-property-location-stale"), Expression.get("mapbox-property-foreground-stale-icon"), Expression.get("mapbox-property-foreground-icon"))),
                        Expression.stop("mapbox-location-background-layer", new Expression("case", Expression.get("mapbox-property-location-stale"), Expression.get("mapbox-property-background-stale-icon"), Expression.get("mapbox-property-background-icon"))),
                        Expression.stop("mapbox-location-shadow-layer", Expression.literal("mapbox-location-shadow-icon")),
                        Expression.stop("mapbox-location-bearing-layer", Expression.get("mapbox-property-shadow-icon"))
                )),
                new PropertyValue<>("icon-offset", Expression.match(
                        Expression.literal(id),
                        Expression.literal((Object[]) defaultOffsets),
                        Expression.stop(Expression.literal("mapbox-location-foreground-layer"), Expression.get("mapbox-property-foreground-icon-offset")),
                        Expression.stop(Expression.literal("mapbox-location-shadow-layer"), Expression.get("mapbox-property-shadow-icon-offset"))
                ))
        );
        return symbolLayer;
    }

    public static d0_2 watts(double value) {
        return new d0_2(value, c0_2.WATTS);
    }

    public static q1.q_2 meters(double value) {
        return new q1.q_2(value, p_2.METERS);
    }
}
