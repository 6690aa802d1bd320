package app.chart2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.log.AppLogger;
import app.trends.PaiesqueDbManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service layer for retrieving and processing graph data.
 */
public final class ChartDataRepository {

    /**
     * For 2024-12-24 this gives "Tue 24.12.24" in an English default locale. DateTimeFormatter is
     * immutable and can be shared.
     */
    public static final DateTimeFormatter DATE_FORMAT =
        DateTimeFormatter.ofPattern("E dd.MM.yy");

    /**
     * Every getter fetches the database again. A null database makes it log and return an empty
     * result instead of throwing.
     */
    public final PaiesqueDbManager dbHelper;

    public ChartDataRepository(PaiesqueDbManager dbHelper) {
        this.dbHelper = dbHelper;
        if (dbHelper.getDatabase() != null) {
            dbHelper.getDatabase();
        }
    }

    /**
     * Converts an integer date (YYYYMMDD) to LocalDate.
     * @param dateInt Date as integer (e.g., 20241224)
     * @return LocalDate or null if invalid
     */
    public static LocalDate parseDate(int dateInt) {
        // Example: 20241224 splits into year 2024, month 12, day 24. Impossible parts such as
        // month 13 or 20240230 make LocalDate.of throw, and the method returns null.
        try {
            int year = dateInt / 10000;
            int month = (dateInt % 10000) / 100;
            int day = dateInt % 100;
            return LocalDate.of(year, month, day);
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error parsing date: " + dateInt, e);
            return null;
        }
    }

    /**
     * Reads EWMA-Trend data from the daily_hrv table.
     *
     * @param deviceId            Device ID
     * @param visibleStartDateInt  Start of the visible window (YYYYMMDD-Format)
     * @param visibleEndDateInt    End of the visible window (YYYYMMDD-Format)
     * @return Map: LocalDate -> double[5] {HRV_AVG, HRV_ACUTE_MEAN, HRV_BASELINE, HRV_SWC_LOW, HRV_SWC_HIGH}
     */
    public final HashMap<LocalDate, double[]> getHrvTrendData(int deviceId, int visibleStartDateInt, int visibleEndDateInt) {
        // The result is never null. It is empty when the database is missing or the query fails,
        // and rows read before an exception stay in the map.
        HashMap<LocalDate, double[]> hrvTrendData = new HashMap<>();
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            AppLogger.error("ChartDataRepository", "Database not available");
            return hrvTrendData;
        }

        // BETWEEN includes both ends. YYYYMMDD numbers sort in date order, e.g. 20241231 <
        // 20250101.
        String sql = "SELECT LOCAL_DATE, HRV_AVG, HRV_ACUTE_MEAN, HRV_BASELINE, HRV_SWC_LOW, HRV_SWC_HIGH " +
                     "FROM daily_hrv WHERE DEVICE_ID = ? AND LOCAL_DATE BETWEEN ? AND ? ORDER BY LOCAL_DATE";

