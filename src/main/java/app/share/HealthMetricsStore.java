/*
 * Persists per-device heart rate and HRV samples and per-day training metric rows in SQLite, and
 * reads daily resting heart rate back as a date-ordered map. Rows are keyed by a device id plus an
 * integer day key built as year*10000 + month*100 + day in the system default time zone, and each
 * sample also carries a minute-of-day value; the static helpers build and parse that key. Each
 * batch inserter runs one transaction and reuses one compiled statement for every sample, so any
 * failure rolls back the whole batch. The training-metric writers match daily_training_metrics
 * rows on device id, method id and day key: upsertTrainingMetrics creates or partly rewrites a
 * row, while updateZoneMetrics only overwrites zone columns on a row that already exists. The
 * loader and both batch inserters are synchronized on the store instance; the two metric writers
 * are not.
 */
package app.share;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.core.SettingsStore;
import app.log.AppLogger;
import app.log.PerfTrace;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores heart rate, HRV, RHR and daily training metrics
 */
public final class HealthMetricsStore extends repository.DailyMetricRepository {
  /**
   * The same database handle is passed to the superclass; every query and write in this class goes
   * through it, and nothing here closes it.
   */
  public final SQLiteDatabase db;

  /**
   * Gives the database to the superclass and keeps its own reference for the methods below.
   */
  public HealthMetricsStore(SQLiteDatabase db) {
    super(db);
    this.db = db;
  }

  /**
   * Convert epoch seconds (in LOCAL time) to YYYYMMDD integer
   */
  public static int toDateKey(long epochSeconds) {
    // Uses the device's current default zone, so the same instant can land on a different key if
    // the zone changes between a write and a read. Example: month 3, day 7 of year Y gives Y*10000
    // + 300 + 7, so the last four digits read 0307 and keys sort in date order as plain integers.
    try {
      LocalDate date = Instant.ofEpochSecond(epochSeconds)
        .atZone(ZoneId.systemDefault())
        .toLocalDate();

      return date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
    } catch (Exception e) {
      // Instant.ofEpochSecond throws for values outside the supported instant range; instead of
      // failing, the key for today's local date is returned, so such a sample is filed under the
      // current day.
      AppLogger.error("HeartRateRepository",
        "Error converting seconds to local date: " + epochSeconds, e);

      LocalDate date = LocalDate.now();
      return date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
    }
  }

  /**
   * Convert epoch seconds (in LOCAL time) to minutes since midnight
   */
  public static int toMinuteOfDay(long epochSeconds) {
    // The result is minutes since local midnight, 0 to 1439, with seconds dropped: 14:35:59 gives
    // 14*60 + 35 = 875.
    try {
      LocalTime time = Instant.ofEpochSecond(epochSeconds)
        .atZone(ZoneId.systemDefault())
        .toLocalTime();

      return time.getHour() * 60 + time.getMinute();
    } catch (Exception e) {
      // Out-of-range input falls back to the current local wall-clock minute rather than throwing.
      AppLogger.error("HeartRateRepository",
        "Error converting seconds to minute of day: " + epochSeconds, e);

      LocalTime time = LocalTime.now();
      return time.getHour() * 60 + time.getMinute();
    }
  }

  /**
   * Convert YYYYMMDD int to LocalDate
   */
  public static LocalDate fromDateKey(int dateKey) {
    try {
      // Reverses toDateKey: integer division and remainder split the key into its year, month and
      // day digits.
      return LocalDate.of(
        dateKey / 10000,
        (dateKey % 10000) / 100,
        dateKey % 100
      );
    } catch (Exception e) {
      // An impossible date, such as middle digits 13 giving month 13 or a day past the month's
      // end, makes LocalDate.of throw; callers then receive null and must check for it.
      AppLogger.error("TrimpRepository", "Error parsing date: " + dateKey, e);
      return null;
    }
  }

