/*
 * Reads per-day HRV and RHR trend rows for one device and date range from SQLite into maps keyed
 * by LocalDate, plus static helpers for chart maxima and for turning YYYYMMDD integers into dates.
 * Each query fetches the database from the shared DatabaseManager on every call, converts the
 * stored integer date with parseDate, and returns a possibly empty map instead of failing when the
 * database is missing or the query throws.
 */
package chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.database.DatabaseManager;

import app.log.AppLogger;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

/**
 * Repository for fetching daily time series from the database.
 * Handles SQL queries and date parsing.
 */
public final class ChartDataRepository {

    private static final String TAG = "ChartDataRepository";
    public final DatabaseManager dbHelper;

    // Display format for chart dates
    public static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("E dd.MM.yy");

    public ChartDataRepository(@NonNull DatabaseManager dbHelper) {
        this.dbHelper = dbHelper;
        if (dbHelper.getDatabase() != null) {
            // Fetch the handle again when the first call returned one
            dbHelper.getDatabase();
        }
    }

    public static double maxValue(@NonNull java.util.List<DayLoad> data) {
        // The running maximum starts at 0.0, so an empty list, or one whose rhr values are all
        // zero or below, yields 0.0.
        double max = 0.0;
        for (DayLoad day : data) {
            if (day.rhr > max) max = day.rhr;
        }
        return max;
    }

    public static double maxTotal(@NonNull java.util.List<DayTotal> readinessData) {
        // Same 0.0 floor as maxValue, applied to each day's total.
        double max = 0.0;
        for (DayTotal day : readinessData) {
            if (day.total > max) max = day.total;
        }
        return max;
    }

    /**
     * Parse YYYYMMDD integer to LocalDate.
     */
    @Nullable
    public static LocalDate parseDate(int yyyymmdd) {
        try {
            // Integer division splits the digits: /10000 keeps the year, (%10000)/100 the two
            // month digits, %100 the two day digits.
            int year = yyyymmdd / 10000;
            int month = (yyyymmdd % 10000) / 100;
            int day = yyyymmdd % 100;
            // An impossible month or day, such as month 13 or day 0, makes LocalDate.of throw; the
            // catch logs it and null is returned.
            return LocalDate.of(year, month, day);
        } catch (Exception e) {
            AppLogger.error(TAG, "Error parsing date: " + yyyymmdd, e);
        }
        return null;
    }

    /**
     * Fetches HRV trend data (raw, 7D, 30D, ACWR) for a date range.
     */
    @SuppressWarnings("squid:S1905")
    @NonNull
    public HashMap<LocalDate, double[]> queryHrvTrend(int deviceId, int startDate, int endDate) {
        // A HashMap does not keep the ORDER BY sequence, so callers needing chronological order
        // must sort the keys; a repeated date keeps the last row read.
        HashMap<LocalDate, double[]> data = new HashMap<>();

        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            AppLogger.error(TAG, "Database not available");
            return data;
        }

        String sql = "SELECT LOCAL_DATE, HRV_AVG, HRV_7D_EWMA, HRV_30D_EWMA, HRV_ACWR " +
                "FROM daily_hrv WHERE DEVICE_ID = ? AND LOCAL_DATE BETWEEN ? AND ? ORDER BY LOCAL_DATE";

        // Values are bound as strings; BETWEEN includes both startDate and endDate.
        String[] params = new String[]{String.valueOf(deviceId), String.valueOf(startDate), String.valueOf(endDate)};

        try (Cursor cursor = db.rawQuery(sql, params)) {
            while (cursor.moveToNext()) {
                int date = cursor.getInt(0);
                double hrvRaw = cursor.getDouble(1);
                // A row is kept only when all three smoothed columns are non-null.
                if (!cursor.isNull(2) && !cursor.isNull(3) && !cursor.isNull(4)) {
                    double hrv7d = cursor.getDouble(2);
                    double hrv30d = cursor.getDouble(3);
                    double hrvAcwr = cursor.getDouble(4);
                    LocalDate day = parseDate(date);
                    if (day != null) {
                        // Array layout is [raw, 7-day, 30-day, ACWR], matching the select order.
                        data.put(day, new double[]{hrvRaw, hrv7d, hrv30d, hrvAcwr});
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error querying HRV trend data", e);
        }

        return data;
    }

    /**
     * Fetches RHR trend data (raw, 7D, 30D, ACWR) for a date range.
     * Returns HashMap with date as key and double[] containing [raw, 7d_avg, 30d_avg, ACWR] as values.
     */
    @SuppressWarnings("squid:S1905")
    @NonNull
    public HashMap<LocalDate, double[]> queryRhrTrend(int deviceId, int startDate, int endDate) {
        HashMap<LocalDate, double[]> data = new HashMap<>();

        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            AppLogger.error(TAG, "Database not available for RHR trend query");
            return data;
        }

        String sql = "SELECT LOCAL_DATE, RHR_VALUE, RHR_7D_EWMA, RHR_30D_EWMA, RHR_ACWR " +
                "FROM daily_rhr WHERE DEVICE_ID = ? AND LOCAL_DATE BETWEEN ? AND ? ORDER BY LOCAL_DATE";

        String[] params = new String[]{String.valueOf(deviceId), String.valueOf(startDate), String.valueOf(endDate)};

        try (Cursor cursor = db.rawQuery(sql, params)) {
            while (cursor.moveToNext()) {
                int date = cursor.getInt(0);
                // The raw RHR is read as an int and widened to double when stored, unlike the
                // other three values.
                int rhrRaw = cursor.getInt(1);
                if (!cursor.isNull(2) && !cursor.isNull(3) && !cursor.isNull(4)) {
                    double rhr7d = cursor.getDouble(2);
                    double rhr30d = cursor.getDouble(3);
                    double rhrAcwr = cursor.getDouble(4);
                    LocalDate day = parseDate(date);
                    if (day != null) {
                        data.put(day, new double[]{rhrRaw, rhr7d, rhr30d, rhrAcwr});
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error querying RHR trend data", e);
        }

        // The count covers only days that passed the null filter and parsed to a date.
        AppLogger.info(TAG, "getRhrTrendData: loaded " + data.size() + " days with trend data");
        return data;
    }

}