        try (Cursor cursor = db.rawQuery(sql, new String[]{
            String.valueOf(deviceId),
            String.valueOf(visibleStartDateInt),
            String.valueOf(visibleEndDateInt)
        })) {
            while (cursor.moveToNext()) {
                int dateInt = cursor.getInt(0);
                LocalDate date = parseDate(dateInt);
                // Rows whose date cannot be parsed are skipped.
                if (date == null) continue;
                double[] values = new double[5];
                for (int i = 0; i < 5; i++) {
                    // Column i + 1 fills slot i. SQL NULL becomes NaN, so a missing value is not
                    // confused with a real 0.
                    values[i] = cursor.isNull(i + 1) ? Double.NaN : cursor.getDouble(i + 1);
                }
                // If a date repeats, the later row replaces the earlier one.
                hrvTrendData.put(date, values);
            }
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error querying HRV trend data", e);
        }
        return hrvTrendData;
    }

    /**
     * Reads RHR trend data from the daily_rhr table (analogous to getHrvTrendData):
     *   - Raw value, acute mean, baseline, SWC low, SWC high
     *
     * @param deviceId           Device ID
     * @param visibleStartDateInt Start of the visible window (YYYYMMDD-Format)
     * @param visibleEndDateInt   End of the visible window (YYYYMMDD-Format)
     * @return Map with LocalDate -> double[5]:
     *     [0] = RHR_VALUE (raw value)
     *     [1] = RHR_ACUTE_MEAN (acute mean)
     *     [2] = RHR_BASELINE (baseline)
     *     [3] = RHR_SWC_LOW (lower normal value)
     *     [4] = RHR_SWC_HIGH (upper normal value)
     */
    public final java.util.HashMap<LocalDate, double[]> getRhrTrendData(int deviceId, int visibleStartDateInt, int visibleEndDateInt) {
        java.util.HashMap<LocalDate, double[]> rhrTrendData = new java.util.HashMap<>();
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            AppLogger.error("ChartDataRepository", "Database not available for RHR trend query");
            return rhrTrendData;
        }

        String sql = "SELECT LOCAL_DATE, RHR_VALUE, RHR_ACUTE_MEAN, RHR_BASELINE, RHR_SWC_LOW, RHR_SWC_HIGH " +
                     "FROM daily_rhr WHERE DEVICE_ID = ? AND LOCAL_DATE BETWEEN ? AND ? ORDER BY LOCAL_DATE";
        try (Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(deviceId),
                String.valueOf(visibleStartDateInt),
                String.valueOf(visibleEndDateInt)
        })) {
            while (cursor.moveToNext()) {
                int dateInt = cursor.getInt(0);
                LocalDate date = parseDate(dateInt);
                if (date != null) {
                    double[] values = new double[5];
                    for (int columnIndex = 0; columnIndex < 5; columnIndex++) {
                        // NULL becomes NaN, as in getHrvTrendData.
                        values[columnIndex] = cursor.isNull(columnIndex + 1)
                                ? Double.NaN
                                : cursor.getDouble(columnIndex + 1);
                    }
                    rhrTrendData.put(date, values);
                }
            }
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error querying RHR trend data", e);
        }
        // The count is logged even after a failed query, where it reflects only the rows read.
        AppLogger.debug("ChartDataRepository", "getRhrTrendData: loaded " + rhrTrendData.size() + " days with trend data");
        return rhrTrendData;
    }

    /**
     * Reads Polarization-Index scores per day from the daily_training_metrics table.
     *
     * @param usePeriodIndex        true: Period-Index, false: Rolling-Index
     * @param deviceId           Device ID
     * @param methodId              TRIMP-method ID (1=Lactate, 2=Banister, 3=iTRIMP, 4=PAI)
     * @param visibleStartDateInt  Start of the visible window (YYYYMMDD-Format)
     * @param visibleEndDateInt    End of the visible window (YYYYMMDD-Format)
     * @return Map: LocalDate -> score
     */
    public final HashMap<LocalDate, Double> getPolarizationIndexData(boolean usePeriodIndex, int deviceId, int methodId, int visibleStartDateInt, int visibleEndDateInt) {
        // Column names come only from these two literals. Identifiers cannot be bound as ?
        // parameters, so the name is concatenated while the values stay bound.
        String column = usePeriodIndex ? "PERIOD_POLARIZED_SCORE" : "ROLLING_POLARIZED_SCORE";

        HashMap<LocalDate, Double> polarizationIndexData = new HashMap<>();
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) { AppLogger.error("ChartDataRepository", "Database not available"); return polarizationIndexData; }

        // IS NOT NULL drops days without a score, so those days have no map entry at all.
        String sql = "SELECT LOCAL_DATE, " + column + " FROM daily_training_metrics " +
                     "WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? " +
                     "AND " + column + " IS NOT NULL ORDER BY LOCAL_DATE";

        try (Cursor cursor = db.rawQuery(sql, new String[]{
            String.valueOf(deviceId), String.valueOf(methodId),
            String.valueOf(visibleStartDateInt), String.valueOf(visibleEndDateInt)
        })) {
            while (cursor.moveToNext()) {
                int dateInt = cursor.getInt(0);
                LocalDate date = parseDate(dateInt);
                if (date != null) {
                    polarizationIndexData.put(date, cursor.getDouble(1));
                }
            }
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error querying the Polarization-Index", e);
        }

        return polarizationIndexData;
    }

    /**
     * Reads rolling score zones from the daily_training_metrics table.
     * Loads the aggregated rolling values for each day.
     *
     * @param deviceId           Device ID
     * @param methodId              TRIMP-Method-ID
     * @param visStartDateInt    Visible window start date (YYYYMMDD Integer)
     * @param visEndDateInt      Visible window end date (YYYYMMDD Integer)
     * @return List of RollingScoreZone objects
     */
    public final ArrayList<RollingScoreZone> getRollingScoreZones(int deviceId, int methodId,
                                                               int visStartDateInt, int visEndDateInt) {
        ArrayList<RollingScoreZone> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) { AppLogger.error("ChartDataRepository", "Database not available"); return result; }

        AppLogger.debug("ChartDataRepository", String.format("getRollingScoreZones: device=%d, method=%d, range=%d to %d",
            deviceId, methodId, visStartDateInt, visEndDateInt));

        String colLow, colModerate, colHigh;
        // Method 4 reads the _PAI columns. Every other ID, including unknown ones, reads the _EWMA
        // columns, while METHOD_ID still filters the rows.
        if (methodId == 4) {
            colLow = "ROLLING_SCORE_LOW_PAI";
            colModerate = "ROLLING_SCORE_MODERATE_PAI";
            colHigh = "ROLLING_SCORE_HIGH_PAI";
        } else {
            colLow = "ROLLING_SCORE_LOW_EWMA";
            colModerate = "ROLLING_SCORE_MODERATE_EWMA";
            colHigh = "ROLLING_SCORE_HIGH_EWMA";
        }

        // Only the low column is tested for NULL. Rows with a low value are kept whatever the
        // moderate and high columns hold.
        String sql = "SELECT LOCAL_DATE, " + colLow + ", " + colModerate + ", " + colHigh +
                     " FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ?" +
                     " AND LOCAL_DATE BETWEEN ? AND ? AND " + colLow + " IS NOT NULL ORDER BY LOCAL_DATE";

        String[] args = {
            String.valueOf(deviceId), String.valueOf(methodId),
            String.valueOf(visStartDateInt), String.valueOf(visEndDateInt)
        };

        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                int dateInt = cursor.getInt(0);
                double low = cursor.getDouble(1);
                double moderate = cursor.getDouble(2);
                double high = cursor.getDouble(3);

                LocalDate date = parseDate(dateInt);
                if (date != null) {
                    // The list follows ascending LOCAL_DATE, and a repeated date yields two
                    // entries, unlike the map-based getters.
                    result.add(new RollingScoreZone(date, low, moderate, high));
                }
            }
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error querying rolling score zones", e);
        }

        AppLogger.debug("ChartDataRepository", "getRollingScoreZones: returning " + result.size() + " items");
        return result;
    }

    /**
     * Unified zone-share query for both rolling and period modes.
     * Returns only percentage distribution (no absolute hours).
     *
     * @param isPeriod determines which DB columns to read:
     *                 true  -> PERIOD_ZONE_LOW_PERCENT, ...MODERATE_..., ...HIGH_...
     *                 false -> ROLLING_ZONE_LOW_PERCENT, ...MODERATE_..., ...HIGH_...
     * @param deviceId The device ID
     * @param methodId  TRIMP method ID
     * @param visStart  Visible window start (YYYYMMDD Integer)
     * @param visEnd    Visible window end (YYYYMMDD Integer)
     * @return HashMap of date -> double[3] {lowPct, moderatePct, highPct}
     */
    public final HashMap<LocalDate, double[]> getZoneShares(boolean isPeriod,
                                                                int deviceId, int methodId,
                                                                int visStart, int visEnd) {
        // Column names come only from these literals, so only the values below are bound.
        String lowCol = isPeriod ? "PERIOD_ZONE_LOW_PERCENT" : "ROLLING_ZONE_LOW_PERCENT";
        String modCol = isPeriod ? "PERIOD_ZONE_MODERATE_PERCENT" : "ROLLING_ZONE_MODERATE_PERCENT";
        String highCol = isPeriod ? "PERIOD_ZONE_HIGH_PERCENT" : "ROLLING_ZONE_HIGH_PERCENT";

        HashMap<LocalDate, double[]> result = new HashMap<>();
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            AppLogger.error("ChartDataRepository", "Database not available for zone shares");
            return result;
        }

        String sql = "SELECT LOCAL_DATE, " + lowCol + ", " + modCol + ", " + highCol +
                     " FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ?" +
                     " AND LOCAL_DATE BETWEEN ? AND ? AND " + lowCol + " IS NOT NULL ORDER BY LOCAL_DATE";

        String[] args = {
            String.valueOf(deviceId), String.valueOf(methodId),
            String.valueOf(visStart), String.valueOf(visEnd)
        };

        try (Cursor cursor = db.rawQuery(sql, args)) {
            // try-with-resources accepts a null resource and skips closing it, so this check runs
            // before any cursor use.
            if (cursor == null) {
                AppLogger.error("ChartDataRepository", "Cursor is null for zone shares query");
                return result;
            }

            int count = 0;
            while (cursor.moveToNext()) {
                count++;
                // A failing row is logged and skipped while the remaining rows are still read.
                // count is the 1-based row position and includes skipped rows.
                try {
                    int dateInt = cursor.getInt(0);
                    LocalDate date = parseDate(dateInt);
                    if (date == null) continue;

                    double lowPct = cursor.getDouble(1);
                    double modPct = cursor.getDouble(2);
                    double highPct = cursor.getDouble(3);
                    // The percentages are returned as stored, with no check that they add up to
                    // 100.
                    result.put(date, new double[]{lowPct, modPct, highPct});
                } catch (Exception e) {
                    AppLogger.error("ChartDataRepository", "Error parsing row " + count, e);
                }
            }
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error querying zone shares", e);
        }

        return result;
    }

    /**
     * Reads the TRIMP data from the database for training load visualization.
     */
    public final ArrayList<DailyScore> getTrimpData(int deviceId, int methodId, int visStartDateInt, int visEndDateInt) {
        AppLogger.debug("ChartDataRepository", String.format(">>> getTrimpData called with: deviceId=%d, methodId=%d, startDate=%d, endDate=%d", 
            deviceId, methodId, visStartDateInt, visEndDateInt));

        ArrayList<DailyScore> dataSeries = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            AppLogger.error("ChartDataRepository", "Database not available");
            return dataSeries;
        }

        AppLogger.debug("ChartDataRepository", String.format("getTrimpData: device=%d, method=%d, range=%d to %d",
            deviceId, methodId, visStartDateInt, visEndDateInt));

        // A reversed range returns an empty list with an error log, and no query runs.
        if (visStartDateInt > visEndDateInt) {
            AppLogger.error("ChartDataRepository", "Invalid date range: start=" + visStartDateInt + " > end=" + visEndDateInt);
            return dataSeries;
        }

        String sql = "SELECT LOCAL_DATE, TRIMP_SCORE, SCORE_LOW, SCORE_MODERATE, SCORE_HIGH, " +
                     "TIME_LOW_SECONDS, TIME_MODERATE_SECONDS, TIME_HIGH_SECONDS " +
                     "FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? " +
                     "AND LOCAL_DATE BETWEEN ? AND ? ORDER BY LOCAL_DATE";

        try (Cursor cursor = db.rawQuery(sql, new String[]{
            String.valueOf(deviceId), String.valueOf(methodId),
            String.valueOf(visStartDateInt), String.valueOf(visEndDateInt)
        })) {
            while (cursor.moveToNext()) {
                int dateInt = cursor.getInt(0);
                LocalDate date = parseDate(dateInt);
                if (date == null) continue;

                // The arguments follow the SELECT order: total score, low/moderate/high scores,
                // then low/moderate/high times in seconds.
                dataSeries.add(new DailyScore(
                    date,
                    cursor.getDouble(1),
                    cursor.getDouble(2),
                    cursor.getDouble(3),
                    cursor.getDouble(4),
                    cursor.getDouble(5),
                    cursor.getDouble(6),
                    cursor.getDouble(7)
                ));
            }
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error querying TRIMP data", e);
        }

        AppLogger.debug("ChartDataRepository", "getTrimpData: loaded " + dataSeries.size() + " days for method " + methodId);
        return dataSeries;
    }

    /**
     * Reads TRIMP EWMA values (ACUTE, CHRONIC, ACWR) from the database.
     * Returns a HashMap with LocalDate as key.
     *
     * @param deviceId      Device ID
     * @param methodId         TRIMP method ID
     * @param visStartInt   Visible window start date (YYYYMMDD Integer)
     * @param visEndInt     Visible window end date (YYYYMMDD Integer)
     * @return HashMap: LocalDate -> double[3] {EWMA_ACUTE, EWMA_CHRONIC, ACWR}
     */
    public final HashMap<LocalDate, double[]> getTrimpEwmaValues(int deviceId, int methodId, int visStartInt, int visEndInt) {
        HashMap<LocalDate, double[]> trimpEwmaMap = new HashMap<>();
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            AppLogger.error("ChartDataRepository", "Database not available");
            return trimpEwmaMap;
        }

        // Only days with a non-null acute value are returned. Chronic and ACWR are read as stored.
        String sql = "SELECT LOCAL_DATE, TRIMP_EWMA_ACUTE, TRIMP_EWMA_CHRONIC, TRIMP_ACWR " +
                     "FROM daily_training_metrics " +
                     "WHERE DEVICE_ID = ? AND METHOD_ID = ? " +
                     "AND LOCAL_DATE BETWEEN ? AND ? " +
                     "AND TRIMP_EWMA_ACUTE IS NOT NULL " +
                     "ORDER BY LOCAL_DATE";

        try (Cursor cursor = db.rawQuery(sql, new String[]{
            String.valueOf(deviceId), String.valueOf(methodId),
            String.valueOf(visStartInt), String.valueOf(visEndInt)
        })) {
            while (cursor.moveToNext()) {
                int dateInt = cursor.getInt(0);
                double ewmaAcute = cursor.getDouble(1);
                double ewmaChronic = cursor.getDouble(2);
                double acwr = cursor.getDouble(3);

                LocalDate date = parseDate(dateInt);
                if (date != null) {
                    // Slot 0 holds the acute value, slot 1 the chronic value and slot 2 the ACWR.
                    trimpEwmaMap.put(date, new double[]{ewmaAcute, ewmaChronic, acwr});
                }
            }
        } catch (Exception e) {
            AppLogger.error("ChartDataRepository", "Error querying TRIMP EWMA values", e);
        }

        return trimpEwmaMap;
    }


    // The day-detail loader (app.chart.ChartDataLoader) reads the same queries under these names.

    public final ArrayList<DailyScore> loadDailyScores(int deviceId, int methodId, int fromKey, int toKey) {
        return getTrimpData(deviceId, methodId, fromKey, toKey);
    }

    public final HashMap<LocalDate, double[]> loadDailyBreakdown(boolean isPeriod, int deviceId, int methodId, int fromKey, int toKey) {
        return getZoneShares(isPeriod, deviceId, methodId, fromKey, toKey);
    }

    public final HashMap<LocalDate, Double> loadDailyTotal(boolean isPeriod, int deviceId, int methodId, int fromKey, int toKey) {
        return getPolarizationIndexData(isPeriod, deviceId, methodId, fromKey, toKey);
    }

    public final HashMap<LocalDate, double[]> loadTrend(int deviceId, int methodId, int fromKey, int toKey) {
        return getTrimpEwmaValues(deviceId, methodId, fromKey, toKey);
    }

    public final ArrayList<RollingScoreZone> loadZoneRows(int deviceId, int methodId, int fromKey, int toKey) {
        return getRollingScoreZones(deviceId, methodId, fromKey, toKey);
    }

    public final HashMap<LocalDate, double[]> loadRestingHeartRate(int deviceId, int fromKey, int toKey) {
        return getRhrTrendData(deviceId, fromKey, toKey);
    }

    public final HashMap<LocalDate, double[]> loadHeartRateVariability(int deviceId, int fromKey, int toKey) {
        return getHrvTrendData(deviceId, fromKey, toKey);
    }
}
