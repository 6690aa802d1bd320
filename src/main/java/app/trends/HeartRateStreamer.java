/*
 * Streams heart rate samples for a date range, groups the rows by LOCAL_DATE into per-day
 * primitive arrays, and passes each day to DailyReadingsCollector, which fills a map of date to
 * method id to MetricSummary. The read runs while holding the database manager's monitor.
 * Afterwards, each day and method result is written into daily_training_metrics inside one
 * transaction. The two one-element arrays given to the constructor act as out counters: one grows
 * by the days streamed, the other by the days that produced results. Read and write errors are
 * logged and rethrown, while a manager that is not ready is only logged.
 */
package app.trends;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.DispatchHolder;
import app.log.AppLogger;
import app.share.HealthMetricsStore;
import intensity.MetricSummary;
import intensity.TrimpCalculator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HeartRateStreamer implements DateRangeTask {
    /**
     * One-element out counter: execute adds the number of days handed to the collector to index 0.
     */
    public final int[] storedCounts;
    /**
     * A value of -1 reads samples from every device; any other value filters on DEVICE_ID and is
     * written into each stored row.
     */
    public final int deviceId;
    /**
     * One-element out counter: execute adds the number of dates holding results, whether or not
     * the store step ran.
     */
    public final int[] storedTotal;
    public final DataManager dbHolder;
    /**
     * Handed unchanged to DailyReadingsCollector together with trimpConfig.
     */
    public final int[] zoneLimits;
    public final TrimpCalculator trimpConfig;

    /**
     * Keeps the given array references rather than copies, so the caller reads the updated
     * counters from its own arrays after execute returns.
     */
    public HeartRateStreamer(DataManager dbHolder, int[] storedCounts, int deviceId,
                               int[] zoneLimits, TrimpCalculator trimpConfig, int[] storedTotal) {
        this.dbHolder = dbHolder;
        this.storedCounts = storedCounts;
        this.deviceId = deviceId;
        this.zoneLimits = zoneLimits;
        this.trimpConfig = trimpConfig;
        this.storedTotal = storedTotal;
    }

    @Override
    public final void execute(int startDate, int endDate) {
        DataManager pdb = dbHolder;
        int[] storedCount = storedCounts;
        int device = deviceId;
        int[] onTime = zoneLimits;
        TrimpCalculator calc = trimpConfig;
        int[] storedCount1 = storedTotal;
        // The collector fills this, per date, with a map from method id to that day's summary; it
        // stays empty if the manager is not ready or the query returns no rows.
        HashMap<LocalDate, Map<Integer, MetricSummary>> trimpResults = new HashMap();
        // Read before streaming, so the counter ends as its previous value plus this run's days.
        int startCount = storedCount[0];
        var dbm = (PaiesqueDbManager) pdb.dbManager;
        DailyReadingsCollector daily = new DailyReadingsCollector(onTime, calc, trimpResults);
        int daysProcessed = 0;
        // Only the read holds the manager's monitor; the store step further down runs outside it.
        synchronized(dbm) {
            if (!dbm.isReady()) {
                AppLogger.error("PaiesqueDBManager", "Database not ready for streaming primitive daily heart rates");
            } else {
                String query;
                String[] args;
                // Both queries sort by LOCAL_DATE, then TIMESTAMP, which keeps each day's rows
                // contiguous and in time order, as the grouping loop requires; the upper bound is
                // exclusive.
                if (device == -1) {
                    query = "SELECT LOCAL_DATE, TIMESTAMP, HEART_RATE, MINUTE_OF_DAY FROM heart_rate_samples WHERE LOCAL_DATE >= ? AND LOCAL_DATE < ? ORDER BY LOCAL_DATE, TIMESTAMP";
                    args = new String[]{String.valueOf(startDate), PaiesqueDbManager.toDateKeyString(endDate)};
                } else {
                    query = "SELECT LOCAL_DATE, TIMESTAMP, HEART_RATE, MINUTE_OF_DAY FROM heart_rate_samples WHERE DEVICE_ID = ? AND LOCAL_DATE >= ? AND LOCAL_DATE < ? ORDER BY LOCAL_DATE, TIMESTAMP";
                    args = new String[]{String.valueOf(device), String.valueOf(startDate), PaiesqueDbManager.toDateKeyString(endDate)};
                }

                AppLogger.debug("PaiesqueDBManager", String.format("streamDailyHeartRatesPrimitive: device=%d, sinceDate=%d, beforeDate=%d", device, startDate, endDate));

                try (Cursor cursor = dbm.database.rawQuery(query, args)) {
                    if (cursor != null) {
                        List<Long> timestamps = new ArrayList();
                        List<Integer> heartRates = new ArrayList();
                        List<Integer> minuteOfDays = new ArrayList();
                        LocalDate currentDate = null;
                        int currentDateInt = -1;
                        long processStartTime = System.currentTimeMillis();

                        // The outer loop runs once: the break after the final flush and timing log
                        // ends it.
                        while(true) {
                            while(cursor.moveToNext()) {
                                int dateInt = cursor.getInt(0);
                                // Because currentDateInt starts at -1, the first row always takes
                                // this branch, and the flush is skipped since currentDate is still
                                // null.
                                if (dateInt != currentDateInt) {
                                    // The date changed: hand the collected day over before starting the next one
                                    if (currentDate != null && !timestamps.isEmpty()) {
                                        long[] tsArray = PaiesqueDbManager.toLongArray(timestamps);
                                        int[] hrArray = PaiesqueDbManager.toIntArray(heartRates);
                                        int[] minArray = PaiesqueDbManager.toIntArray(minuteOfDays);
                                        DispatchHolder readings = new DispatchHolder(tsArray, hrArray, minArray, 1);
                                        daily.collectDay(currentDate, readings);
                                        ++daysProcessed;
                                    }

                                    // If a date key does not parse, currentDate becomes null and
                                    // currentDateInt is left unchanged. Each further row of that
                                    // key re-enters this branch without flushing and is skipped,
                                    // so its samples are dropped.
                                    currentDate = PaiesqueDbManager.parseDate(dateInt);
                                    if (currentDate == null) {
                                        continue;
                                    }

                                    // The lists are cleared only after a key has parsed. The null
                                    // currentDate set by a failed parse stops the already-flushed
                                    // lists from being handed over a second time.
                                    timestamps.clear();
                                    heartRates.clear();
                                    minuteOfDays.clear();
                                    currentDateInt = dateInt;
                                }

                                timestamps.add(cursor.getLong(1));
                                heartRates.add(cursor.getInt(2));
                                minuteOfDays.add(cursor.getInt(3));
                            }

                            // The last day never sees a date change, so it is flushed here.
                            // Without this step, the final day of the range would be lost.
                            if (currentDate != null && !timestamps.isEmpty()) {
                                long[] tsArray = PaiesqueDbManager.toLongArray(timestamps);
                                int[] hrArray = PaiesqueDbManager.toIntArray(heartRates);
                                int[] minArray = PaiesqueDbManager.toIntArray(minuteOfDays);
                                DispatchHolder readings = new DispatchHolder(tsArray, hrArray, minArray, 1);
                                daily.collectDay(currentDate, readings);
                                ++daysProcessed;
                            }

                            long processTime = System.currentTimeMillis() - processStartTime;
                            Object[] logArgs = new Object[]{daysProcessed, processTime};
                            AppLogger.debug("PaiesqueDBManager", String.format("Streamed %d days (primitive) in %dms", logArgs));
                            break;
                        }
                    } else {
                        AppLogger.error("PaiesqueDBManager", "Cursor is null for heart rates query");
                    }
                } catch (Exception e) {
                    AppLogger.error("PaiesqueDBManager", "Error streaming primitive daily heart rates for device " + device, e);
                    throw new RuntimeException("Failed to stream heart rate data for device " + device + ": " + e.getMessage(), e);
                }
            }
        }

        // This runs even when the manager was not ready, in which case it adds zero.
        storedCount[0] = startCount + daysProcessed;
        if (!trimpResults.isEmpty()) {
            // The manager is fetched and its readiness checked again, because this step runs
            // outside the read lock.
            dbm = (PaiesqueDbManager) pdb.dbManager;
            if (!dbm.isReady()) {
                AppLogger.error("PaiesqueDBManager", "Database not ready for storing TRIMP scores");
            } else {
                HealthMetricsStore trimpRepo = dbm.trimpRepository;
                if (trimpRepo != null) {
                    SQLiteDatabase db = trimpRepo.db;
                    if (trimpResults.isEmpty()) {
                        AppLogger.warn("TrimpRepository", "storeDailyTrimpScores: No results to store");
                    } else {
                        AppLogger.info("TrimpRepository",
                                String.format("storeDailyTrimpScores: Storing %d days for device %d",
                                        trimpResults.size(), device));
                        // All rows of this run share one transaction. endTransaction in the
                        // finally block commits only if setTransactionSuccessful was reached, and
                        // otherwise rolls everything back.
                        db.beginTransaction();

                        try {
                            // One row per day and TRIMP method
                            Iterator entryIterator = trimpResults.entrySet().iterator();
                            label131:
                            while(true) {

                                Map.Entry entry;
                                while(true) {
                                    if (!entryIterator.hasNext()) {
                                        // Reached only after every date and method row has been
                                        // inserted.
                                        db.setTransactionSuccessful();
                                        AppLogger.info("TrimpRepository", "Stored " + trimpResults.size() + " days of TRIMP scores with all metrics");
                                        break label131;
                                    }

                                    entry = (Map.Entry)entryIterator.next();
                                    LocalDate date = (LocalDate)entry.getKey();
                                    // Builds a yyyymmdd integer, for example month 11 and day 5
                                    // add 1100 + 5, giving a key ending in 1105, the same shape as
                                    // LOCAL_DATE in the samples table.
                                    int dateInt = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                                    Map<Integer, MetricSummary> dayResults = (Map)entry.getValue();
                                    Iterator methodIterator = dayResults.entrySet().iterator();

                                    while(methodIterator.hasNext()) {
                                        Map.Entry methodEntry = (Map.Entry)methodIterator.next();
                                        int Id = (Integer)methodEntry.getKey();
                                        MetricSummary metricScore = (MetricSummary)methodEntry.getValue();

                                        ContentValues values = new ContentValues();
                                        values.put("LOCAL_DATE", dateInt);
                                        values.put("DEVICE_ID", device);
                                        values.put("METHOD_ID", Id);
                                        values.put("TRIMP_SCORE", metricScore.trimpScore);
                                        values.put("TIME_LOW_SECONDS", metricScore.timeLowSeconds);
                                        values.put("TIME_MODERATE_SECONDS", metricScore.timeModerateSeconds);
                                        values.put("TIME_HIGH_SECONDS", metricScore.timeHighSeconds);
                                        values.put("SCORE_LOW", metricScore.scoreLow);
                                        values.put("SCORE_MODERATE", metricScore.scoreModerate);
                                        values.put("SCORE_HIGH", metricScore.scoreHigh);
                                        // Rolling scores are written as zero here; nothing in this
                                        // method computes them.
                                        values.put("ROLLING_SCORE_LOW", 0.0);
                                        values.put("ROLLING_SCORE_MODERATE", 0.0);
                                        values.put("ROLLING_SCORE_HIGH", 0.0);
                                        // Seconds since the epoch, not milliseconds.
                                        values.put("LAST_UPDATED", System.currentTimeMillis() / 1000L);
                                        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE:
                                        // a row that collides with an existing one on a uniqueness
                                        // constraint replaces it instead of failing.
                                        db.insertWithOnConflict("daily_training_metrics", null, values, 5);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.error("TrimpRepository", "Error storing TRIMP scores", e);
                            // The finally block ends the transaction before this propagates, so
                            // none of this run's rows are kept.
                            throw new RuntimeException("Failed to store TRIMP scores for device " + device + ": " + e.getMessage(), e);
                        } finally {
                            db.endTransaction();
                        }
                    }
                } else {
                    AppLogger.error("PaiesqueDBManager", "TrimpRepository not initialized");
                }
            }

            // This is added whenever results exist, including when the manager was not ready or
            // the repository was null.
            storedCount1[0] += trimpResults.size();
        }

    }
}
