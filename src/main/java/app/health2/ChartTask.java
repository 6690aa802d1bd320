/*
 * Builds either the text of a health summary page or the full data set for the training charts,
 * then hands the result to the UI thread in a posted task. A task holds a payload and four ints,
 * and run switches on kind. Kind 0 casts the payload to SummaryPanel. It gathers 120 days of daily
 * score, load EWMA, resting heart rate, HRV and PAI or zone-share data into a DayReadingSink. It
 * turns these into rated DetailRows, a headline and a footer, and posts a SummaryPage. Any other
 * kind casts the payload to ChartController, loads every chart series over a wide date-key range
 * (partly through direct SQLite queries) and posts a ChartUpdateTask. No state is kept between
 * runs, so each run reads settings and data afresh.
 */
package app.health2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import app.chart.DeferredUiTask;

import app.trends.PaiesqueDbManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import app.chart2.ChartController;
import app.chart2.ChartDataRepository;
import app.chart2.ChartUpdateTask;
import app.chart2.DailyScore;
import app.chart2.DatedValue;
import app.chart2.PeriodZoneHours;
import app.chart2.RollingScoreZone;
import app.chart2.TrimpModeSelector;

import app.chat.ChatSyncManager;
import app.health2.SummaryPage;

import app.core.SettingsStore;

import app.explain.Explanations;

import intensity.IntensityPattern;
import intensity.ZoneComparison;

import app.log.AppLogger;

import app.share.ShareJsonBuilder;

import app.training2.TrainingUtils;

/**
 * A one-shot Runnable that carries everything a run needs in final fields set by the constructor.
 * The meaning of payload, method and device depends on kind, so the code that creates a task must
 * match the branch that run will take.
 */
public final class ChartTask implements Runnable {
    // Percentage points a zone share may differ from its target before it counts as off target.
    private static final double ZONE_TOLERANCE_POINTS = 5.0;

    /**
     * Cast in run to SummaryPanel when kind is 0 and to ChartController otherwise. A payload of
     * the other type makes that cast throw a ClassCastException before any data is read.
     */
    public final Object payload;
    /**
     * Passed unchanged to the DeferredUiTask or ChartUpdateTask, so the posted result carries the
     * id of the request that produced it.
     */
    public final int requestId;
    /**
     * In the chart branch this is the scoring method id. Value 3 without thresholds sets the
     * iTRIMP fallback flag, and value 4 takes rolling score zones from the repository instead of
     * SQL. In the summary branch this slot holds the device.
     */
    public final int method;
    public final int device;
    public final int kind;

    /**
     * The parameter order is payload, method, device, requestId, kind, which differs from the
     * field order. Callers must pass the two ints for method and device in this order or the
     * branches read the wrong ids.
     */
    public ChartTask(Object payload, int method, int device, int requestId, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.method = method;
        this.device = device;
        this.requestId = requestId;
    }

