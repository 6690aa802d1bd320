/*
 * Recalculates per-day training-load metrics for one device and method from the
 * daily_training_metrics table and writes them back through HealthMetricsStore. run first reads
 * three date-keyed maps from that table: TRIMP scores, low/moderate/high zone scores, and seconds
 * spent in each zone. If no TRIMP rows load, it returns without touching the totals. Otherwise it
 * either passes the maps to CodecHub.computeTrainingMetrics or, in incremental mode, resumes from
 * stored EWMA values and recomputes only the last week, upserting each day. The two resulting
 * counts are added into the caller's totals array.
 */
package app.trends;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.callback.ResultCallback;
import app.core.SettingsStore;
import app.log.AppLogger;
import app.log.PerfTrace;
import app.codec.CodecHub;
import theme.ThemeColors;
import sql.QueryTracer;
import app.share.HealthMetricsStore;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class TrimpRecalcTask implements Runnable {
  /**
   * Together with methodId, selects the rows read by every query and keys every upsert this task
   * makes.
   */
  public final int deviceId;
  
  public final int methodId;
  
  /**
   * When true, the full CodecHub computation runs regardless of params.complete.
   */
  public final boolean fullRecalc;
  
  /**
   * Supplies the date range, the two EWMA spans (sampleCount for acute, deviceId for chronic),
   * trimpScore for smoothing, lowSeconds and highSeconds for the zone windows, and the complete
   * flag.
   */
  public final SessionSummary params;
  
  /**
   * May be null; the incremental loop checks for that before reporting, and the full paths pass it
   * on to CodecHub unchanged.
   */
  public final ResultCallback progress;
  
  /**
   * Index 0 accumulates the total processed days and index 1 the days with activity, so the array
   * needs at least two slots.
   */
  public final int[] totals;
  
  /**
   * Its dbManager must be a PaiesqueDbManager, because run casts it to reach the TRIMP repository.
   */
  public final DataManager provider;
  
  /**
   * Only stores references; nothing is read or computed until run is called.
   */
  public TrimpRecalcTask(DataManager provider, int deviceId, int methodId, boolean fullRecalc, CodecHub codecHub, SessionSummary params, ResultCallback progress, int[] totals) {
    this.provider = provider;
    this.deviceId = deviceId;
    this.methodId = methodId;
    this.fullRecalc = fullRecalc;
    this.params = params;
    this.progress = progress;
    this.totals = totals;
  }

    /**
     * Runs on the calling thread. Failures in the loading queries are logged and swallowed,
     * leaving each map with whatever rows were read before the failure.
     */
    @Override
    public final void run() {
        int[] recalcResult;
        // Throws ClassCastException if the provider holds a different manager type.
        HealthMetricsStore store = ((PaiesqueDbManager) this.provider.dbManager).getTrimpRepository();
        SQLiteDatabase db = store.db;
        // A TreeMap keeps dates ascending, so firstKey and lastKey give the loaded range for the
        // log line.
        TreeMap<LocalDate, Double> dailyColors = new TreeMap<>();
        // These counters change only in the incremental loop; the full paths return their own
        // counts.
        int totalDays = 0;
        int daysWithActivity = 0;
        String query = "SELECT LOCAL_DATE, TRIMP_SCORE FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? ORDER BY LOCAL_DATE";
        String[] args = { String.valueOf(this.deviceId), String.valueOf(this.methodId) };
        // One start time serves both the query tracer and the elapsed time in the perf mark.
        long t0 = System.currentTimeMillis();
        PerfTrace perflogger = new PerfTrace("LoadTRIMP_Scores");
        perflogger.mark("Query start");
        try {
            // The inner try/catch closes the cursor on success and on failure, the same as
            // try-with-resources.
            Cursor cursor = db.rawQuery(query, args);
            try {
                QueryTracer.logQuery("TrimpRepository", query, args, t0, cursor);
                while (cursor.moveToNext()) {
                    LocalDate date;
                    int dateKey = cursor.getInt(0);
                    double trimp = cursor.getDouble(1);
                    // Rows whose integer date key cannot be converted are skipped rather than
                    // stored under a null key.
                    if ((date = HealthMetricsStore.fromDateKey(dateKey)) != null)
                        dailyColors.put(date, Double.valueOf(trimp));
                }
                // Reached only when the whole cursor was read, so the count is the full number of
                // mapped rows.
                perflogger.mark(String.format("Query + mapping done: %d records in %dms", new Object[] { Integer.valueOf(dailyColors.size()), Long.valueOf(System.currentTimeMillis() - t0) }));
                if (!dailyColors.isEmpty())
                    AppLogger.debug("TrimpRepository", String.format("Loaded %d TRIMP scores for device=%d, method=%d (range: %s to %s)", new Object[] { Integer.valueOf(dailyColors.size()), Integer.valueOf(this.deviceId), Integer.valueOf(this.methodId), dailyColors.firstKey(), dailyColors.lastKey() }));
                perflogger.end();
                if (cursor != null)
                    cursor.close();
            } catch (Throwable throwable) {
                // On failure the cursor is still closed, and any error from close is attached as
                // suppressed so the original cause is kept.
                if (cursor != null)
                    try {
                        cursor.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                // The rethrow is caught below only if it is an Exception; an Error escapes run
                // entirely.
                throw throwable;
            }
        } catch (Exception e) {
            AppLogger.error("TrimpRepository", "Error loading TRIMP scores", e);
        }
        // With no TRIMP scores there is nothing to recalculate, so totals stay unchanged and no
        // rows are written.
        if (!dailyColors.isEmpty()) {
            TreeMap<LocalDate, Double> dailyTrimps = dailyColors;
            Map<LocalDate, double[]> dailyReds = new HashMap<>();
            try {
                // Reads the same rows as the TRIMP query, but takes the three stored zone-score
                // columns.
                Cursor badgeHotSpots2 = db.rawQuery("SELECT LOCAL_DATE, SCORE_LOW, SCORE_MODERATE, SCORE_HIGH FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? ORDER BY LOCAL_DATE", new String[] { String.valueOf(this.deviceId), String.valueOf(this.methodId) });
                try {
                    while (badgeHotSpots2.moveToNext()) {
                        int dateKey = badgeHotSpots2.getInt(0);
                        double scoreLow = badgeHotSpots2.getDouble(1);
                        double scoreModerate = badgeHotSpots2.getDouble(2);
                        double scoreHigh = badgeHotSpots2.getDouble(3);
                        LocalDate date;
                        if ((date = HealthMetricsStore.fromDateKey(dateKey)) != null)
                            dailyReds.put(date, new double[] { scoreLow, scoreModerate, scoreHigh });
                    }
                    if (badgeHotSpots2 != null)
                        badgeHotSpots2.close();
                } catch (Throwable badgeHotSpots1) {
                    if (badgeHotSpots2 != null)
                        try {
                            badgeHotSpots2.close();
                        } catch (Throwable badgeHotSpots4) {
                            badgeHotSpots1.addSuppressed(badgeHotSpots4);
                        }
                    throw badgeHotSpots1;
                }
            } catch (Exception e) {
                AppLogger.error("TrimpRepository", "Error loading score zone data for method " + this.methodId, e);
            }
            // Logged even after a failed query, so a count of zero can mean either no rows or an
            // error.
            AppLogger.debug("TrimpRepository", "loadZoneScoreData: loaded " + dailyReds
                    .size() + " days for method " + this.methodId);
            // Copied into a TreeMap so later lookups and the CodecHub call get date-ordered data.
            TreeMap<LocalDate, double[]> zoneEvaluation = new TreeMap<>(dailyReds);
            HashMap<LocalDate, double[]> dailyScores1 = new HashMap<>();
            try {
                // Takes the seconds spent in each zone from the same rows; a missing day is
                // treated as zero time later on.
                Cursor dailyScores4 = db.rawQuery("SELECT LOCAL_DATE, TIME_LOW_SECONDS, TIME_MODERATE_SECONDS, TIME_HIGH_SECONDS FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? ORDER BY LOCAL_DATE", new String[] { String.valueOf(this.deviceId), String.valueOf(this.methodId) });
                try {
                    while (dailyScores4.moveToNext()) {
                        int dateKey = dailyScores4.getInt(0);
                        double timeLow = dailyScores4.getDouble(1);
                        double timeModerate = dailyScores4.getDouble(2);
                        double timeHigh = dailyScores4.getDouble(3);
                        LocalDate date;
                        if ((date = HealthMetricsStore.fromDateKey(dateKey)) != null)
                            dailyScores1.put(date, new double[] { timeLow, timeModerate, timeHigh });
                    }

                    if (dailyScores4 != null)
                        dailyScores4.close();
                } catch (Throwable dailyScores5) {
                    if (dailyScores4 != null)
                        try {
                            dailyScores4.close();
                        } catch (Throwable technicalSampleCount1) {
                            dailyScores5.addSuppressed(technicalSampleCount1);
                        }
                    throw dailyScores5;
                }
            } catch (Exception e) {
                AppLogger.error("TrimpRepository", "Error loading time zone data for method " + this.methodId, e);
            }
            TreeMap<LocalDate, double[]> scoreTimeMap = new TreeMap<>(dailyScores1);

            // Local copies keep the three branches reading the same flag and parameters.
            boolean fullRecalc = this.fullRecalc;
            SessionSummary optParams = this.params;
            if (fullRecalc) {
                recalcResult = CodecHub.computeTrainingMetrics(
                        this.deviceId, this.methodId,
                        dailyTrimps, zoneEvaluation, scoreTimeMap,
                        optParams.startDate, optParams.endDate,
                        optParams.sampleCount, optParams.deviceId, optParams.complete,
                        optParams.trimpScore, optParams.lowSeconds, optParams.highSeconds,
                        store,
                        this.progress);
            } else if (optParams.complete) {
                // params.complete is known to be true here, so passing the literal gives the same
                // call as the full path.
                recalcResult = CodecHub.computeTrainingMetrics(
                        this.deviceId, this.methodId, dailyTrimps,
                        zoneEvaluation, scoreTimeMap, optParams.startDate, optParams.endDate,
                        optParams.sampleCount, optParams.deviceId, true, optParams.trimpScore,
                        optParams.lowSeconds, optParams.highSeconds,
                        store,
                        this.progress);
            } else {
                // Resolved once for the progress messages sent from the loop.
                String methodName = CodecHub.methodName(this.methodId);

                PerfTrace incrementalTrace = new PerfTrace(SettingsStore.buildTag(this.deviceId, this.methodId, "TrainingMetrics_Device_", "_Method_"));
                incrementalTrace.mark("Start incremental method " + this.methodId);

                // Recalculate from six days before the end date, but not before the start date
                LocalDate floorLookupStart = optParams.endDate.minusDays(6L);
                // With a range of only three days, endDate minus six falls before startDate, so
                // the floor becomes startDate and just four days are recomputed; longer ranges
                // recompute seven days.
                if (floorLookupStart.isBefore(optParams.startDate)) {
                    floorLookupStart = optParams.startDate;
                }

                // Latest stored EWMA values before the first recalculated day (date key is yyyyMMdd)
                double[] latestRampMetrics = null;
                try {
                    // Only rows with a stored acute EWMA qualify; DESC LIMIT 1 picks the one
                    // closest before the floor.
                    String latestRampMetricsSQL = "SELECT TRIMP_EWMA_ACUTE, TRIMP_EWMA_CHRONIC, TRIMP_ACWR FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE < ? " +
                            " AND TRIMP_EWMA_ACUTE IS NOT NULL " +
                            " ORDER BY LOCAL_DATE DESC LIMIT 1";
                    // The key is built as year*10000 + month*100 + day, so month 3, day 7 gives
                    // year*10000 + 307, and integer order then matches calendar order.
                    try (Cursor cursor = db.rawQuery(latestRampMetricsSQL, new String[]{
                            String.valueOf(this.deviceId),
                            String.valueOf(this.methodId),
                            String.valueOf(floorLookupStart.getYear() * 10000 + floorLookupStart.getMonthValue() * 100 + floorLookupStart.getDayOfMonth())
                    })) {
                        // Only the first row is read; without one the array stays null and the
                        // full computation is used.
                        if (cursor != null && cursor.moveToFirst()) {
                            double acute = cursor.getDouble(0);
                            double chronic = cursor.getDouble(1);
                            double acwr = cursor.getDouble(2);
                            latestRampMetrics = new double[]{acute, chronic, acwr};
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("TrimpRepository", "Error getting latest EWMA for method " + this.methodId, e);
                    // A failed lookup is handled the same way as a missing row.
                    latestRampMetrics = null;
                }

                // If no stored EWMA values are available, fall back to the full calculation
                if (latestRampMetrics == null) {
                    // Arguments are the same as on the full path.
                    recalcResult = CodecHub.computeTrainingMetrics(
                            this.deviceId, this.methodId, dailyTrimps,
                            zoneEvaluation, scoreTimeMap, optParams.startDate,
                            optParams.endDate, optParams.sampleCount, optParams.deviceId,
                            optParams.complete, optParams.trimpScore, optParams.lowSeconds,
                            optParams.highSeconds, store, this.progress);
                } else {
                    // These seed the recurrence at the day before the floor, so days before the
                    // floor are never revisited.
                    double runningEwmaAcute = latestRampMetrics[0];
                    double runningEwmaChronic = latestRampMetrics[1];

                    // Pre-calculate EWMA alpha values
                    double acuteAlpha = 2.0 / (optParams.sampleCount + 1.0);
                    // The spans become smoothing factors: 7 gives 2/8 = 0.25 and 28 gives 2/29,
                    // about 0.069, so the chronic value reacts more slowly.
                    double chronicAlpha = 2.0 / (optParams.deviceId + 1.0);

                    // Most recent rolling score EWMA stored before the first recalculated day
                    double[] previousRollingScores = null;
                    LocalDate previousRollingDateForCalculation = null;

                    // Only methods other than 4 carry rolling scores forward from stored values.
                    if (this.methodId != 4) {
                        // Load stored rolling score EWMA values
                        Map<LocalDate, double[]> rollingScoreEwmaMap = new HashMap<>();
                        try {
                            // Loads every stored rolling row; the loop below keeps only the one
                            // just before the floor.
                            String rollingQuery = "SELECT LOCAL_DATE, ROLLING_SCORE_LOW_EWMA, ROLLING_SCORE_MODERATE_EWMA, ROLLING_SCORE_HIGH_EWMA FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND ROLLING_SCORE_LOW_EWMA IS NOT NULL ORDER BY LOCAL_DATE";
                            try (Cursor cursor = db.rawQuery(rollingQuery, new String[]{String.valueOf(this.deviceId), String.valueOf(this.methodId)})) {
                                while (cursor.moveToNext()) {
                                    int dateKey = cursor.getInt(0);
                                    double lowEwma = cursor.getDouble(1);
                                    double moderateEwma = cursor.getDouble(2);
                                    double highEwma = cursor.getDouble(3);
                                    LocalDate date = HealthMetricsStore.fromDateKey(dateKey);
                                    if (date != null)
                                        rollingScoreEwmaMap.put(date, new double[]{lowEwma, moderateEwma, highEwma});
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.error("TrimpRepository", "Error loading rolling score EWMA for method " + this.methodId, e);
                        }

                        // Selects the latest date strictly before floorLookupStart, so the
                        // HashMap's iteration order does not affect the result.
                        for (Map.Entry<LocalDate, double[]> entry : rollingScoreEwmaMap.entrySet()) {
                            if (entry.getKey().isBefore(floorLookupStart) && (previousRollingDateForCalculation == null || entry.getKey().isAfter(previousRollingDateForCalculation))) {
                                previousRollingDateForCalculation = entry.getKey();
                                previousRollingScores = entry.getValue();
                            }
                        }

                        if (previousRollingScores == null) {
                            previousRollingScores = null;
                            previousRollingDateForCalculation = null;
                        }
                    } else {
                        // Method 4 derives its rolling scores from a 7-day window instead
                        previousRollingScores = null;
                        previousRollingDateForCalculation = null;
                    }

                    // Initialize EWMA from previous values
                    Double currentEwmaAcute = runningEwmaAcute;
                    Double currentEwmaChronic = runningEwmaChronic;

                    // Iterate from floorLookupStart to endDate with carried-forward EWMA values
                    int dayCount = 0;
                    // Inclusive of endDate; one pass per calendar day, whether or not a TRIMP row
                    // exists.
                    for (LocalDate date = floorLookupStart; !date.isAfter(optParams.endDate); date = date.plusDays(1)) {
                        // Get daily TRIMP
                        Double dailyTrimp = dailyTrimps.get(date);

                        // Calculate EWMA (always calculate, even on no-activity days)
                        if (dailyTrimp != null) {
                            // With acute 100, TRIMP 60 and alpha 0.25, the new value is 100*0.75 +
                            // 60*0.25 = 90.
                            currentEwmaAcute = (currentEwmaAcute * (1 - acuteAlpha) + dailyTrimp * acuteAlpha);
                            currentEwmaChronic = (currentEwmaChronic * (1 - chronicAlpha) + dailyTrimp * chronicAlpha);
                        } else {
                            // Carry forward EWMA values on no-activity days (decay gradually toward zero)
                            currentEwmaAcute = (currentEwmaAcute * (1 - acuteAlpha));
                            // The same acute 100 with no TRIMP becomes 75, so a string of rest
                            // days keeps shrinking the value but never reaches exactly zero.
                            currentEwmaChronic = (currentEwmaChronic * (1 - chronicAlpha));
                        }

                        // Calculate ACWR
                        Double acwr = (currentEwmaChronic > 0) ? (currentEwmaAcute / currentEwmaChronic) : null;

                        // Time spent in each zone
                        double[] techData = scoreTimeMap.get(date);
                        double timeLowSeconds = 0, timeModerateSeconds = 0, timeHighSeconds = 0;
                        // Arrays of any other length are ignored and the times stay zero.
                        if (techData != null && techData.length == 3) {
                            timeLowSeconds = techData[0];
                            timeModerateSeconds = techData[1];
                            timeHighSeconds = techData[2];
                        }

                        // Get existing score zone data
                        double[] existingScoreZones = zoneEvaluation.get(date);
                        double scoreLowExisting = 0;
                        double scoreModerateExisting = 0;
                        double scoreHighExisting = 0;
                        if (existingScoreZones != null && existingScoreZones.length == 3) {
                            scoreLowExisting = existingScoreZones[0];
                            scoreModerateExisting = existingScoreZones[1];
                            scoreHighExisting = existingScoreZones[2];
                        }

                        double totalTimeFromTech = timeLowSeconds + timeModerateSeconds + timeHighSeconds;
                        // A stored TRIMP of zero counts as no activity; this flag also decides
                        // whether the raw inputs are written or nulled in the upsert.
                        boolean hasTrimpActivity = (dailyTrimp != null && dailyTrimp > 0);
                        boolean hasAnyMetrics = (currentEwmaAcute > 0 || currentEwmaChronic > 0 || (acwr != null && acwr > 0));
                        // Skipped days are not written, not counted and not counted toward
                        // progress, so any existing row for that date stays as it is.
                        if (!hasTrimpActivity && !hasAnyMetrics) {
                            continue;
                        }
                        totalDays++;

                        Double scoreLow = null;
                        Double scoreModerate = null;
                        Double scoreHigh = null;

                        // Zone scores only for days with time in zones
                        if (totalTimeFromTech > 0) {
                            // Calculate score zones from time in zones
                            double[] timePercentages = ThemeColors.normalize(timeLowSeconds, timeModerateSeconds, timeHighSeconds);
                            scoreLow = timePercentages[0];
                            scoreModerate = timePercentages[1];
                            scoreHigh = timePercentages[2];
                            // Counts days with positive zone time, which can differ from days with
                            // TRIMP activity.
                            daysWithActivity++;
                        }

                        Double hrScoreLow = null, hrScoreModerate = null, hrScoreHigh = null;
                        Double scoreLowRolling = null, scoreModerateRolling = null, scoreHighRolling = null;

                        if (this.methodId == 4) {
                            // Sum the last 7 days of stored zone scores
                            if (!zoneEvaluation.isEmpty()) {
                                double sumLow = 0, sumModerate = 0, sumHigh = 0;
                                // The window runs from the current date back six days; missing
                                // days add nothing. It sums the values loaded at the start, not
                                // the scores computed in this loop.
                                for (int i = 0; i < 7; i++) {
                                    double[] dayScores = zoneEvaluation.get(date.minusDays(i));
                                    if (dayScores != null && dayScores.length == 3) {
                                        sumLow += dayScores[0];
                                        sumModerate += dayScores[1];
                                        sumHigh += dayScores[2];
                                    }
                                }
                                // The three sums are combined through CodecHub.normalizeSamples,
                                // and the returned values become the HR zone scores for the day.
                                double[] windowScores = CodecHub.normalizeSamples(sumLow, sumModerate, sumHigh);
                                hrScoreLow = windowScores[0];
                                hrScoreModerate = windowScores[1];
                                hrScoreHigh = windowScores[2];
                            }
                        } else {
                            // Fill the gap since the last date with rolling scores
                            if (previousRollingDateForCalculation != null) {
                                // If the last rolling date is day 10 and the current date is day
                                // 13, the gap is 3, so days 11 and 12 are smoothed in order first.
                                long daysBetween = ChronoUnit.DAYS.between(previousRollingDateForCalculation, date);
                                if (daysBetween > 1) {
                                    for (long i = 1; i < daysBetween; i++) {
                                        LocalDate intermediateDate = previousRollingDateForCalculation.plusDays(i);
                                        // Each intermediate result feeds the next call; a null
                                        // result keeps the previous scores.
                                        double[] intermediateScores = ThemeColors.smooth(zoneEvaluation, intermediateDate, optParams.trimpScore, previousRollingScores);
                                        if (intermediateScores != null) {
                                            previousRollingScores = intermediateScores;
                                        }
                                    }
                                }
                            }

                            // Now calculate rolling score for the current date
                            double[] rollingScores = ThemeColors.smooth(zoneEvaluation, date, optParams.trimpScore, previousRollingScores);
                            // On a null result neither the scores nor the date advance, so the
                            // next day's gap fill starts again from the older date.
                            if (rollingScores != null) {
                                previousRollingScores = rollingScores;
                                previousRollingDateForCalculation = date;
                                scoreLowRolling = rollingScores[0];
                                scoreModerateRolling = rollingScores[1];
                                scoreHighRolling = rollingScores[2];
                            }
                        }

                        // 7-day sliding window over time in zones
                        double[] slidingWindowScores = ThemeColors.weeklyAverage(scoreTimeMap, date, 7);
                        Double slidingWindowScoreLow = (slidingWindowScores != null) ? slidingWindowScores[0] : null;
                        Double slidingWindowScoreModerate = (slidingWindowScores != null) ? slidingWindowScores[1] : null;
                        Double slidingWindowScoreHigh = (slidingWindowScores != null) ? slidingWindowScores[2] : null;

                        // Window state built with the lowSeconds span; its valueAt(0..2) and
                        // holder go into the upsert, and the object itself goes to
                        // updateZoneMetrics.
                        SettingsStore cumulative = SettingsStore.forDate(scoreTimeMap, date, optParams.lowSeconds);
                        // The same construction with the highSeconds span, used only by
                        // updateZoneMetrics.
                        SettingsStore monthly = SettingsStore.forDate(scoreTimeMap, date, optParams.highSeconds);

                        // Store this day's metrics; raw values only on days with TRIMP activity
                        store.upsertTrainingMetrics(
                                this.deviceId, this.methodId, date,
                                hasTrimpActivity ? dailyTrimp : null,
                                hasTrimpActivity ? scoreLowExisting : null,
                                hasTrimpActivity ? scoreModerateExisting : null,
                                hasTrimpActivity ? scoreHighExisting : null,
                                hasTrimpActivity ? timeLowSeconds : null,
                                hasTrimpActivity ? timeModerateSeconds : null,
                                hasTrimpActivity ? timeHighSeconds : null,
                                scoreLow, scoreModerate, scoreHigh,
                                cumulative.valueAt(0),
                                cumulative.valueAt(1),
                                cumulative.valueAt(2),
                                hrScoreLow, hrScoreModerate, hrScoreHigh,
                                scoreLowRolling,
                                scoreModerateRolling,
                                scoreHighRolling,
                                slidingWindowScoreLow,
                                slidingWindowScoreModerate,
                                slidingWindowScoreHigh,
                                (Double) cumulative.holder,
                                currentEwmaAcute, currentEwmaChronic, acwr
                        );

                        // Store zone window metrics separately
                        store.updateZoneMetrics(
                                this.deviceId, this.methodId, date,
                                cumulative,
                                monthly
                        );

                        // Report progress every 7 processed days
                        dayCount++;
                        // Progress is sent after every seven stored days, and the message reports
                        // days with activity; a final remainder of fewer than seven days is not
                        // reported.
                        if (dayCount >= 7) {
                            if (progress != null)
                                progress.onResult(3, "Calculating training metrics " + methodName + ": " + daysWithActivity + " days done");
                            dayCount = 0;
                        }
                    }

                    // Create result array for incremental mode
                    recalcResult = new int[] { totalDays, daysWithActivity };

                    // Logs the same counts that are returned in recalcResult.
                    incrementalTrace.mark(String.format("Incremental loop completed: %d total days, %d with activity", new Object[] { totalDays, daysWithActivity }));
                    incrementalTrace.end();

                    AppLogger.debug("TrainingMetricsRecalculator", String.format("Incrementally recalculated metrics for method %d: %d days total, %d with activity", new Object[] { this.methodId, totalDays, daysWithActivity }));
                }
            }
            // Adds into the array rather than overwriting it, so totals {10, 4} plus a result {7,
            // 5} become {17, 9}; recalcResult needs at least two entries.
            int[] arrayOfInt = this.totals;
            arrayOfInt[0] = arrayOfInt[0] + recalcResult[0];
            arrayOfInt[1] = arrayOfInt[1] + recalcResult[1];
        }
    }
}
