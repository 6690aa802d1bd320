/*
 * Runs a background load for a chart and hands the result back to the main thread, with kind
 * choosing between two jobs. Kind 0 fills a HealthSummary for a DayDetailView: a device label, the
 * average load of the date range in each of four methods, the chosen method's zone hours,
 * breakdowns, trend and user settings. For one day it adds resting heart rate, HRV, sample sizes
 * and raw heart-rate samples, and for several days it adds a list of DailyValues. The summary and
 * requestId then go to a DeferredUiTask on the activity's UI thread, while any other kind builds
 * map layers from zone segments and posts them to the main looper.
 */
package app.chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import app.analysis.BackgroundTask;
import app.analysis.MapOverlay;
import app.chart2.ChartDataRepository;
import app.chart2.DailyScore;
import app.chart2.RollingScoreZone;
import app.chart2.TrimpModeSelector;
import app.core.SettingsStore;
import app.healthconnect.AppUtils;
import app.trends.PaiesqueDbManager;
import app.log.AppLogger;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class ChartDataLoader implements Runnable {

    /**
     * Picks the job in run: 0 for the day detail summary, any other value for map overlay layers.
     */
    public final int kind;

    /**
     * A DayDetailView for kind 0 and a MapOverlay otherwise; run casts it without checking.
     */
    public final Object source;
    /**
     * Dates of the request; kind 0 uses the first as the start and the last as the end of the
     * query range.
     */
    public final List dates;
    /**
     * -1 means all devices in kind 0, both for the label and for the heart-rate sample query.
     */
    public final int deviceId;
    public final int method;
    /**
     * Kind 0 only passes it on with the summary to the UI task; the other kind hands it to the
     * segment builder.
     */
    public final int requestId;

    public ChartDataLoader(Object source,
                           List dates,
                           int deviceId,
                           int method,
                           int requestId, int kind) {
        this.kind = kind;
        this.source = source;
        this.dates = dates;
        this.deviceId = deviceId;
        this.method = method;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DayDetailView chart = (DayDetailView) source;
                List<LocalDate> dates = this.dates;
                int deviceId = this.deviceId;
                int method = this.method;
                int requestId = this.requestId;
                ChartDataHelper helper = chart.helper;
                String deviceLabel;
                if (deviceId == -1) {
                    deviceLabel = "all devices";
                } else {
                    String found = null;
                    try {
                        // The whole device list is scanned, so with duplicate ids the last match
                        // names the device; any exception leaves the name unset.
                        for (app.devices.DeviceInfo device : chart.dbManager.readDevices()) if (device.id == deviceId) found = device.name;
                    } catch (Exception ignored) {
                    }
                    // Fallback when the id matches no device or the lookup failed.
                    deviceLabel = found != null ? found : "your device";
                }

                HealthSummary summary = new HealthSummary();
                summary.dates = new ArrayList<>();
                summary.methodValues = new LinkedHashMap<>();
                // -1 marks both sample sizes as unknown until the single-day branch reads them.
                summary.rhrSampleSize = -1;
                summary.hrvSampleSize = -1;
                summary.days = new ArrayList<>();
                summary.dates = dates;
                summary.singleDay = dates.size() == 1;
                // Calling get on an empty list throws, so callers must pass at least one date.
                summary.lastDate = dates.get(dates.size() - 1);
                summary.method = method;
                summary.methodKey = TrimpModeSelector.keyOf(method);
                // Method 3 needs thresholds; without them the chosen value and the trend are left
                // empty below.
                summary.methodLocked = method == 3 && !helper.store.hasThresholds();
                summary.deviceLabel = deviceLabel;

                // Dates are queried as integer keys of the form yyyyMMdd.
                LocalDate firstDate = dates.get(0);
                // For year Y, month 3 and day 7 this gives Y*10000 + 300 + 7, so numeric order of
                // the keys matches date order.
                int fromKey = firstDate.getYear() * 10000 + firstDate.getMonthValue() * 100 + firstDate.getDayOfMonth();
                LocalDate lastDate = summary.lastDate;
                int toKey = lastDate.getYear() * 10000 + lastDate.getMonthValue() * 100 + lastDate.getDayOfMonth();
                // Recovery data (RHR and HRV) is read for the device that settings map the chart
                // device to, which may differ from it.
                int healthDeviceId = helper.settings.getRecoveryDeviceId(deviceId);
                int dayCount = summary.dates.size();

                int[] methods = ChartDataHelper.METHODS;
                // All methods are loaded, not only the chosen one, so the summary can compare
                // them; this reads the first four entries of METHODS.
                for (int index = 0; index < 4; index++) {
                    int candidate = methods[index];
                    double[] zoneHours = new double[3];
                    double total = 0.0;
                    int count = 0;
                    for (DailyScore score : (ArrayList<DailyScore>) helper.chartData.loadDailyScores(deviceId, candidate, fromKey, toKey)) {
                        // NaN totals count as missing and add to neither the sum nor the zone
                        // hours.
                        if (!Double.isNaN(score.total)) {
                            total += score.total;
                            count++;
                            zoneHours[0] = score.greenSeconds / 3600.0 + zoneHours[0];
                            zoneHours[1] = score.yellowSeconds / 3600.0 + zoneHours[1];
                            zoneHours[2] = score.redSeconds / 3600.0 + zoneHours[2];
                        }
                    }
                    Double average;
                    if (count > 0) {
                        // The sum is divided by all days of the range, not by the days with data:
                        // 3 scored days totalling 90 in a 7-day range give 90/7, about 12.9.
                        average = total / dayCount;
                    } else {
                        average = null;
                    }
                    // The lock is worked out per candidate, and only method 3 can be locked.
                    boolean locked = candidate == 3 && !helper.store.hasThresholds();
                    if (candidate == 3) {
                        summary.methodThreeLocked = locked;
                    }
                    // Keys come from TrimpModeSelector.keyOf; a locked method shows null even when
                    // it has scores.
                    summary.methodValues.put(TrimpModeSelector.keyOf(candidate), locked ? null : average);
                    if (candidate == summary.method) {
                        if (summary.methodLocked) {
                            average = null;
                        }
                        summary.value = average;
                        // Zone hours are set only when the chosen method had data, and they are
                        // also per range day: 7200 green seconds over 2 days give 1.0 hour.
                        if (count > 0) {
                            double days = dayCount;
                            summary.zoneHours = new double[]{zoneHours[0] / days, zoneHours[1] / days, zoneHours[2] / days};
                        }
                    }
                }

                SettingsStore settings = helper.settings;
                summary.userMaxHeartRate = settings.getZoneMaxHr();
                summary.userRestingHeartRate = settings.getZoneRestingHr();
                summary.userAge = settings.getAge();
                summary.userSex = settings.getGender();
                summary.zoneBounds = new double[]{settings.getZoneLowerBound(), settings.getZoneMiddleBound(), settings.getZoneUpperBound()};
                LocalDate day = summary.lastDate;
                // Breakdowns and totals are loaded for the last day only, in plain and cumulative
                // form; each is null when the returned map has no entry for that day.
                summary.breakdown = (double[]) helper.chartData.loadDailyBreakdown(false, deviceId, summary.method, toKey, toKey).get(day);
                summary.cumulativeBreakdown = (double[]) helper.chartData.loadDailyBreakdown(true, deviceId, summary.method, toKey, toKey).get(day);
                summary.total = (Double) helper.chartData.loadDailyTotal(false, deviceId, summary.method, toKey, toKey).get(day);
                summary.cumulativeTotal = (Double) helper.chartData.loadDailyTotal(true, deviceId, summary.method, toKey, toKey).get(day);
                settings = helper.settings;
                summary.polarizedLow = settings.getPolarizedTargetLow();
                summary.polarizedHigh = settings.getPolarizedTargetHigh();
                summary.polarizedByVolume = settings.getPolarizedByVolume();
                if (!summary.methodLocked) {
                    // Trend array: index 0 is the value, 1 the lower bound and 2 the upper bound;
                    // the upper bound is kept only when the lower one is present.
                    double[] trend = (double[]) helper.chartData.loadTrend(deviceId, summary.method, toKey, toKey).get(summary.lastDate);
                    if (trend != null) {
                        summary.trendValue = ChartDataHelper.valueOrNull(trend[0]);
                        summary.trendUpper = (summary.trendLower = ChartDataHelper.valueOrNull(trend[1])) != null
                                ? ChartDataHelper.valueOrNull(trend[2]) : null;
                    }
                }
                // Zone rows are always read with method 4, whatever method is chosen; the three
                // values are summed from the row dated on the last day, and the last such row wins
                // if there are several.
                for (RollingScoreZone zone : (ArrayList<RollingScoreZone>) helper.chartData.loadZoneRows(deviceId, 4, toKey, toKey)) {
                    if (zone.date.equals(summary.lastDate)) {
                        summary.zoneTotal = zone.lowValue + zone.moderateValue + zone.highValue;
                    }
                }

                settings = helper.settings;
                summary.restWindowEnabled = settings.getRestWindowEnabled();
                summary.restWindowMode = settings.getRestWindowMode();
                // Stored as minutes since midnight, so 22:30 becomes 22*60 + 30 = 1350.
                summary.restWindowStart = settings.getSleepStartHour() * 60 + settings.getSleepStartMinute();
                summary.restWindowEnd = settings.getSleepEndHour() * 60 + settings.getSleepEndMinute();
                // Locale.US keeps the digits Western and zero-padded, giving text such as
                // 22:30–06:05.
                summary.restWindowText = String.format(Locale.US, "%02d:%02d\u2013%02d:%02d",
                        settings.getSleepStartHour(), settings.getSleepStartMinute(),
                        settings.getSleepEndHour(), settings.getSleepEndMinute());
                // The same windows for the explanation sections of the detail (InsightSupplier).
                summary.sleepWindow = summary.restWindowText;
                summary.restingDays = settings.getRhrHrvAcuteWindow();
                summary.nightCount = settings.getRhrHrvChronicWindow();
                summary.acuteDays = settings.getAcwrAcuteWindow();
                summary.chronicDays = settings.getAcwrChronicWindow();
                summary.ewmaWeighted = settings.isAcwrUncoupled();
                summary.minMinute = settings.getIntensityWeekDays();
                summary.maxMinute = settings.getIntensityPeriodDays();
                summary.showBands = settings.isPeriodTargetWindow();
                summary.showLabels = helper.store.hasThresholds();
                summary.dayLabel = deviceLabel;

                // A single day gets detailed recovery values and raw samples; a range gets one
                // DailyValues row per date.
                if (summary.singleDay) {
                    ChartDataRepository repository = helper.chartData;
                    double[] rhr = (double[]) repository.loadRestingHeartRate(healthDeviceId, toKey, toKey).get(summary.lastDate);
                    if (rhr != null) {
                        // Only indices 0, 1, 3 and 4 are kept: the value, baseline, lower bound
                        // and upper bound.
                        summary.restingHr = ChartDataHelper.valueOrNull(rhr[0]);
                        summary.restingHrBaseline = ChartDataHelper.valueOrNull(rhr[1]);
                        ChartDataHelper.valueOrNull(rhr[2]);
                        summary.restingHrLower = ChartDataHelper.valueOrNull(rhr[3]);
                        summary.restingHrUpper = ChartDataHelper.valueOrNull(rhr[4]);
                    }
                    double[] hrv = (double[]) repository.loadHeartRateVariability(healthDeviceId, toKey, toKey).get(summary.lastDate);
                    if (hrv != null) {
                        summary.hrv = ChartDataHelper.valueOrNull(hrv[0]);
                        summary.hrvBaseline = ChartDataHelper.valueOrNull(hrv[1]);
                        ChartDataHelper.valueOrNull(hrv[2]);
                        summary.hrvLower = ChartDataHelper.valueOrNull(hrv[3]);
                        summary.hrvUpper = ChartDataHelper.valueOrNull(hrv[4]);
                    }
                    // Both sizes stay -1 when there is no database, no row for the day or a failed
                    // query; failures are logged and do not stop the load.
                    int[] sampleSizes = {-1, -1};
                    SQLiteDatabase database = repository.dbHelper.getDatabase();
                    if (database != null) {
                        String[] args = {String.valueOf(healthDeviceId), String.valueOf(toKey)};
                        try (Cursor cursor = database.rawQuery("SELECT SAMPLE_SIZE FROM daily_rhr WHERE DEVICE_ID = ? AND LOCAL_DATE = ?",
                                args)) {
                            if (cursor.moveToFirst()) {
                                sampleSizes[0] = cursor.getInt(0);
                            }
                        } catch (Exception e) {
                            AppLogger.error("ChartDataRepository", "Error reading the RHR sample size", e);
                        }
                        try (Cursor cursor = database.rawQuery("SELECT SAMPLE_SIZE FROM daily_hrv WHERE DEVICE_ID = ? AND LOCAL_DATE = ?",
                                args)) {
                            if (cursor.moveToFirst()) {
                                sampleSizes[1] = cursor.getInt(0);
                            }
                        } catch (Exception e) {
                            AppLogger.error("ChartDataRepository", "Error reading the HRV sample size", e);
                        }
                    }
                    summary.rhrSampleSize = sampleSizes[0];
                    summary.hrvSampleSize = sampleSizes[1];
                    summary.methodDescription = TrimpModeSelector.describeMethod(summary.method);
                    PaiesqueDbManager heartRates = helper.chartData.dbHelper;
                    if (heartRates != null) {
                        int sampleCount;
                        long[] timestamps;
                        int[] rates;
                        // The query runs while holding the lock of the database manager object, so
                        // other code that synchronizes on the same object waits.
                        synchronized (heartRates) {
                            // The device filter and its argument are added under the same
                            // condition, so the placeholders always match the arguments; -1 reads
                            // the samples of all devices.
                            String sql = new StringBuilder("SELECT TIMESTAMP, HEART_RATE FROM heart_rate_samples WHERE LOCAL_DATE = ?")
                                    .append(deviceId == -1 ? "" : " AND DEVICE_ID = ?").append(" ORDER BY TIMESTAMP")
                                    .toString();
                            String[] args = deviceId == -1 ? new String[]{String.valueOf(toKey)}
                                    : new String[]{String.valueOf(toKey), String.valueOf(deviceId)};
                            ArrayList<long[]> rows = new ArrayList<>();
                            try (Cursor cursor = heartRates.database.rawQuery(sql, args)) {
                                while (cursor.moveToNext()) {
                                    // The heart rate is widened to long to share one row array
                                    // with the timestamp, and is narrowed back to int below.
                                    rows.add(new long[]{cursor.getLong(0), cursor.getInt(1)});
                                }
                            } catch (Exception e) {
                                // A failed query keeps the rows read so far and still yields
                                // arrays, possibly empty.
                                AppLogger.error("HeartRateRepository", "Error reading the heart rate of day " + toKey, e);
                            }
                            sampleCount = rows.size();
                            timestamps = new long[sampleCount];
                            rates = new int[rows.size()];
                            for (int i = 0; i < rows.size(); i++) {
                                timestamps[i] = rows.get(i)[0];
                                rates[i] = (int) rows.get(i)[1];
                            }
                        }
                        summary.heartRateTimes = timestamps;
                        summary.heartRates = rates;
                        // Number of distinct minutes that have at least one sample.
                        HashSet<Long> minutes = new HashSet<>();
                        for (int i = 0; i < sampleCount; i++) {
                            // Integer division groups timestamps into buckets of 60: 120, 150 and
                            // 185 fall into buckets 2, 2 and 3, which counts as two minutes.
                            minutes.add(timestamps[i] / 60L);
                        }
                        summary.heartRateMinutes = minutes.size();
                        summary.minutesWithData = summary.heartRateMinutes;
                    }
                } else {
                    ChartDataRepository repository = helper.chartData;
                    HashMap<LocalDate, Double> scores = new HashMap<>();
                    // When the chosen method is locked no scores are loaded, so every day's score
                    // is null.
                    if (!summary.methodLocked) {
                        for (DailyScore score : (ArrayList<DailyScore>) repository.loadDailyScores(deviceId, summary.method, fromKey, toKey)) {
                            LocalDate date = score.date;
                            double value = score.total;
                            // NaN totals are stored as null so they read as missing.
                            scores.put(date, Double.isNaN(value) ? null : Double.valueOf(value));
                        }
                    }
                    HashMap rhrByDate = repository.loadRestingHeartRate(healthDeviceId, fromKey, toKey);
                    HashMap hrvByDate = repository.loadHeartRateVariability(healthDeviceId, fromKey, toKey);
                    // Rows follow the order of the requested dates and include days with no data,
                    // which get nulls.
                    for (LocalDate date : (List<LocalDate>) summary.dates) {
                        double[] rhr = (double[]) rhrByDate.get(date);
                        double[] hrv = (double[]) hrvByDate.get(date);
                        summary.days.add(new DailyValues(date, scores.get(date),
                                rhr != null ? ChartDataHelper.valueOrNull(rhr[0]) : null,
                                hrv != null ? ChartDataHelper.valueOrNull(hrv[0]) : null));
                    }
                }
                // The summary is built off the UI thread and published only through runOnUiThread,
                // together with requestId.
                chart.activity.runOnUiThread(new DeferredUiTask(chart, requestId, summary, 0));
                return;
            }
            default: {
                MapOverlay overlay = (MapOverlay) source;
                List dates = this.dates;
                int deviceId = this.deviceId;
                int method = this.method;
                int requestId = this.requestId;
                // Segments are built from the same dates, device, method and requestId fields,
                // then turned into layers.
                ArrayList built = MapOverlay.createLayers(
                        AppUtils.buildZoneSegments(dates, deviceId, method, requestId));
                // A new handler on the main looper posts the layers, so BackgroundTask code 4 runs
                // with them on the main thread.
                new Handler(Looper.getMainLooper())
                        .post(new BackgroundTask(overlay, 4, built));
                return;
            }
        }
    }
}