    /**
     * All database reads happen inside run. Views are touched only in the task handed to
     * runOnUiThread or View.post at the end of each branch.
     */
    @Override
    public void run() {
        // Kind 0 builds the health summary page, any other kind loads the chart data.
        switch (kind) {
            case 0 -> {
                // Each of the store's fields is cast to a specific service type. The chain relies
                // on the SummaryPanel's store holding exactly these objects, and any mismatch
                // throws before the page is built.
                SummaryPanel controller = (SummaryPanel) payload;
                ChatSyncManager store = controller.store;
                PaiesqueDbManager db = (PaiesqueDbManager) store.running;
                ChartDataRepository repository = (ChartDataRepository) store.context;
                ShareJsonBuilder style = (ShareJsonBuilder) store.pending;
                SettingsStore settings = (SettingsStore) store.listeners;
                // The summary task is created with the device in the method slot and the method in the device slot.
                int summaryDevice = method;
                int summaryMethod = device;
                DayReadingSink reading = new DayReadingSink();
                // The window spans the last 120 days up to today, turned into int date keys for
                // the repository queries. Load history, recovery nights and PAI weeks are all
                // looked up inside this span.
                LocalDate today = LocalDate.now();
                int minDate = ChatSyncManager.toDateKey(today.minusDays(120));
                int maxDate = ChatSyncManager.toDateKey(today);
                reading.today = today;
                // Method 4 switches the page to PAI mode, which replaces the load, chronic-load
                // and intensity rows with one PAI row. Method 3 without thresholds on the style
                // means there is no iTRIMP laboratory profile, so today's score is not shown.
                reading.paiMode = summaryMethod == 4;
                reading.methodName = TrimpModeSelector.describeMethod(summaryMethod);
                reading.needsLabProfile = summaryMethod == 3 && !style.hasThresholds();
                reading.gender = settings.getGender();
                // Coupling, zone targets, period window and the recovery device come from the
                // style's SettingsStore. Gender and the ACWR and RHR/HRV window lengths come from
                // the SettingsStore cast from the store.
                SettingsStore styleSettings = style.store;
                reading.uncoupled = styleSettings.isAcwrUncoupled();
                reading.acuteWindow = settings.getAcwrAcuteWindow();
                reading.chronicWindow = settings.getAcwrChronicWindow();
                reading.recoveryAcuteDays = settings.getRhrHrvAcuteWindow();
                reading.recoveryBaselineDays = settings.getRhrHrvChronicWindow();

                // Both date bounds are today's key, so only today's scores are requested. The loop
                // keeps the entry whose date equals today; if several match, the last one read
                // wins. Zone times are stored as seconds per low, moderate and high zone.
                var trimp = repository.getTrimpData(summaryDevice, summaryMethod, maxDate, maxDate);
                for (DailyScore score : trimp) {
                    if (score.date.equals(reading.today)) {
                        reading.todayScore = ChatSyncManager.finiteOrNull(score.total);
                        reading.todayZoneSeconds = new double[]{score.greenSeconds, score.yellowSeconds, score.redSeconds};
                    }
                }
                Map<LocalDate, double[]> ewma = repository.getTrimpEwmaValues(summaryDevice, summaryMethod, minDate, maxDate);
                // The repository maps are copied into a TreeMap so lastEntry and floorEntry work
                // by date order, whatever map type the repository returns.
                NavigableMap<LocalDate, double[]> ewmaSorted = new TreeMap<>(ewma);
                Map.Entry<LocalDate, double[]> last = ewmaSorted.lastEntry();
                if (last != null) {
                    reading.loadDate = last.getKey();
                    // Index 1 is read as the chronic load and index 2 as the ratio. The ratio is
                    // kept only when the chronic load is positive, so a zero or missing chronic
                    // load leaves the Load row in its not-enough-data state.
                    reading.chronicLoad = ChatSyncManager.positiveOrNull(last.getValue()[1]);
                    reading.loadRatio = reading.chronicLoad == null ? null : ChatSyncManager.finiteOrNull(last.getValue()[2]);
                    // The baseline for the chronic change is the latest entry at or before 28 days
                    // earlier, accepted only if it is at most a week older than that. Example:
                    // latest on day 100 gives a target of day 72; an entry on day 66 is accepted
                    // (not before day 65), one on day 64 is rejected and chronicLoadBefore stays
                    // unset.
                    LocalDate monthAgo = last.getKey().minusDays(28);
                    Map.Entry<LocalDate, double[]> early = ewmaSorted.floorEntry(monthAgo);
                    double[] baseline = early == null || early.getKey().isBefore(monthAgo.minusDays(7)) ? null : early.getValue();
                    if (baseline != null) reading.chronicLoadBefore = ChatSyncManager.positiveOrNull(baseline[1]);
                }
                // RHR and HRV may come from a different device than the training data, as the
                // settings map the selected device to a recovery device id.
                int rhrHrvDevice = styleSettings.getRecoveryDeviceId(summaryDevice);
                Map<LocalDate, double[]> rhrData = repository.getRhrTrendData(rhrHrvDevice, minDate, maxDate);
                NavigableMap<LocalDate, double[]> rhrSorted = new TreeMap<>(rhrData);
                Map.Entry<LocalDate, double[]> lastRhr = rhrSorted.lastEntry();
                if (lastRhr != null) {
                    // Index 0 is read as that night's value, index 1 as the recent average used
                    // for rating, and indices 3 and 4 as the normal range bounds. Non-positive
                    // entries become null through positiveOrNull.
                    double[] v = lastRhr.getValue();
                    reading.rhrDate = lastRhr.getKey();
                    reading.restingHeartRate = ChatSyncManager.positiveOrNull(v[0]);
                    reading.rhrRecent = ChatSyncManager.positiveOrNull(v[1]);
                    reading.rhrRangeLow = ChatSyncManager.positiveOrNull(v[3]);
                    reading.rhrRangeHigh = ChatSyncManager.positiveOrNull(v[4]);
                }
                Map<LocalDate, double[]> hrvData = repository.getHrvTrendData(rhrHrvDevice, minDate, maxDate);
                NavigableMap<LocalDate, double[]> hrvSorted = new TreeMap<>(hrvData);
                var lastHrv = hrvSorted.lastEntry();
                if (lastHrv != null) {
                    var v = lastHrv.getValue();
                    reading.hrvDate = lastHrv.getKey();
                    reading.hrvValue = ChatSyncManager.positiveOrNull(v[0]);
                    reading.hrvRecent = ChatSyncManager.positiveOrNull(v[1]);
                    reading.hrvRangeLow = ChatSyncManager.positiveOrNull(v[3]);
                    reading.hrvRangeHigh = ChatSyncManager.positiveOrNull(v[4]);
                }
                // Nights are counted from the RHR series. The HRV series is used only when there
                // is no RHR entry at all in the 120-day window.
                NavigableMap<LocalDate, double[]> nights = rhrSorted.isEmpty() ? hrvSorted : rhrSorted;
                // The counting window includes today and baseline-days minus one earlier days.
                // With a 28-day baseline that is today and the 27 days before it. Only nights with
                // a positive value at index 0 are counted.
                LocalDate windowStart = reading.today.minusDays(reading.recoveryBaselineDays - 1L);
                for (var entry : nights.tailMap(windowStart, true).entrySet()) {
                    if (ChatSyncManager.positiveOrNull(entry.getValue()[0]) != null) reading.nightsCounted++;
                }
                // The baseline requires three nights per seven days, rounded up. With a 28-day
                // baseline, 28 * 3 / 7.0 = 12, so 12 nights are needed. With 30 days, 90 / 7.0 =
                // 12.86, which rounds up to 13.
                reading.nightsNeeded = (int) Math.ceil(reading.recoveryBaselineDays * 3 / 7.0);
                int rollingWeeks = 4;
                if (reading.paiMode) {
                    NavigableMap<LocalDate, Double> totalsByDay = new TreeMap<>();
                    // Method id 4 is passed explicitly here, whatever the selected method is. The
                    // low, moderate and high values of each day are summed into one weekly PAI
                    // total per date, and a later zone for the same date overwrites an earlier
                    // one.
                    for (RollingScoreZone zone : repository.getRollingScoreZones(summaryDevice, 4, minDate, maxDate)) {
                        totalsByDay.put(zone.date, zone.lowValue + zone.moderateValue + zone.highValue);
                    }
                    Map.Entry<LocalDate, Double> latest = totalsByDay.lastEntry();
                    if (latest != null) {
                        reading.paiDate = latest.getKey();
                        reading.paiWeekly = ChatSyncManager.finiteOrNull(latest.getValue());
                        // The four weekly checkpoints lie 0, 7, 14 and 21 days before the latest
                        // date. For each one, the latest total at or before the checkpoint counts
                        // only if it is at most 3 days older. Example: for weekIndex 2, an entry
                        // between 17 and 14 days back counts; an older one skips that week, so
                        // paiWeeksCounted can be below 4.
                        for (int weekIndex = 0; weekIndex < rollingWeeks; weekIndex++) {
                            LocalDate anchor = latest.getKey().minusDays(7L * weekIndex);
                            var weekEntry = totalsByDay.floorEntry(anchor);
                            if (weekEntry == null || weekEntry.getKey().isBefore(latest.getKey().minusDays(7L * weekIndex + 3))) continue;
                            reading.paiWeeksCounted++;
                            if (weekEntry.getValue() >= 100.0) reading.paiWeeksReached++;
                        }
                    }
                } else {
                    // Targets are percentages per zone, in the same low, moderate, high order as
                    // the shares. They are compared with the shares later using the 5-point
                    // tolerance.
                    reading.zoneTargets = new double[]{styleSettings.getPolarizedTargetLow(), styleSettings.getPolarizedTargetModerate(), styleSettings.getPolarizedTargetHigh()};
                    reading.periodWindow = styleSettings.isPeriodTargetWindow();
                    reading.intensityDays = reading.periodWindow ? styleSettings.getIntensityPeriodDays() : styleSettings.getIntensityWeekDays();
                    var zoneShares = repository.getZoneShares(reading.periodWindow, summaryDevice, summaryMethod, minDate, maxDate);
                    Map.Entry<LocalDate, double[]> latestZone = new TreeMap<>(zoneShares).lastEntry();
                    if (latestZone != null) {
                        reading.zoneDate = latestZone.getKey();
                        var values = latestZone.getValue();
                        // When the three shares sum to zero, zoneShares stays null. The Intensity
                        // row then reports no training time instead of comparing zeros with the
                        // targets.
                        reading.zoneShares = values[0] + values[1] + values[2] > 0 ? values : null;
                        // The polarization index is requested for the single day of the latest
                        // zone shares. It may come back null if that day has no index, and that
                        // null is passed on to the explanation text.
                        var pattern = repository.getPolarizationIndexData(reading.periodWindow, summaryDevice, summaryMethod, ChatSyncManager.toDateKey(latestZone.getKey()), ChatSyncManager.toDateKey(latestZone.getKey()));
                        reading.polarizationIndex = pattern.get(latestZone.getKey());
                    }
                }
                // The timestamp is epoch seconds, as the footer converts it with
                // Instant.ofEpochSecond. Values of zero or below are shown as no heart-rate data.
                if (db.getTimestampRepository() != null) reading.latestDataTime = db.getTimestampRepository().getMaxHeartRateTimestamp(summaryDevice);

                LocalDate latestRhrDate = reading.rhrDate;
                // A status is computed only when the latest night is recent by
                // HealthText.isRecent. Otherwise it is UNKNOWN. The ratio is handled the same way
                // and becomes null when stale, so old values never drive the recovery text or the
                // headline.
                RangeStatus rhr = HealthText.isRecent(latestRhrDate, reading) ? HealthText.classify(reading.rhrRecent, reading.rhrRangeLow, reading.rhrRangeHigh) : RangeStatus.UNKNOWN;
                LocalDate latestHrvDate = reading.hrvDate;
                RangeStatus hrv = HealthText.isRecent(latestHrvDate, reading) ? HealthText.classify(reading.hrvRecent, reading.hrvRangeLow, reading.hrvRangeHigh) : RangeStatus.UNKNOWN;
                Double acwr = HealthText.isRecent(reading.loadDate, reading) ? reading.loadRatio : null;

                var rows = new ArrayList<DetailRow>();
                String approximationWithReference = "PAI: Personal Activity Intelligence, a score from heart rate; PAI-like is this app's transparent approximation of it [Proprietary-inspired]. Unlike the other TRIMP (training impulse) methods, PAI has a reference value from outcome studies: 100 or more per week went with lower all-cause and cardiovascular mortality in the Norwegian HUNT study (Nes et al. 2017) [Peer-reviewed]. Today's points count toward that weekly value; one day gives at most 75 PAI.";
                String approximationOnly = "TRIMP: training impulse, the load of a day weighted by heart-rate intensity, here calculated with " + reading.methodName + ". The number is not rated: TRIMP has no reference values, and its size depends on the method, your maximal heart rate and your resting heart rate [App-defined].";
                // The explanation shown under Today depends on the mode. PAI text cites a
                // reference value, while TRIMP text states that the number is not rated.
                String todayContext = reading.paiMode ? approximationWithReference : approximationOnly;

                // 1. Today
                DetailRow todayRow;
                // Missing lab profile takes precedence over missing data. Otherwise both the score
                // and the zone seconds of today must exist for a value to be shown.
                if (reading.needsLabProfile) {
                    todayRow = new DetailRow("today", "Today", "iTRIMP needs a laboratory profile", null, todayContext);
                } else if (reading.todayScore == null || reading.todayZoneSeconds == null) {
                    todayRow = new DetailRow("today", "Today", "No heart-rate data yet", null, todayContext);
                } else {
                    // Each zone is rounded to whole minutes on its own, and the total is the sum
                    // of the rounded parts, so the headline minutes match the breakdown. Example:
                    // 1530 s low rounds to 26 min, 600 s moderate to 10 min, 0 s high to 0 min,
                    // which gives 36 min.
                    long lowMinutes = Math.round(reading.todayZoneSeconds[0] / 60.0);
                    long moderateMinutes = Math.round(reading.todayZoneSeconds[1] / 60.0);
                    long highMinutes = Math.round(reading.todayZoneSeconds[2] / 60.0);
                    long totalMinutes = lowMinutes + moderateMinutes + highMinutes;
                    String unit = reading.paiMode ? "PAI" : "TRIMP";
                    String value = String.format(Locale.US, "%.0f %s \u00b7 %d min", reading.todayScore, unit, totalMinutes);
                    String detail = HealthText.joinParagraphs("Minutes: " + lowMinutes + " low \u00b7 " + moderateMinutes + " moderate \u00b7 " + highMinutes + " high.", todayContext);
                    todayRow = new DetailRow("today", "Today", value, null, detail);
                }
                rows.add(todayRow);

                // 2. Recovery
                var restingParts = new ArrayList<String>();
                if (reading.restingHeartRate != null) restingParts.add(String.format(Locale.US, "RHR %.0f bpm", reading.restingHeartRate));
                if (reading.hrvValue != null) restingParts.add(String.format(Locale.US, "HRV %.0f ms", reading.hrvValue));
                // The date shown is the later of the RHR and HRV dates, and the HRV date is used
                // when they are equal. When both are null, no date is shown or checked.
                LocalDate metricsDate = reading.rhrDate;
                if (reading.hrvDate != null && (metricsDate == null || !reading.rhrDate.isAfter(reading.hrvDate))) {
                    metricsDate = reading.hrvDate;
                }
                String resting = restingParts.isEmpty() ? "No night data yet" : String.join(" \u00b7 ", restingParts);
                // A date is appended only when the latest night is older than yesterday, so data
                // from last night or today shows without a date.
                if (metricsDate != null && metricsDate.isBefore(reading.today.minusDays(1))) {
                    resting = resting + " (" + metricsDate.format(HealthText.DAY_FORMAT) + ")";
                }
                String recoveryContext = "Resting HR (RHR): the lowest steady heart rate in your sleep window, in bpm (beats per minute). "
                        + "HRV: heart-rate variability in ms, as measured by your device; it mainly reflects the calming (parasympathetic) part of the nervous system. "
                        + "The status compares the plain average of your nights of the last " + reading.recoveryAcuteDays + " days with your normal range: your " + reading.recoveryBaselineDays
                        + "-day baseline plus or minus half of your usual day-to-day variation (smallest worthwhile change). "
                        + "Single nights vary too much to be judged alone; studies compare an average of 3 to 7 nights with a baseline of about 4 weeks (Buchheit 2014; Plews et al. 2014; Nuuttila et al. 2022) [Peer-reviewed].";
                String recoveryDetail;
                String recoveryStatus;
                // The recovery branches are tried in order. Stale data gets no status. Two UNKNOWN
                // ratings report progress toward the baseline. RHR HIGH or HRV LOW is the strained
                // case, and its detail depends on whether the ratio is missing, at least 1.3, or
                // lower. Neither rating LOW nor HIGH reads as usual. The remaining case is RHR LOW
                // or HRV HIGH, which is described but deliberately not rated as good.
                if (metricsDate != null && !HealthText.isRecent(metricsDate, reading)) {
                    recoveryDetail = HealthText.joinParagraphs("No night data since " + metricsDate.format(HealthText.DAY_FORMAT) + ".", recoveryContext);
                    recoveryStatus = null;
                } else if (rhr == RangeStatus.UNKNOWN && hrv == RangeStatus.UNKNOWN) {
                    // Example: 12 nights needed and 9 counted gives "needs 3 more nights". Once
                    // enough nights exist but ratings are still UNKNOWN, no status is shown.
                    recoveryStatus = reading.nightsCounted < reading.nightsNeeded ? "needs " + (reading.nightsNeeded - reading.nightsCounted) + " more nights" : null;
                    recoveryDetail = HealthText.joinParagraphs(
                            recoveryContext,
                            "The normal range needs at least " + reading.nightsNeeded + " nights within " + reading.recoveryBaselineDays + " days; " + reading.nightsCounted + " so far. At least 3 measurements per week follow Plews et al. (2014) [App-defined].");
                } else if (rhr == RangeStatus.HIGH || hrv == RangeStatus.LOW) {
                    recoveryStatus = HealthText.describeTrend(rhr, hrv);
                    String noted = HealthText.describeDeviation(reading, rhr, hrv) + HealthText.describeLoad(acwr) + ".";
                    if (acwr == null)
                        recoveryDetail = HealthText.joinParagraphs(
                                noted,
                                recoveryContext,
                                "There is no current load value to compare with, so the change cannot be put in relation to your training.");
                    else if (acwr >= 1.3)
                        recoveryDetail = HealthText.joinParagraphs(
                                noted,
                                recoveryContext,
                                TrainingUtils.overloadText(reading.acuteWindow, reading.uncoupled));
                    else
                        recoveryDetail = HealthText.joinParagraphs(
                                noted,
                                recoveryContext,
                                TrainingUtils.noOverloadText(reading.acuteWindow, reading.uncoupled));
                } else if (rhr != RangeStatus.LOW && hrv != RangeStatus.HIGH) {
                    recoveryStatus = "usual";
                    recoveryDetail = HealthText.joinParagraphs(
                            "Within your usual range.",
                            recoveryContext,
                            "In HRV-guided training, hard sessions are planned on days within the normal range and easy ones on days below it (meta-analysis: D\u00fcking et al. 2021) [Peer-reviewed].");
                } else {
                    recoveryStatus = HealthText.describeTrend(rhr, hrv);
                    recoveryDetail = HealthText.joinParagraphs(
                            HealthText.describeDeviation(reading, rhr, hrv) + ".",
                            recoveryContext,
                            "Higher HRV or a lower resting HR than usual often follows easier days, but HRV also rose in triathletes who became functionally overreached (Le Meur et al. 2013) [Peer-reviewed]; so it is not rated as good.");
                }
                rows.add(new DetailRow("recovery", "Recovery", resting, recoveryStatus, recoveryDetail));

                // 3. Load
                if (reading.paiMode) {
                    // In PAI mode one PAI row replaces the load, chronic-load and intensity rows.
                    String usage = TrainingUtils.paiText(reading.gender);
                    DetailRow loadRow;
                    if (reading.paiWeekly == null) {
                        loadRow = new DetailRow("pai", "PAI", "No data yet", null, usage);
                    } else {
                        String value = String.format(Locale.US, "%.0f of 100", reading.paiWeekly);
                        if (!HealthText.isRecent(reading.paiDate, reading)) value += " (" + reading.paiDate.format(HealthText.DAY_FORMAT) + ")";
                        // The secondary text is "reached" at 100 or more. Otherwise it is the
                        // rounded remainder: a weekly 62.4 gives 37.6, shown as "38 to go". The
                        // weeks sentence appears only when at least one of the four checkpoints
                        // had data.
                        String secondary = reading.paiWeekly >= 100 ? "reached" : String.format(Locale.US, "%.0f to go", 100 - reading.paiWeekly);
                        String detail = "Last 7 days.";
                        if (reading.paiWeeksCounted > 0) detail += " 100 or more in " + reading.paiWeeksReached + " of the last " + reading.paiWeeksCounted + " weeks.";
                        detail = HealthText.joinParagraphs(detail, usage);
                        loadRow = new DetailRow("pai", "PAI", value, secondary, detail);
                    }
                    rows.add(loadRow);
                } else {
                    String usage = TrainingUtils.acwrText(reading.acuteWindow, reading.chronicWindow, reading.uncoupled);
                    DetailRow loadRow;
                    if (reading.loadRatio == null) {
                        loadRow = new DetailRow("load", "Load", "Not enough data yet", null, usage);
                    } else {
                        // The ratio is shown as a percentage change from usual. Example: 1.25
                        // gives +25 %, and 0.7 gives -30 %, which the detail text words as "30 %
                        // below".
                        double pct = (reading.loadRatio - 1) * 100;
                        String value = String.format(Locale.US, "ACWR %.2f \u00b7 %+.0f %%", reading.loadRatio, pct);
                        if (!HealthText.isRecent(reading.loadDate, reading)) {
                            value += " (" + reading.loadDate.format(HealthText.DAY_FORMAT) + ")";
                        }
                        String secondary;
                        String interpretation;
                        // The ratio bands are checked from the top: 1.5 and up is "rose fast", 1.3
                        // to below 1.5 is "higher", 0.8 to below 1.3 is "usual", and anything
                        // lower is "lower". Each band brings its own interpretation paragraph.
                        if (reading.loadRatio >= 1.5) {
                            secondary = "rose fast";
                            interpretation = "In cricket fast bowlers a ratio of 1.5 or more went with a 2 to 4 times higher injury risk in the following week (Gabbett 2016, narrative review). "
                                    + "In 696 rugby players no way of calculating the ratio was consistently linked with injury (West et al. 2021b), and a re-analysis questions the ratio as a whole "
                                    + "(Impellizzeri et al. 2021) [Peer-reviewed]. The line tells how fast your load rose; it is no injury forecast.";
                        } else if (reading.loadRatio >= 1.3) {
                            secondary = "higher";
                            interpretation = "Higher than usual, below the 1.5 limit.";
                        } else if (reading.loadRatio >= 0.8) {
                            secondary = "usual";
                            interpretation = "Similar to the load you are used to. The term \"sweet spot\" for this range was not confirmed in later data (West et al. 2021b) [Peer-reviewed].";
                        } else {
                            secondary = "lower";
                            interpretation = "A planned reduction before an event (taper) improved performance in a meta-analysis of 27 studies, when the training volume was reduced and the intensity kept (Bosquet et al. 2007). "
                                    + "Less than 4 weeks without enough training lowered VO2max (maximal oxygen uptake) by 4 to 14 % in highly trained athletes, less in recently trained people "
                                    + "(Mujika & Padilla 2000) [Peer-reviewed]. After a break, the same training as before gives a high ratio, because your usual load has dropped.";
                        }
                        String detail = HealthText.joinParagraphs(
                                String.format(Locale.US, "Your recent load is %.0f %% %s your usual load.", Math.abs(pct), pct >= 0 ? "above" : "below"),
                                usage,
                                interpretation);
                        loadRow = new DetailRow("load", "Load", value, secondary, detail);
                    }
                    rows.add(loadRow);

                    // 4. Chronic load
                    String chronicUsage = "Chronic load: your usual daily load, the " + reading.chronicWindow
                            + "-day EWMA (exponentially weighted moving average) of the daily load, compared with 4 weeks ago; "
                            + "the term comes from load monitoring, where it is the \"chronic\" of the ACWR (acute:chronic workload ratio); "
                            + "changes within 10 % count as steady [App-defined]. In small team-sport and running studies, a higher weekly TRIMP (training impulse) went with larger fitness gains, with correlations between 0.46 and 0.88 "
                            + "(Manzi et al. 2009b; Akubat et al. 2012; Malone & Collins 2016; Taylor et al. 2018; Papadakis et al. 2020) [Peer-reviewed].";
                    String chronicLabel;
                    String chronicValue;
                    // Both the current chronic load and the 4-week baseline must be set. Otherwise
                    // the row asks for 4 weeks of data and shows no secondary value.
                    if (reading.chronicLoad == null || reading.chronicLoadBefore == null) {
                        chronicLabel = "Needs 4 weeks of data";
                        chronicValue = null;
                    } else {
                        // The change is relative to the baseline, and under 10 % either way counts
                        // as steady. Example: 540 against 500 gives +8 % (steady); 550 against 500
                        // gives +10 %, which is not under 10, so it is rising. A falling load adds
                        // the VO2max paragraph to the detail.
                        double pct = (reading.chronicLoad / reading.chronicLoadBefore - 1) * 100;
                        chronicLabel = String.format(Locale.US, "%+.0f %% in 4 weeks", pct);
                        if (Math.abs(pct) < 10) {
                            chronicValue = "steady";
                            chronicUsage += " " + TrainingUtils.vo2maxText(true);
                        } else if (pct > 0) {
                            chronicValue = "rising";
                        } else {
                            chronicValue = "falling";
                            chronicUsage += " Less than 4 weeks without enough training lowered VO2max (maximal oxygen uptake) by 4 to 14 % in highly trained athletes (Mujika & Padilla 2000) [Peer-reviewed]. " + TrainingUtils.vo2maxText(false);
                        }
                    }
                    rows.add(new DetailRow("chronic", "Chronic load", chronicLabel, chronicValue, chronicUsage));

                    // 5. Intensity
                    String intensityUsage = TrainingUtils.zoneDistributionText(reading.intensityDays, reading.periodWindow);
                    DetailRow intensityRow;
                    // Zone targets are always set outside PAI mode, so in practice this fallback
                    // appears when shares are missing or sum to zero.
                    if (reading.zoneShares == null || reading.zoneTargets == null) {
                        intensityRow = new DetailRow("intensity", "Intensity", "No training time in " + reading.intensityDays + " days", null, intensityUsage);
                    } else {
                        // The label shows the three shares and the average similarity from
                        // ZoneComparison. The date is appended when the latest shares are not
                        // recent.
                        var comparison = ZoneComparison.compare(reading.zoneShares, reading.zoneTargets);
                        String label = String.format(Locale.US, "%.0f / %.0f / %.0f %% \u00b7 match %.0f %%", reading.zoneShares[0], reading.zoneShares[1], reading.zoneShares[2], comparison.averageSimilarity);
                        if (!HealthText.isRecent(reading.zoneDate, reading)) label += " (" + reading.zoneDate.format(HealthText.DAY_FORMAT) + ")";
                        String periodLabel = reading.periodWindow ? "training period" : "week";
                        String summary = String.format(Locale.US, "Last %d days, low / moderate / high: %.0f / %.0f / %.0f %%, target %.0f / %.0f / %.0f %%.",
                                reading.intensityDays, reading.zoneShares[0], reading.zoneShares[1], reading.zoneShares[2], reading.zoneTargets[0], reading.zoneTargets[1], reading.zoneTargets[2]);
                        var builder = new StringBuilder(summary);
                        builder.append('\n').append(Explanations.patternComparison(reading.zoneShares, reading.zoneTargets, periodLabel))
                                .append('\n').append(Explanations.matchText(reading.zoneShares, reading.zoneTargets));
                        // The polarization index sentence is added only when the target split
                        // itself classifies as POLARIZED.
                        if (IntensityPattern.classify(reading.zoneTargets) == IntensityPattern.POLARIZED) {
                            builder.append('\n').append(Explanations.polarizationIndexText(reading.polarizationIndex)).append('.');
                        }
                        builder.append('\n');
                        // Zones clearly below and above their target
                        var belowTarget = new ArrayList<String>();
                        var aboveTarget = new ArrayList<String>();
                        // A zone is below or above target only when it misses by more than
                        // ZONE_TOLERANCE_POINTS. Example: targets 80/0/20 and shares 70/10/20 put
                        // zone 0 below (70 < 75) and zone 1 above (10 > 5). The advice then reads
                        // "For your target: more" plus zone 0's label, then "less" plus zone 1's
                        // label.
                        for (int zone = 0; zone < 3; zone++) {
                            if (reading.zoneShares[zone] < reading.zoneTargets[zone] - ZONE_TOLERANCE_POINTS) {
                                belowTarget.add(HealthText.LEVEL_LABELS[zone]);
                            }
                            if (reading.zoneShares[zone] > reading.zoneTargets[zone] + ZONE_TOLERANCE_POINTS) {
                                aboveTarget.add(HealthText.LEVEL_LABELS[zone]);
                            }
                        }
                        String advice;
                        if (belowTarget.isEmpty() && aboveTarget.isEmpty()) {
                            advice = "close to your target";
                        } else {
                            var adviceParts = new ArrayList<String>();
                            if (!belowTarget.isEmpty()) adviceParts.add("more " + String.join(" and ", belowTarget));
                            if (!aboveTarget.isEmpty()) adviceParts.add("less " + String.join(" and ", aboveTarget));
                            advice = "for your target: " + String.join(", ", adviceParts);
                        }
                        if (!advice.isEmpty()) {
                            advice = Character.toUpperCase(advice.charAt(0)) + advice.substring(1);
                        }
                        String coupling = builder.append(advice).append('.').toString();
                        String secondary = null;
                        // The secondary text names the zone with the largest shortfall beyond the
                        // tolerance. Starting biggestGap at the tolerance makes smaller gaps
                        // ineligible, and the strict comparison keeps the lower zone on a tie. In
                        // the 70/10/20 example, zone 0 misses by 10 and is chosen.
                        int biggest = -1;
                        double biggestGap = ZONE_TOLERANCE_POINTS;
                        for (int zone = 0; zone < 3; zone++) {
                            double gap = reading.zoneTargets[zone] - reading.zoneShares[zone];
                            if (gap > biggestGap) {
                                biggestGap = gap;
                                biggest = zone;
                            }
                        }
                        if (biggest >= 0) secondary = "more " + HealthText.LEVEL_LABELS[biggest];
                        else {
                            secondary = "on target";
                            for (int zone = 0; zone < 3; zone++) {
                                if (reading.zoneShares[zone] > reading.zoneTargets[zone] + ZONE_TOLERANCE_POINTS) {
                                    secondary = null;
                                    break;
                                }
                            }
                        }
                        intensityRow = new DetailRow("intensity", "Intensity", label, secondary,
                                HealthText.joinParagraphs(coupling, intensityUsage));
                    }
                    rows.add(intensityRow);
                }

                // 6. Headline
                String action = null;
                // The headline takes the first condition that applies. Strained recovery comes
                // first, then a ratio of 1.5 or more outside PAI mode, then PAI progress. After
                // that comes a zone hint, checked only when the ratio is not 1.3 or more, with a
                // high-zone shortfall preferred over a low-zone one.
                if (rhr == RangeStatus.HIGH || hrv == RangeStatus.LOW)
                    action = HealthText.describeDeviation(reading, rhr, hrv) + HealthText.describeLoad(acwr);
                else if (!reading.paiMode && acwr != null && acwr >= 1.5)
                    action = String.format(Locale.US, "Your load rose fast: %.0f %% above usual", (acwr - 1) * 100);
                else if (reading.paiMode) {
                    if (reading.paiWeekly != null && reading.paiWeekly >= 100) action = "PAI 100 reached \u00b7 linked with lower mortality";
                    else if (reading.paiWeekly != null) action = String.format(Locale.US, "%.0f PAI to go to 100", 100 - reading.paiWeekly);
                } else if (!(acwr != null && acwr >= 1.3) && reading.zoneShares != null && reading.zoneTargets != null) {
                    if (reading.zoneShares[2] < reading.zoneTargets[2] - ZONE_TOLERANCE_POINTS) action = String.format(Locale.US, "High zone %.0f %%, target %.0f %%: a hard session brings you closer", reading.zoneShares[2], reading.zoneTargets[2]);
                    else if (reading.zoneShares[0] < reading.zoneTargets[0] - ZONE_TOLERANCE_POINTS) action = String.format(Locale.US, "Low zone %.0f %%, target %.0f %%: an easy session brings you closer", reading.zoneShares[0], reading.zoneTargets[0]);
                }
                // Without an action, the headline falls back to a LOW RHR or HIGH HRV description,
                // then to "not enough data" when both are UNKNOWN. Otherwise it names whichever of
                // the two is rated IN, or both. Of the statuses used here, only IN or UNKNOWN can
                // remain for each at this point.
                String summary = action != null ? action
                        : rhr == RangeStatus.LOW || hrv == RangeStatus.HIGH ? HealthText.describeDeviation(reading, rhr, hrv)
                        : rhr == RangeStatus.UNKNOWN && hrv == RangeStatus.UNKNOWN ? "Not enough data for a summary yet"
                        : (rhr == RangeStatus.IN && hrv == RangeStatus.IN ? "Resting heart rate and HRV" : rhr == RangeStatus.IN ? "Resting heart rate" : "HRV") + " within your usual range";
                // The headline is a DetailRow with only a value set, and no title, secondary text
                // or detail.
                var headline = new DetailRow("headline", null, summary, null, null);

                // Footer
                String footer;
                // The data time is shown as "today" when its local date, in the device's default
                // zone, equals the run's today; otherwise its day is formatted. The baseline
                // sentence is always appended, even when no data exists.
                if (reading.latestDataTime <= 0) {
                    footer = "No heart-rate data yet.";
                } else {
                    var latestTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(reading.latestDataTime), ZoneId.systemDefault());
                    footer = "Latest heart-rate data: "
                            + (latestTime.toLocalDate().equals(reading.today) ? "today, " : latestTime.format(HealthText.DAY_FORMAT) + ", ")
                            + latestTime.format(HealthText.TIME_FORMAT) + ".";
                }
                footer += "\nYour usual range of resting heart rate and HRV is based on " + reading.nightsCounted + " of the last " + reading.recoveryBaselineDays + " nights.";

                var page = new SummaryPage(headline, rows, footer);
                // The finished page is handed to the activity's UI thread together with the
                // controller and requestId.
                controller.activity.runOnUiThread(new DeferredUiTask(controller, requestId, page, 8));
            }
            default -> {
                ChartController controller = (ChartController) payload;
                ChartDataRepository repository = controller.repository;
                ShareJsonBuilder style = controller.style;
                // The coupling flag and zone targets are read once per run and passed with the
                // data, so the chart draws with the settings current at load time.
                boolean uncoupled = style.store.isAcwrUncoupled();
                SettingsStore settingsStore = style.store;
                boolean period = settingsStore.isPeriodTargetWindow();
                // This matches the summary branch's lab-profile check: method 3 without thresholds
                // on the style.
                boolean itrimpFallback = method == 3 && !style.hasThresholds();
                double[] targets = new double[]{settingsStore.getPolarizedTargetLow(), settingsStore.getPolarizedTargetModerate(), settingsStore.getPolarizedTargetHigh()};
                int spinnerDevice = device;
                int rhrHrvDevice = settingsStore.getRecoveryDeviceId(spinnerDevice);
                // Fixed wide date-key bounds are used for every chart query, so the chart receives
                // all stored history instead of the summary's 120-day window.
                int minDate = 19000101;
                int maxDate = 21000101;
                String recoverySrc = settingsStore.getRecoveryDataSource();
                AppLogger.debug("ChartDebug", "loadAllData: spinnerDevice=" + spinnerDevice + ", rhrHrvDevice=" + rhrHrvDevice + " (recoverySource=" + recoverySrc + ")");
                var trimpData = repository.getTrimpData(spinnerDevice, method, minDate, maxDate);
                PaiesqueDbManager dbManager = repository.dbHelper;
                // Dates are collected from the daily scores and sorted, so the date list is
                // ascending whatever order getTrimpData returns.
                var dates = new ArrayList<LocalDate>();
                for (DailyScore score : trimpData) {
                    dates.add(score.date);
                }
                Collections.sort(dates);
                var rhrData = repository.getRhrTrendData(rhrHrvDevice, minDate, maxDate);
                var hrvData = repository.getHrvTrendData(rhrHrvDevice, minDate, maxDate);
                var ewmaData = repository.getTrimpEwmaValues(spinnerDevice, method, minDate, maxDate);

                // Rolling score EWMA from daily_training_metrics
                var rollingScoreEWMA = method == 4
                        ? repository.getRollingScoreZones(spinnerDevice, method, minDate, maxDate)
                        : new ArrayList<RollingScoreZone>();
                if (method != 4) {
                    SQLiteDatabase db = dbManager.getDatabase();
                    if (db != null) {
                        AppLogger.debug("ChartDataRepository", String.format("getRollingScoreEWMA: device=%d, method=%d, range=%d to %d", spinnerDevice, method, minDate, maxDate));
                        String query = "SELECT LOCAL_DATE, ROLLING_SCORE_LOW_EWMA, ROLLING_SCORE_MODERATE_EWMA, ROLLING_SCORE_HIGH_EWMA " +
                                "FROM daily_training_metrics " +
                                "WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND ROLLING_SCORE_LOW_EWMA IS NOT NULL " +
                                "ORDER BY LOCAL_DATE";
                        // The query is parameterized and the cursor closes through
                        // try-with-resources. An exception is logged and the rows read before it
                        // are kept, so the chart may get a partial list instead of failing.
                        try (Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(spinnerDevice), String.valueOf(method), String.valueOf(minDate), String.valueOf(maxDate)})) {
                            while (cursor.moveToNext()) {
                                int dateInt = cursor.getInt(0);
                                double lowEWMA = cursor.getDouble(1);
                                double moderateEWMA = cursor.getDouble(2);
                                double highEWMA = cursor.getDouble(3);
                                // Rows whose date key does not parse to a LocalDate are skipped.
                                LocalDate date = ChartDataRepository.parseDate(dateInt);
                                if (date != null) {
                                    rollingScoreEWMA.add(new RollingScoreZone(date, lowEWMA, moderateEWMA, highEWMA));
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.exception("ChartDataRepository", "Error querying rolling score EWMA", e);
                        }
                        AppLogger.debug("ChartDataRepository", "getRollingScoreEWMA: returning " + rollingScoreEWMA.size() + " items");
                    } else {
                        AppLogger.error("ChartDataRepository", "Database not available");
                    }
                }

                // Get dailyRollingTimeSums from daily_training_metrics
                var rollingTimeSums = new ArrayList<PeriodZoneHours>();
                SQLiteDatabase db2 = dbManager.getDatabase();
                if (db2 == null) {
                    AppLogger.error("ChartDataRepository", "Database not available");
                } else {
                    String query2 = "SELECT LOCAL_DATE, ROLLING_TIME_LOW_SECONDS, ROLLING_TIME_MODERATE_SECONDS, ROLLING_TIME_HIGH_SECONDS " +
                            "FROM daily_training_metrics " +
                            "WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND ROLLING_TIME_LOW_SECONDS IS NOT NULL " +
                            "ORDER BY LOCAL_DATE";
                    try (Cursor cursor = db2.rawQuery(query2, new String[]{String.valueOf(spinnerDevice), String.valueOf(method), String.valueOf(minDate), String.valueOf(maxDate)})) {
                        while (cursor.moveToNext()) {
                            int dateInt = cursor.getInt(0);
                            double lowSeconds = cursor.getDouble(1);
                            double moderateSeconds = cursor.getDouble(2);
                            double highSeconds = cursor.getDouble(3);
                            LocalDate date = ChartDataRepository.parseDate(dateInt);
                            if (date != null) {
                                rollingTimeSums.add(new PeriodZoneHours(date, lowSeconds, moderateSeconds, highSeconds));
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.exception("ChartDataRepository", "Error querying rolling time sums", e);
                    }
                }

                // Zone shares and polarization index
                var zoneShares = controller.repository.getZoneShares(period, spinnerDevice, method, minDate, maxDate);
                var polarizationIdx = controller.repository.getPolarizationIndexData(period, spinnerDevice, method, minDate, maxDate);
                var polarizedIndexValues = new ArrayList<DatedValue>();
                for (var entry : polarizationIdx.entrySet()) {
                    polarizedIndexValues.add(new DatedValue(entry.getKey(), entry.getValue()));
                }

                // Hand the loaded data to the chart on the UI thread.
                View container = controller.chartContainer;
                // The data is posted through the chart container's View.post, so ChartUpdateTask
                // runs on the UI thread with requestId, the settings flags, targets, device and
                // method gathered above.
                container.post(new ChartUpdateTask(controller, requestId, trimpData, dates, rhrData, hrvData, ewmaData, rollingScoreEWMA, rollingTimeSums, zoneShares, polarizedIndexValues, uncoupled, itrimpFallback, targets, spinnerDevice, method));
            }
        }
    }

}