  // Load historical RHR data for a specific device
  public synchronized TreeMap<LocalDate, Integer> loadDailyRhr(int deviceId) {
    // The TreeMap keeps entries in ascending date order; if two rows share a day key, the later
    // one read replaces the earlier.
    TreeMap<LocalDate, Integer> rhrMap = new TreeMap<>();

    String query = "SELECT LOCAL_DATE, RHR_VALUE FROM daily_rhr " +
      "WHERE DEVICE_ID = ? " +
      " ORDER BY LOCAL_DATE";

    Cursor cursor = null;
    try {
      cursor = db.rawQuery(query, new String[]{String.valueOf(deviceId)});

      while (cursor.moveToNext()) {
        int dateKey = cursor.getInt(0);
        int rhr = cursor.getInt(1);

        // Decodes the key inline instead of calling fromDateKey, so a malformed key throws here;
        // the catch below then ends the loop and the method returns only the rows read before it.
        LocalDate date = LocalDate.of(
          dateKey / 10000,
          (dateKey % 10000) / 100,
          dateKey % 100
        );
        rhrMap.put(date, rhr);
      }
    } catch (Exception e) {
      // Errors are logged, not thrown, so a caller cannot tell an empty history from a failed
      // query.
      AppLogger.error("RhrRepository", "Error loading historical RHR for device: " + deviceId, e);
    } finally {
      // The cursor is closed in finally so it is released on both the normal and the error path.
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Exception e) {
          AppLogger.error("RhrRepository", "Error closing cursor", e);
        }
      }
    }

    return rhrMap;
  }

  // Batch insert heart rate samples from multiple devices
  public synchronized int insertHeartRateBatch(
    HashMap<Long, List<Object[]>> samplesByDevice,
    HashMap<Long, String> deviceNames) {

    // Trace marks record the start, one line per device and the final total; the trace is ended
    // only on the success path.
    PerfTrace trace = new PerfTrace("HR_Batch_Insert");
    trace.mark("Start transaction");
    // All inserts share one transaction: either every accepted sample is committed or, on any
    // exception, none is.
    db.beginTransaction();
    SQLiteStatement stmt = null;

    int totalRecords = 0;
    try {
      String sql = "INSERT OR REPLACE INTO heart_rate_samples " +
        "(TIMESTAMP, DEVICE_ID, HEART_RATE, LOCAL_DATE, MINUTE_OF_DAY) " +
        "VALUES (?, ?, ?, ?, ?)";
      // Compiled once and reused for every sample; only the bindings change per row.
      stmt = db.compileStatement(sql);

      for (Map.Entry<Long, List<Object[]>> entry : samplesByDevice.entrySet()) {
        Long deviceId = entry.getKey();
        // Names are used only in trace labels; a device without one is shown as Device-<id>.
        String deviceName = deviceNames.getOrDefault(deviceId, "Device-" + deviceId);

        List<Object[]> samples = entry.getValue();

        long deviceStart = System.currentTimeMillis();
        int deviceRecords = 0;

        // Each sample array must hold a Long timestamp at index 0 and an Integer reading at index
        // 2; a null or differently typed element throws, which aborts and rolls back the whole
        // batch.
        for (Object[] sample : samples) {
          long timestamp = (Long) sample[0];
          int heartRate = (Integer) sample[2];

          // Readings outside 30 to 250 inclusive are skipped silently and counted in neither
          // total.
          if (heartRate < 30 || heartRate > 250) continue;

          // Millisecond timestamps are converted to seconds
          if (timestamp > 10_000_000_000L) {
            // Example: 1_700_000_000_000 becomes 1_700_000_000; any value at or below ten billion
            // is kept as seconds unchanged.
            timestamp = timestamp / 1000;
          }

          // Both helpers fall back to the current date and minute on an out-of-range timestamp, so
          // such a sample is still written rather than aborting the batch.
          int dateKey = toDateKey(timestamp);
          int minuteOfDay = toMinuteOfDay(timestamp);

          // Parameter order follows the column list: timestamp, device, reading, day key, minute
          // of day.
          stmt.bindLong(1, timestamp);
          stmt.bindLong(2, deviceId);
          stmt.bindLong(3, heartRate);
          stmt.bindLong(4, dateKey);
          stmt.bindLong(5, minuteOfDay);
          // INSERT OR REPLACE replaces any row that conflicts under the table's unique constraints
          // instead of raising an error; a replacement still counts as one record here.
          stmt.execute();
          // Clears all five values so nothing from this sample carries into the next execute.
          stmt.clearBindings();

          deviceRecords++;
          totalRecords++;
        }
        // Elapsed time per device is wall-clock milliseconds measured around its sample loop.
        trace.mark(String.format("Device %s (%d): %d inserted in %dms",
          deviceName, deviceId, deviceRecords, System.currentTimeMillis() - deviceStart));
      }

      // Marks the transaction for commit; without this call, endTransaction in finally would roll
      // everything back.
      db.setTransactionSuccessful();
      trace.mark("Transaction successful, total inserted: " + totalRecords);
      trace.end();

    } catch (Exception e) {
      AppLogger.error("HeartRateRepository", "Error in batch processing: " + e.getMessage(), e);
      // Rethrown after logging, so the caller sees the failure and nothing from this batch is
      // kept.
      throw e;
    } finally {
      if (stmt != null) stmt.close();
      // The statement is closed first, then the transaction opened above is ended, committing if
      // the success flag was set and rolling back otherwise.
      if (db.inTransaction()) db.endTransaction();
    }

    // Count of executed statements, excluding skipped readings; an empty map gives 0 and commits
    // an empty transaction.
    return totalRecords;
  }

  // Batch insert HRV samples from multiple devices
  public synchronized int insertHrvBatch(HashMap<Long, List<Object[]>> samplesByDevice,
                                                     HashMap<Long, String> deviceNames) {

    // Same transaction, statement reuse and rollback rules as the heart rate batch, but writing to
    // hrv_samples.
    PerfTrace trace = new PerfTrace("HRV_Batch_Insert");
    trace.mark("Start transaction");
    db.beginTransaction();
    SQLiteStatement stmt = null;

    int totalRecords = 0;

    try {
      String sql = "INSERT OR REPLACE INTO hrv_samples " +
        "(TIMESTAMP, DEVICE_ID, HRV_VALUE, LOCAL_DATE, MINUTE_OF_DAY) " +
        "VALUES (?, ?, ?, ?, ?)";
      stmt = db.compileStatement(sql);

      for (Map.Entry<Long, List<Object[]>> entry : samplesByDevice.entrySet()) {
        Long deviceId = entry.getKey();
        String deviceName = deviceNames.getOrDefault(deviceId, "Device-" + deviceId);

        List<Object[]> samples = entry.getValue();
        long deviceStartTime = System.currentTimeMillis();
        int deviceRecords = 0;

        for (Object[] sample : samples) {
          long timestamp = (Long) sample[0];
          int hrvValue = (Integer) sample[2];

          // Values outside 0 to 200 inclusive are skipped and not counted.
          if (hrvValue < 0 || hrvValue > 200) continue;
          // Millisecond timestamps are converted to seconds
          if (timestamp > 10_000_000_000L) {
            timestamp = timestamp / 1000;
          }

          // Date and minute are derived inline here with no fallback: a timestamp outside the
          // instant range throws and the whole HRV batch is rolled back, whereas the heart rate
          // batch files such samples under the current day.
          LocalDate date = Instant.ofEpochSecond(timestamp)
            .atZone(ZoneId.systemDefault())
            .toLocalDate();

          // Same key layout as toDateKey: year*10000 + month*100 + day.
          int dateKey = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();

          LocalTime time = Instant.ofEpochSecond(timestamp)
            .atZone(ZoneId.systemDefault())
            .toLocalTime();

          // Minute of day as in toMinuteOfDay, 0 to 1439, with seconds dropped.
          int minuteOfDay = time.getHour() * 60 + time.getMinute();

          stmt.bindLong(1, timestamp);
          stmt.bindLong(2, deviceId);
          stmt.bindLong(3, hrvValue);
          stmt.bindLong(4, dateKey);
          stmt.bindLong(5, minuteOfDay);
          stmt.execute();
          stmt.clearBindings();

          deviceRecords++;
          totalRecords++;
        }
        trace.mark(String.format("Device %s (%d): %d inserted in %dms",
          deviceName, deviceId, deviceRecords, System.currentTimeMillis() - deviceStartTime));
      }

      db.setTransactionSuccessful();
      trace.mark("Transaction successful, total inserted: " + totalRecords);
      trace.end();

    } catch (Exception e) {
      AppLogger.error("HrvRepository", "Error in batch processing", e);
      // Rethrown after logging; the finally block then rolls the transaction back.
      throw e;
    } finally {
      if (stmt != null) stmt.close();
      if (db.inTransaction()) db.endTransaction();
    }

    return totalRecords;
  }

  /**
   * Overwrites the three rolling and three period zone percentages and both polarized scores on an
   * existing daily_training_metrics row, matched on DEVICE_ID = userId, METHOD_ID and the day key
   * of localDate. Values from getDoubleAt(0), (1) and (2) are stored as low, moderate and high,
   * and holder is cast to Double for the polarized score, so a holder of another type throws
   * ClassCastException. All eight columns are written, with a missing value stored as SQL NULL. No
   * row is inserted: if none matches, nothing changes and the returned count is ignored.
   */
  public void updateZoneMetrics(int userId, int zoneMethodId, LocalDate localDate, SettingsStore rollingZones, SettingsStore periodZones) {
    // Same day key layout as toDateKey, but built from a date rather than an instant, so no zone
    // conversion happens.
    int yyyymmdd = localDate.getYear() * 10000 + localDate.getMonthValue() * 100 + localDate.getDayOfMonth();
    ContentValues values = new ContentValues();

    Double rollingZoneLow = rollingZones.getDoubleAt(0); // double, might be null
    if (rollingZoneLow != null) {
      values.put("ROLLING_ZONE_LOW_PERCENT", rollingZoneLow);
    } else {
      values.putNull("ROLLING_ZONE_LOW_PERCENT");
    }

    Double rollingZoneModerate = rollingZones.getDoubleAt(1); // double, might be null
    if (rollingZoneModerate != null) {
      values.put("ROLLING_ZONE_MODERATE_PERCENT", rollingZoneModerate);
    } else {
      values.putNull("ROLLING_ZONE_MODERATE_PERCENT");
    }

    Double rollingZoneHigh = rollingZones.getDoubleAt(2); // double, might be null
    if (rollingZoneHigh != null) {
      values.put("ROLLING_ZONE_HIGH_PERCENT", rollingZoneHigh);
    } else {
      values.putNull("ROLLING_ZONE_HIGH_PERCENT");
    }

    Double rollingPolarized = (Double)rollingZones.holder;
    if (rollingPolarized != null) {
      values.put("ROLLING_POLARIZED_SCORE", rollingPolarized);
    } else {
      values.putNull("ROLLING_POLARIZED_SCORE");
    }

    // Repeat for period zones
    Double periodZoneLow = periodZones.getDoubleAt(0);
    if (periodZoneLow != null) {
      values.put("PERIOD_ZONE_LOW_PERCENT", periodZoneLow);
    } else {
      values.putNull("PERIOD_ZONE_LOW_PERCENT");
    }

    Double periodZoneModerate = periodZones.getDoubleAt(1);
    if (periodZoneModerate != null) {
      values.put("PERIOD_ZONE_MODERATE_PERCENT", periodZoneModerate);
    } else {
      values.putNull("PERIOD_ZONE_MODERATE_PERCENT");
    }

    Double periodZoneHigh = periodZones.getDoubleAt(2);
    if (periodZoneHigh != null) {
      values.put("PERIOD_ZONE_HIGH_PERCENT", periodZoneHigh);
    } else {
      values.putNull("PERIOD_ZONE_HIGH_PERCENT");
    }

    Double periodPolarized = (Double)periodZones.holder;
    if (periodPolarized != null) {
      values.put("PERIOD_POLARIZED_SCORE", periodPolarized);
    } else {
      values.putNull("PERIOD_POLARIZED_SCORE");
    }

    // Update the existing row
    String updateWhere = "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?";
    String[] updateArgs = {String.valueOf(userId), String.valueOf(zoneMethodId), String.valueOf(yyyymmdd)};
    db.update("daily_training_metrics", values, updateWhere, updateArgs);
  }

  // Insert or update the training metrics row for a device, method and date
  public void upsertTrainingMetrics(int userId, int methodId, LocalDate localDate,
                                    Double trimpScore, Double scoreLow, Double scoreModerate, Double scoreHigh,
                                    Double timeLowSeconds, Double timeModerateSeconds, Double timeHighSeconds,
                                    Double zoneLowPercent, Double zoneModeratePercent, Double zoneHighPercent,
                                    Double rollingZoneLowPercent, Double rollingZoneModeratePercent, Double rollingZoneHighPercent,
                                    Double rollingScoreLowPai, Double rollingScoreModeratePai, Double rollingScoreHighPai,
                                    Double rollingScoreLowEwma, Double rollingScoreModerateEwma, Double rollingScoreHighEwma,
                                    Double rollingTimeLowSeconds, Double rollingTimeModerateSeconds, Double rollingTimeHighSeconds,
                                    Double rollingPolarizedScore,
                                    Double trimpEwmaAcute, Double trimpEwmaChronic, Double trimpAcwr) {

    // Check if row exists for this date AND method
    boolean rowExists = false;
    // Probes for an existing row with the same device, method and day key; the result chooses
    // between a partial update and a full insert. If the probe throws, the error is logged and
    // rowExists stays false, so an insert is attempted and any failure of that insert is only
    // logged.
    try (Cursor cursor = db.rawQuery(
      "SELECT 1 FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?",
      new String[]{
        String.valueOf(userId),
        String.valueOf(methodId),
        String.valueOf(localDate.getYear() * 10000 + localDate.getMonthValue() * 100 + localDate.getDayOfMonth())
      })) {
      // moveToFirst is true only when at least one row matched.
      if (cursor != null && cursor.moveToFirst()) {
        rowExists = true;
      }

    } catch (Exception e) {
      AppLogger.error("TrimpRepository", "Error checking row existence", e);
    }

    // The update branch writes columns selectively: TRIMP_SCORE and the SCORE_ and TIME_ columns
    // are never written here, so the row keeps its stored values for them whatever is passed in.
    if (rowExists) {
      // Update existing row
      int yyyymmdd = localDate.getYear() * 10000 + localDate.getMonthValue() * 100 + localDate.getDayOfMonth();
      ContentValues values = new ContentValues();

      // Only zoneLowPercent decides this group; when it is non-null, moderate and high are stored
      // as given, and stored as NULL if they are null.
      if (zoneLowPercent != null) {
        values.put("ZONE_LOW_PERCENT", zoneLowPercent);
        values.put("ZONE_MODERATE_PERCENT", zoneModeratePercent);
        values.put("ZONE_HIGH_PERCENT", zoneHighPercent);
      } else {
        values.putNull("ZONE_LOW_PERCENT");
        values.putNull("ZONE_MODERATE_PERCENT");
        values.putNull("ZONE_HIGH_PERCENT");
      }

      // Clear other metrics not being updated
      values.putNull("ROLLING_ZONE_LOW_PERCENT");
      // The rolling zone and rolling PAI columns are cleared here, and the separate updates
      // further down restore a group only when at least one of its values is non-null. Example:
      // rollingZoneLowPercent 40.0 with the other two null ends with low 40.0 and moderate and
      // high NULL, while all three null leaves the group NULL.
      values.putNull("ROLLING_ZONE_MODERATE_PERCENT");
      values.putNull("ROLLING_ZONE_HIGH_PERCENT");
      values.putNull("ROLLING_SCORE_LOW_PAI");
      values.putNull("ROLLING_SCORE_MODERATE_PAI");
      values.putNull("ROLLING_SCORE_HIGH_PAI");

      // As with the zone group, rollingScoreLowEwma alone decides whether all three EWMA scores
      // are written or nulled; the rolling time group below follows the same rule on its low
      // value.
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

      // POLARIZED_SCORE and the three ROLLING_SCORE_ columns are cleared in both branches; no
      // parameter feeds them.
      values.putNull("POLARIZED_SCORE");

      if (rollingPolarizedScore != null) {
        values.put("ROLLING_POLARIZED_SCORE", rollingPolarizedScore);
      } else {
        values.putNull("ROLLING_POLARIZED_SCORE");
      }

      values.putNull("ROLLING_SCORE_LOW");
      values.putNull("ROLLING_SCORE_MODERATE");
      values.putNull("ROLLING_SCORE_HIGH");

      // Seconds since the epoch, taken from the device clock.
      values.put("LAST_UPDATED", System.currentTimeMillis() / 1000);

      String updateWhere = "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?";
      String[] updateArgs = {String.valueOf(userId), String.valueOf(methodId), String.valueOf(yyyymmdd)};
      // This update and the ones after it run as separate statements with no enclosing
      // transaction, so if a later one throws, the earlier ones stay applied.
      int rowsUpdated = db.update("daily_training_metrics", values, updateWhere, updateArgs);

      // Zero rows means the row was removed after the probe; this is logged as a warning, and the
      // later updates then match nothing.
      if (rowsUpdated < 1) {
        AppLogger.warn("TrimpRepository",
          String.format("No record found to update for %s method %d", localDate, methodId));
      }

      // Update TRIMP EWMA metrics for this specific method's stream
      if (trimpEwmaAcute != null || trimpEwmaChronic != null || trimpAcwr != null) {
        // Unlike the other groups, TRIMP EWMA columns are put only when non-null, so a null
        // argument keeps the stored value instead of clearing it; with all three null, this update
        // is skipped.
        int dateKeyTrimp = localDate.getYear() * 10000 + localDate.getMonthValue() * 100 + localDate.getDayOfMonth();
        ContentValues trimpValues = new ContentValues();

        if (trimpEwmaAcute != null) {
          trimpValues.put("TRIMP_EWMA_ACUTE", trimpEwmaAcute);
        }
        if (trimpEwmaChronic != null) {
          trimpValues.put("TRIMP_EWMA_CHRONIC", trimpEwmaChronic);
        }
        if (trimpAcwr != null) {
          trimpValues.put("TRIMP_ACWR", trimpAcwr);
        }
        trimpValues.put("LAST_UPDATED", System.currentTimeMillis() / 1000);

        String trimpUpdateWhere = "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?";
        String[] trimpUpdateArgs = {String.valueOf(userId), String.valueOf(methodId), String.valueOf(dateKeyTrimp)};
        // Failures in this update are logged and swallowed, so the rolling zone and PAI updates
        // below still run.
        try {
          db.update("daily_training_metrics", trimpValues, trimpUpdateWhere, trimpUpdateArgs);
        } catch (Exception e) {
          AppLogger.error("TrimpRepository", "Error updating TRIMP EWMA values", e);
        }
      }

      // Also update Rolling Zone metrics if provided
      if (rollingZoneLowPercent != null || rollingZoneModeratePercent != null || rollingZoneHighPercent != null) {
        // Any non-null value in the group triggers this update, which writes all three columns,
        // storing null ones as SQL NULL, and so restores the group cleared above.
        int dateKey = localDate.getYear() * 10000 + localDate.getMonthValue() * 100 + localDate.getDayOfMonth();
        ContentValues rollingValues = new ContentValues();

        if (rollingZoneLowPercent != null) {
          rollingValues.put("ROLLING_ZONE_LOW_PERCENT", rollingZoneLowPercent);
        } else {
          rollingValues.putNull("ROLLING_ZONE_LOW_PERCENT");
        }

        if (rollingZoneModeratePercent != null) {
          rollingValues.put("ROLLING_ZONE_MODERATE_PERCENT", rollingZoneModeratePercent);
        } else {
          rollingValues.putNull("ROLLING_ZONE_MODERATE_PERCENT");
        }

        if (rollingZoneHighPercent != null) {
          rollingValues.put("ROLLING_ZONE_HIGH_PERCENT", rollingZoneHighPercent);
        } else {
          rollingValues.putNull("ROLLING_ZONE_HIGH_PERCENT");
        }

        String zoneUpdateWhere = "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?";
        String[] zoneUpdateArgs = {String.valueOf(userId), String.valueOf(methodId), String.valueOf(dateKey)};
        // Not wrapped in try, so an exception here propagates to the caller and skips the PAI
        // update.
        db.update("daily_training_metrics", rollingValues, zoneUpdateWhere, zoneUpdateArgs);
      }

      // Also update Rolling PAI metrics if provided
      if (rollingScoreLowPai != null || rollingScoreModeratePai != null || rollingScoreHighPai != null) {
        // Same rule as the rolling zone group, restoring the PAI columns cleared above.
        int paiDateKey = localDate.getYear() * 10000 + localDate.getMonthValue() * 100 + localDate.getDayOfMonth();
        ContentValues paiRollingValues = new ContentValues();

        if (rollingScoreLowPai != null) {
          paiRollingValues.put("ROLLING_SCORE_LOW_PAI", rollingScoreLowPai);
        } else {
          paiRollingValues.putNull("ROLLING_SCORE_LOW_PAI");
        }

        if (rollingScoreModeratePai != null) {
          paiRollingValues.put("ROLLING_SCORE_MODERATE_PAI", rollingScoreModeratePai);
        } else {
          paiRollingValues.putNull("ROLLING_SCORE_MODERATE_PAI");
        }

        if (rollingScoreHighPai != null) {
          paiRollingValues.put("ROLLING_SCORE_HIGH_PAI", rollingScoreHighPai);
        } else {
          paiRollingValues.putNull("ROLLING_SCORE_HIGH_PAI");
        }

        String paiRollingUpdateWhere = "DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE = ?";
        String[] paiRollingUpdateArgs = {String.valueOf(userId), String.valueOf(methodId), String.valueOf(paiDateKey)};
        db.update("daily_training_metrics", paiRollingValues, paiRollingUpdateWhere, paiRollingUpdateArgs);
      }

    } else {
      // Create new row for this date AND method
      int dateKey = localDate.getYear() * 10000 + localDate.getMonthValue() * 100 + localDate.getDayOfMonth();
      // The insert branch writes every column: the key columns first, then the seven core score
      // and time values, which default to 0.0 when null, while every other metric is stored as SQL
      // NULL when absent.
      ContentValues values = new ContentValues();
      values.put("LOCAL_DATE", dateKey);
      values.put("DEVICE_ID", userId);
      values.put("METHOD_ID", methodId);
      values.put("TRIMP_SCORE", trimpScore != null ? trimpScore : 0.0);
      values.put("SCORE_LOW", scoreLow != null ? scoreLow : 0.0);
      values.put("SCORE_MODERATE", scoreModerate != null ? scoreModerate : 0.0);
      values.put("SCORE_HIGH", scoreHigh != null ? scoreHigh : 0.0);
      values.put("TIME_LOW_SECONDS", timeLowSeconds != null ? timeLowSeconds : 0.0);
      values.put("TIME_MODERATE_SECONDS", timeModerateSeconds != null ? timeModerateSeconds : 0.0);
      values.put("TIME_HIGH_SECONDS", timeHighSeconds != null ? timeHighSeconds : 0.0);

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

      values.putNull("POLARIZED_SCORE");

      if (rollingPolarizedScore != null) {
        values.put("ROLLING_POLARIZED_SCORE", rollingPolarizedScore);
      } else {
        values.putNull("ROLLING_POLARIZED_SCORE");
      }

      // TRIMP EWMA metrics (Acute/Chronic)
      if (trimpEwmaAcute != null) {
        values.put("TRIMP_EWMA_ACUTE", trimpEwmaAcute);
      } else {
        values.putNull("TRIMP_EWMA_ACUTE");
      }
      if (trimpEwmaChronic != null) {
        values.put("TRIMP_EWMA_CHRONIC", trimpEwmaChronic);
      } else {
        values.putNull("TRIMP_EWMA_CHRONIC");
      }
      if (trimpAcwr != null) {
        values.put("TRIMP_ACWR", trimpAcwr);
      } else {
        values.putNull("TRIMP_ACWR");
      }

      values.putNull("ROLLING_SCORE_LOW");
      values.putNull("ROLLING_SCORE_MODERATE");
      values.putNull("ROLLING_SCORE_HIGH");

      values.put("LAST_UPDATED", System.currentTimeMillis() / 1000);

      try {
        // insertOrThrow raises on failure, such as a constraint violation; the exception is logged
        // and not passed on, so the caller gets no signal that the row was not created.
        db.insertOrThrow("daily_training_metrics", null, values);
      } catch (Exception e) {
        AppLogger.error("TrimpRepository", "Error inserting training metrics for " + localDate, e);
      }
    }
  }
}
