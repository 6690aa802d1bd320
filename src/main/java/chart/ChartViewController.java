/*
 * Builds and shows a training chart for one device and method. regenerateChart reads per-day
 * metrics from the SQLite table daily_training_metrics and recovery trends from the repository,
 * then lines every series up against one continuous list of days. It merges days into groups when
 * too many bars would fit the screen, hands everything to the TrimpChartGenerator, and puts the
 * resulting SVG in the container. The static align and group helpers do the per-series reshaping,
 * and the public setters change zoom or device and rerun the whole pipeline. All state lives in
 * public mutable fields shared with callers.
 */
package chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cydarel.paiesque.MainActivity;

import app.calculation.CalculationManager;
import app.data.ChartSettings;
import database.ChartHelpers;
import app.database.DatabaseManager;
import app.profile.SettingsManager;
import scaling.RenderCache;
import svg.SvgDocument;
import svg.SvgView;
import app.log.AppLogger;
import util.PerformanceTracker;

/**
 * Controller for the chart view.
 * All state is public.
 */
public final class ChartViewController {

    /**
     * Context used for display metrics, the SvgView and the chart generator; its screen width
     * drives both the margin math and the bar grouping.
     */
    public final MainActivity activity;
    /**
     * Receives the rendered SvgView; regenerateChart clears it before each render so that a chart
     * does not pile up on the previous one.
     */
    public final LinearLayout container;

    // Collaborators
    public final ChartDataRepository dataRepository;
    /**
     * Its delegate field is cast to SettingsManager in regenerateChart and setZoomFactor, so the
     * delegate must be a SettingsManager or those casts throw ClassCastException.
     */
    public final SettingsManager settingsHolder;

    // State variables
    public int deviceId;
    /**
     * Zoom passed to each new generator; setZoomFactor compares against it with exact float
     * equality before rebuilding anything.
     */
    public float zoomFactor;
    /**
     * Rebuilt whenever the zoom changes; its width, if the generator exists, sets the SvgView
     * size, and its svgText is copied into lastSvg after each render.
     */
    public TrimpChartGenerator renderer;
    /**
     * Text of the most recent chart, taken from renderer.svgText or, when that is null, from
     * SvgDocument.toString(); null until the first render.
     */
    public String lastSvg;
    /**
     * Selects rows by METHOD_ID in every query; the value 4 also switches the rolling-score query
     * to the PAI columns.
     */
    public int methodId;
    /**
     * Last day shown, encoded as a yyyyMMdd integer; 0 means today, and a value that is not a
     * valid calendar day also falls back to today.
     */
    public int startDate;
    /**
     * Number of days shown, ending on the startDate day; 0 short-circuits regenerateChart to the
     * blank chart.
     */
    public int duration;

    /**
     * Copies every argument into its field and builds the first generator from the given zoom;
     * nothing is drawn until regenerateChart or showEmptyChart is called.
     */
    public ChartViewController(
            MainActivity activity,
            LinearLayout container,
            ChartDataRepository dataRepository,
            SettingsManager settingsHolder,
            int deviceId,
            float zoomFactor,
            int methodId,
            int startDate,
            int duration) {
        this.activity = activity;
        this.container = container;
        this.dataRepository = dataRepository;
        this.settingsHolder = settingsHolder;
        this.deviceId = deviceId;
        this.zoomFactor = zoomFactor;
        this.methodId = methodId;
        this.startDate = startDate;
        this.duration = duration;
        this.renderer = new TrimpChartGenerator(activity, zoomFactor);
        this.lastSvg = null;
    }

    /**
     * Align ArrayList<DatedValue> with the full date range, filling missing dates with null.
     *
     * @param data The data with its own dates
     * @param allDates The complete date range to align to
     * @return ArrayList with DatedValue aligned to allDates, or null if data is empty
     */
    public static ArrayList alignDoubles(ArrayList data, ArrayList allDates) {
        // An empty input yields null rather than a list of nulls, so callers see the same value as
        // for a series that was never loaded.
        if (data.isEmpty()) {
            return null;
        }

        // Create a map of date -> DatedValue for quick lookup
        HashMap dataMap = new HashMap();
        Iterator iterator;
        iterator = data.iterator();
        while (iterator.hasNext()) {
            DatedValue value = (DatedValue) iterator.next();
            // Only the double is kept, keyed by date; if two entries share a date the later one
            // wins.
            dataMap.put(value.date, value.value);
        }

        // Create result array aligned with allDates
        ArrayList result = new ArrayList();
        Iterator iterator2;
        iterator2 = allDates.iterator();
        // Walks allDates in order, so the result has exactly allDates.size() slots in that order
        // even when data arrived unordered, and dates of data not in allDates are dropped.
        label29:
        while (true) {
            if (iterator2.hasNext()) {
                LocalDate date = (LocalDate) iterator2.next();
                Object o = dataMap.get(date);
                Double value = (Double) o;
                // Example: values for days 1 and 3 aligned to days 1 to 3 give [DatedValue for day
                // 1, null, DatedValue for day 3]; a fresh DatedValue is built for each hit, and a
                // missing day stays null, which groupValues later treats as a gap.
                if (value != null) {
                    result.add(new DatedValue(date, value.doubleValue()));
                    continue label29;
                }
                result.add(null);
                continue;
            }
            break;
        }

        return result;
    }

    /**
     * Align ArrayList<DayTotal> with the full date range, filling missing dates with 0.0.
     *
     * @param data The data with its own dates
     * @param allDates The complete date range to align to
     * @return ArrayList with DayTotal aligned to allDates, or null if data is empty
     */
    public static ArrayList alignScoreEntries(ArrayList data, ArrayList allDates) {
        // Same empty-input rule as alignDoubles: null comes back, not a zero-filled list.
        if (data.isEmpty()) {
            return null;
        }

        // Create a map of date -> DayTotal for quick lookup
        HashMap dataMap = new HashMap();
        Iterator iterator;
        iterator = data.iterator();
        while (iterator.hasNext()) {
            DayTotal entry = (DayTotal) iterator.next();
            // Entries are stored whole and reused in the result rather than rebuilt; a duplicate
            // date keeps the last entry.
            dataMap.put(entry.date, entry);
        }

        // Create result array aligned with allDates
        ArrayList result = new ArrayList();
        Iterator iterator2;
        iterator2 = allDates.iterator();
        label29:
        while (true) {
            if (iterator2.hasNext()) {
                LocalDate date = (LocalDate) iterator2.next();
                Object o = dataMap.get(date);
                DayTotal entry = (DayTotal) o;
                // Missing days get a DayTotal with all three values at 0.0, so unlike alignDoubles
                // this list never holds null and its length always equals allDates.size().
                if (entry != null) {
                    result.add(entry);
                    continue label29;
                }
                result.add(new DayTotal(date, 0.0, 0.0, 0.0));
                continue;
            }
            break;
        }

        return result;
    }

    /**
     * Align ArrayList<DayDuration> with the full date range, filling missing dates with zeros.
     *
     * @param data The data with its own dates
     * @param allDates The complete date range to align to
     * @return ArrayList with DayDuration aligned to allDates, or null if data is empty
     */
    public static ArrayList alignTimeEntries(ArrayList data, ArrayList allDates) {
        // Empty input returns null, matching the other list aligners.
        if (data.isEmpty()) {
            return null;
        }

        // Create a map of date -> DayDuration for quick lookup
        HashMap dataMap = new HashMap();
        Iterator iterator;
        iterator = data.iterator();
        while (iterator.hasNext()) {
            DayDuration entry = (DayDuration) iterator.next();
            // Entries are kept as objects; a second entry for the same date replaces the first.
            dataMap.put(entry.date, entry);
        }

        // Create result array aligned with allDates
        ArrayList result = new ArrayList();
        Iterator iterator2;
        iterator2 = allDates.iterator();
        label29:
        while (true) {
            if (iterator2.hasNext()) {
                LocalDate date = (LocalDate) iterator2.next();
                Object o = dataMap.get(date);
                DayDuration entry = (DayDuration) o;
                // Found entries are reused as they are; missing days get a fresh all-zero
                // DayDuration, so every slot is non-null and the list is index-aligned with
                // allDates.
                if (entry != null) {
                    result.add(entry);
                    continue label29;
                }
                result.add(new DayDuration(date, 0.0, 0.0, 0.0));
                continue;
            }
            break;
        }

        return result;
    }

    /**
     * Helper function to align HashMap<LocalDate, DoubleArray> with full date range.
     * Fills missing dates with null values.
     *
     * @param data The data map with dates as keys
     * @param allDates The complete date range to align to
     * @return Map with all dates, missing ones filled with null, or null if data is empty
     */
    public static LinkedHashMap alignArrays(HashMap data, ArrayList allDates) {
        // An empty map returns null, matching the list aligners.
        if (data.isEmpty()) {
            return null;
        }

        // A LinkedHashMap keeps insertion order, so iterating the result walks allDates
        // chronologically; groupArrays relies on that order to form contiguous day groups.
        LinkedHashMap result = new LinkedHashMap();
        Iterator iterator;
        iterator = allDates.iterator();
        while (iterator.hasNext()) {
            LocalDate date = (LocalDate) iterator.next();
            Object o = data.get(date);
            double[] value = (double[]) o;
            // Every date in allDates becomes a key, with null as the value when the source has
            // none, and keys of data outside allDates are left out. Example: rows for days 2 and 4
            // aligned to days 1 to 4 give day1 to null, day2 to its row, day3 to null, day4 to its
            // row.
            if (value != null) {
                result.put(date, value);
            } else {
                result.put(date, null);
            }
        }
        return result;
    }

    /**
     * Group values by averaging them.
     * Used for ArrayList<DatedValue> data.
     *
     * @param entries List of DatedValue or nulls
     * @param dates List of LocalDate aligned with entries
     * @param groupSize Number of days per group
     * @return List of grouped DatedValue (averaged), or original if no grouping needed
     */
    public static List groupValues(ArrayList entries, ArrayList dates, int groupSize) {
        // With groupSize 1 or less, or no entries, the same list object comes back unchanged.
        if (entries.isEmpty() || groupSize <= 1) {
            return entries;
        }

        List grouped = new ArrayList();
        int i = 0;
        while (i < entries.size()) {
            // Chunks are consecutive runs of groupSize slots and the last one may be shorter: 10
            // entries with groupSize 4 give chunks of 4, 4 and 2.
            int groupEnd = Math.min(i + groupSize, entries.size());
            List groupEntries = entries.subList(i, groupEnd);
            // Each group is dated with the first date of its chunk, so dates must be index-aligned
            // with entries, which holds when both come from the same allDates through
            // alignDoubles.
            LocalDate groupDate = (LocalDate) dates.get(i);
            double avg = 0.0;
            boolean gapFound = false;
            int count = 0;
            Iterator iterator;
            iterator = groupEntries.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    DatedValue value = (DatedValue) iterator.next();
                    // A single null slot marks the whole group as a gap and stops summing, so
                    // averages are only taken over chunks with no missing day.
                    if (value != null) {
                        avg = avg + value.value;
                        count++;
                    } else {
                        gapFound = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            // Example: groupSize 3 over [2, 4, 6, null, 8] gives the average 4.0 dated with
            // dates[0], then null for the chunk [null, 8].
            if (gapFound) {
                grouped.add(null);
            } else if (count > 0) {
                grouped.add(new DatedValue(groupDate, avg / (double) count));
            } else {
                grouped.add(null);
            }
            i = i + groupSize;
        }
        return grouped;
    }

    /**
     * Group arrays by averaging them.
     * Used for Map<LocalDate, DoubleArray> data.
     *
     * @param dataMap Map of dates to data arrays
     * @param groupSize Number of days per group
     * @return Map of grouped data (averaged), or original if no grouping needed
     */
    public static Map groupArrays(HashMap dataMap, int groupSize) {
        // Same pass-through rule as groupValues: empty input or groupSize 1 or less returns the
        // map itself.
        if (dataMap.isEmpty() || groupSize <= 1) {
            return dataMap;
        }

        // Entries are copied in the map's iteration order, so a LinkedHashMap from alignArrays
        // yields chronological groups, while a plain HashMap would be grouped in its own hash
        // order.
        ArrayList entries = new ArrayList(dataMap.entrySet());
        Map grouped = new LinkedHashMap();
        int i = 0;
        while (i < entries.size()) {
            int groupEnd = Math.min(i + groupSize, entries.size());
            List groupEntries = entries.subList(i, groupEnd);

            // Take the first date of the group
            Map.Entry firstEntry = (Map.Entry) groupEntries.get(0);
            // There is no separate dates list here; the first key of each chunk dates the group.
            LocalDate groupDate = (LocalDate) firstEntry.getKey();

            // Average all values
            Double[] sums = null;
            int count = 0;
            int arraySize = -1;
            Iterator iterator;
            iterator = groupEntries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                double[] data = (double[]) entry.getValue();
                // Null rows are skipped rather than treated as gaps, so a group averages only the
                // days that had data, unlike groupValues.
                if (data != null) {
                    if (sums == null) {
                        // Initialize array on first non-null entry
                        arraySize = data.length;
                        sums = new Double[arraySize];
                        int j = 0;
                        while (j < arraySize) {
                            sums[j] = 0.0;
                            j++;
                        }
                    }
                    int j = 0;
                    while (j < data.length) {
                        sums[j] = sums[j] + data[j];
                        j++;
                    }
                    count++;
                }
            }

            // Example: groupSize 2 over rows {60, 40} and {62, 44} gives {61.0, 42.0}; a chunk
            // whose rows are all null maps its first date to null.
            if (sums != null && count > 0) {
                double[] avgRow = new double[arraySize];
                int j = 0;
                while (j < arraySize) {
                    avgRow[j] = sums[j] / (double) count;
                    j++;
                }
                grouped.put(groupDate, avgRow);
            } else {
                grouped.put(groupDate, null);
            }
            i = i + groupSize;
        }
        return grouped;
    }

    /**
     * Wraps the document in a new SvgView and appends it to the container without removing earlier
     * views; regenerateChart does that clearing before it renders.
     */
    public final void showSvg(SvgDocument svg) {
        SvgView view = new SvgView(activity);
        view.renderTask = null;
        view.renderCache = new RenderCache(5);
        view.setSVG(svg);

        // Use exact pixel values for layout params
        int screenWidth;
        int w;
        int height;
        // The generator's width is preferred so the view matches the drawing; the screen width is
        // only the fallback when no generator exists.
        if (renderer != null) {
            w = renderer.width;
        } else {
            w = activity.getResources().getDisplayMetrics().widthPixels;
        }
        screenWidth = w;
        // Height is fixed at 1.3 times the width, truncated to int: a 1000 px width gives a 1300
        // px tall view.
        height = (int) (screenWidth * 1.3);
        view.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, height));

        container.addView(view);
    }

    /**
     * Runs the whole pipeline in sequence on the calling thread: date range, one database read per
     * enabled layer, alignment to the day list, grouping, axis ranges, rendering and display. Each
     * step uses the local variables the earlier ones set.
     */
    public final void regenerateChart() {
        // While a calculation is flagged as running, the call returns before the container is
        // cleared and before the tracker exists, so the previous chart stays in place.
        if (CalculationManager.calculationRunning.get()) {
            AppLogger.info("ChartViewController", "Skipping chart regeneration - calculation in progress");
            return;
        }

        // Start performance tracking
        PerformanceTracker tracker = new PerformanceTracker("ChartViewController", "Chart generation");
        tracker.add(Integer.valueOf(deviceId), "deviceId");
        tracker.add(Integer.valueOf(duration), "duration");
        tracker.add(Integer.valueOf(methodId), "method");

        AppLogger.info("ChartViewController", "=== regenerateChart ===");

        // Clearing here means that at most one chart view is left after showSvg or showEmptyChart
        // below.
        container.removeAllViews();

        // A zero duration skips every query and renders the blank chart instead.
        if (duration == 0) {
            showEmptyChart();
            tracker.add("empty", "result");
            tracker.stop();
            return;
        }

        long dataLoadStartTime = System.currentTimeMillis();

        // The delegate supplies the recovery source setting, while the layer flags come from
        // settingsHolder itself through getChartSettings.
        SettingsManager settings = (SettingsManager) settingsHolder.delegate;
        settings.getPolarizedTargetLow();
        settings.getPolarizedTargetModerate();
        settings.getPolarizedTargetHigh();

        // Calculate actual date range to display (startDate holds the last day as yyyyMMdd, 0 = today)
        LocalDate endDate;
        if (startDate == 0) {
            endDate = LocalDate.now();
        } else {
            try {
                // startDate is split as yyyyMMdd: integer division by 10000 gives the year, the
                // middle two digits the month and the last two the day; an impossible month or day
                // makes LocalDate.of throw, which is logged and replaced by today.
                endDate = LocalDate.of(startDate / 10000, startDate % 10000 / 100, startDate % 100);
            } catch (Exception e) {
                AppLogger.error("ChartDataProcessor", "Error parsing date: " + startDate, e);
                endDate = LocalDate.now();
            }
        }
        // The range is inclusive at both ends, so duration 7 puts firstDate six days before
        // endDate and gives seven entries in allDates.
        LocalDate firstDate = endDate.minusDays(duration - 1);
        // Both bounds are re-encoded as yyyyMMdd integers because the queries compare LOCAL_DATE
        // against them in their BETWEEN clauses.
        int startInt = firstDate.getYear() * 10000 + firstDate.getMonthValue() * 100 + firstDate.getDayOfMonth();
        int endInt = endDate.getYear() * 10000 + endDate.getMonthValue() * 100 + endDate.getDayOfMonth();

        ArrayList<LocalDate> allDates = new ArrayList<>();
        // allDates is the master timeline: every aligner and grouper below maps its series onto
        // these indices, one slot per day.
        for (LocalDate date = firstDate; !date.isAfter(endDate); date = date.plusDays(1L)) {
            allDates.add(date);
        }

        // Create width for group size check
        int systemWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int leftMargin = (int) (systemWidth * 0.075);
        int rightMargin = (int) (systemWidth * 0.05);
        // The usable plot width removes 7.5% on the left and 5% on the right: on a 1080 px screen
        // that is 1080 - 81 - 54 = 945 px.
        int width = systemWidth - leftMargin - rightMargin;

        // Create width for group size calculation
        int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // maxBars uses the full screen width at 15 px per bar, so 1080 px gives 72; grouping is
        // considered only above that count, so up to 72 days stay ungrouped even if their bars on
        // the reduced width come out under 15 px.
        int maxBars = displayWidth / 15;

        // Group days until every bar is at least 15 px wide
        int totalDays = allDates.size();
        int groupSize;
        if (totalDays > maxBars) {
            groupSize = 1;
            // groupSize rises until each bar, after subtracting a gap of 2 px or 10% of its slot,
            // whichever is larger, is at least 15 px. Example with 365 days and width 945:
            // groupSize 6 gives 61 groups, 15.49 px slots and 13.49 px bars, too narrow; groupSize
            // 7 gives 53 groups, 17.83 px slots and 15.83 px bars, so 7 is used.
            while (true) {
                int numGroups = (int) Math.ceil((double) totalDays / groupSize);
                float barSpace = (float) width / numGroups;
                float barWidth = barSpace - Math.max(2.0F, 0.1F * barSpace);
                if (barWidth >= 15.0F) {
                    AppLogger.info("ChartDataProcessor",
                            "determineGroupSize: totalDays=" + totalDays + ", groupSize=" + groupSize + ", numGroups="
                                    + numGroups + ", barWidth=" + barWidth);
                    break;
                }
                groupSize++;
            }
        } else {
            groupSize = 1;
        }

        // Get chart settings
        ChartSettings chartSettings = settingsHolder.getChartSettings();

        // Recovery source: SAME_AS_TRAINING (device-specific) vs ALWAYS_ALL (all devices)
        int recoveryDeviceId;
        // Only the exact string always_all switches recovery data away from this device; any other
        // value, including null, keeps deviceId.
        if ("always_all".equals(settings.getRecoveryDataSource())) {
            // ALWAYS_ALL: query RHR/HRV data across all devices (aggregated)
            recoveryDeviceId = -1;
            // Training queries below keep using deviceId; only queryRhrTrend and queryHrvTrend
            // receive recoveryDeviceId.
            AppLogger.info("ChartViewController", "Recovery source: ALWAYS_ALL, using deviceId=-1 for RHR/HRV (original=" + deviceId + ")");
        } else {
            // SAME_AS_TRAINING: use the current device's data for recovery metrics
            recoveryDeviceId = deviceId;
            AppLogger.info("ChartViewController", "Recovery source: SAME_AS_TRAINING, using deviceId=" + deviceId + " for RHR/HRV");
        }

        DatabaseManager databaseManager = dataRepository.databaseManager;

        // Daily TRIMP data
        ArrayList<DailyTrimp> trimpRaw;
        // Daily rows are loaded when either the daily bars or the EWMA layer is on; trimpRaw is
        // null only when both are off, and null rather than empty is what marks an unused series
        // from here on.
        if (chartSettings.showDailyTrimp || chartSettings.showEwma) {
            AppLogger.info("ChartDataRepository",
                    String.format(">>> getTrimpData called with: deviceId=%d, methodId=%d, startDate=%d, endDate=%d",
                            deviceId, methodId, startInt, endInt));
            trimpRaw = new ArrayList<>();
            SQLiteDatabase database = databaseManager.getDatabase();
            // Without a database the list stays empty, which the alignment step later turns into
            // null.
            if (database == null) {
                AppLogger.warn("ChartDataRepository", "Database not available");
            } else {
                AppLogger.info("ChartDataRepository",
                        String.format("getTrimpData: device=%d, method=%d, range=%d to %d",
                                Integer.valueOf(deviceId), Integer.valueOf(methodId), Integer.valueOf(startInt),
                                Integer.valueOf(endInt)));
                // This guard only trips when the computed range is reversed, which happens for a
                // negative duration because firstDate then lies after endDate.
                if (startInt > endInt) {
                    AppLogger.warn("ChartDataRepository", "Invalid date range: start=" + startInt + " > end=" + endInt);
                } else {
                    String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                            String.valueOf(endInt)};
                    // try-with-resources closes the cursor even when reading fails; rows read
                    // before an exception stay in trimpRaw.
                    try (Cursor cursor = database.rawQuery(
                            "SELECT LOCAL_DATE, TRIMP_SCORE, SCORE_LOW, SCORE_MODERATE, SCORE_HIGH, TIME_LOW_SECONDS, TIME_MODERATE_SECONDS, TIME_HIGH_SECONDS FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? ORDER BY LOCAL_DATE",
                            args)) {
                        while (cursor.moveToNext()) {
                            LocalDate date = ChartDataRepository.toLocalDate(cursor.getInt(0));
                            // Rows for which toLocalDate returns null are skipped rather than
                            // stored.
                            if (date == null) {
                                continue;
                            }
                            // Columns map positionally into DailyTrimp: the score, the three zone
                            // scores, then the three zone times in seconds, in SELECT order.
                            trimpRaw.add(new DailyTrimp(date, cursor.getDouble(1), cursor.getDouble(2),
                                    cursor.getDouble(3), cursor.getDouble(4), cursor.getDouble(5),
                                    cursor.getDouble(6), cursor.getDouble(7)));
                        }
                    } catch (Exception e) {
                        AppLogger.error("ChartDataRepository", "Error querying TRIMP data", e);
                    }
                    AppLogger.info("ChartDataRepository",
                            "getTrimpData: loaded " + trimpRaw.size() + " days for method " + methodId);
                }
            }
        } else {
            trimpRaw = null;
        }

        // EWMA (score-based)
        HashMap<LocalDate, double[]> ewmaRaw;
        double trimpMaxAllRanges;
        // EWMA rows require a non-null 7-day value; each is stored as {ewma7, ewma30, acwr} keyed
        // by date, a repeated date keeping the last row.
        if (chartSettings.showEwma) {
            ewmaRaw = new HashMap<>();
            SQLiteDatabase database = databaseManager.getDatabase();
            if (database == null) {
                AppLogger.warn("ChartDataRepository", "Database not available");
            } else {
                String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                        String.valueOf(endInt)};
                try (Cursor cursor = database.rawQuery(
                        "SELECT LOCAL_DATE, TRIMP_EWMA_7D, TRIMP_EWMA_30D, TRIMP_ACWR FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND TRIMP_EWMA_7D IS NOT NULL ORDER BY LOCAL_DATE",
                        args)) {
                    while (cursor.moveToNext()) {
                        int dateInt = cursor.getInt(0);
                        double ewma7 = cursor.getDouble(1);
                        double ewma30 = cursor.getDouble(2);
                        double acwr = cursor.getDouble(3);
                        LocalDate date = ChartDataRepository.toLocalDate(dateInt);
                        if (date != null) {
                            ewmaRaw.put(date, new double[]{ewma7, ewma30, acwr});
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("ChartDataRepository", "Error querying TRIMP EWMA values", e);
                }
            }
            // trimpMaxAllRanges is the largest 7-day or 30-day EWMA in the range. A range whose
            // values are all zero or negative gets 1.0 so the value stays positive, and no rows at
            // all gives 0.0. Example: rows with EWMA pairs (40, 35) and (52, 48) give 52.
            if (!ewmaRaw.isEmpty()) {
                double trimpEwmaAcwrMax = 0.0;
                double trimpScoreMax = 0.0;
                for (double[] values : ewmaRaw.values()) {
                    if (values != null) {
                        if (values.length > 2 && values[2] > trimpEwmaAcwrMax) {
                            trimpEwmaAcwrMax = values[2];
                        }
                        if (values.length > 0 && values[0] > trimpScoreMax) {
                            trimpScoreMax = values[0];
                        }
                        if (values.length > 1 && values[1] > trimpScoreMax) {
                            trimpScoreMax = values[1];
                        }
                    }
                }
                if (trimpScoreMax <= 0.0) {
                    trimpMaxAllRanges = 1.0;
                } else {
                    trimpMaxAllRanges = trimpScoreMax;
                }
            } else {
                trimpMaxAllRanges = 0.0;
            }
        } else {
            trimpMaxAllRanges = 0.0;
            ewmaRaw = null;
        }

        // Rolling scores
        ArrayList<DayTotal> rollingScoresRaw;
        // Rolling score zones come from one of two column sets chosen by methodId; both branches
        // fill DayTotal(date, low, moderate, high) and skip rows whose low column is NULL.
        if (chartSettings.showRolling) {
            // Method 4 reads the PAI rolling columns; every other method takes the else branch
            // below and reads the EWMA rolling columns.
            if (methodId == 4) {
                rollingScoresRaw = new ArrayList<>();
                SQLiteDatabase database = databaseManager.getDatabase();
                if (database == null) {
                    AppLogger.warn("ChartDataRepository", "Database not available");
                } else {
                    AppLogger.info("ChartDataRepository",
                            String.format("getRollingScoreZones: device=%d, method=%d, range=%d to %d",
                                    Integer.valueOf(deviceId), Integer.valueOf(methodId), Integer.valueOf(startInt),
                                    Integer.valueOf(endInt)));
                    String lowColumn;
                    String moderateColumn;
                    String highColumn;
                    if (methodId == 4) {
                        lowColumn = "ROLLING_SCORE_LOW_PAI";
                        moderateColumn = "ROLLING_SCORE_MODERATE_PAI";
                        highColumn = "ROLLING_SCORE_HIGH_PAI";
                    } else {
                        lowColumn = "ROLLING_SCORE_LOW_EWMA";
                        moderateColumn = "ROLLING_SCORE_MODERATE_EWMA";
                        highColumn = "ROLLING_SCORE_HIGH_EWMA";
                    }
                    // Column names are spliced into the SQL text from the fixed literals above,
                    // while the device, method and dates are bound through placeholders.
                    String query = "SELECT LOCAL_DATE, " + lowColumn + ", " + moderateColumn + ", " + highColumn
                            + " FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND "
                            + lowColumn + " IS NOT NULL ORDER BY LOCAL_DATE";
                    String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                            String.valueOf(endInt)};
                    try (Cursor cursor = database.rawQuery(query, args)) {
                        while (cursor.moveToNext()) {
                            int dateInt = cursor.getInt(0);
                            double low = cursor.getDouble(1);
                            double moderate = cursor.getDouble(2);
                            double high = cursor.getDouble(3);
                            LocalDate date = ChartDataRepository.toLocalDate(dateInt);
                            if (date != null) {
                                rollingScoresRaw.add(new DayTotal(date, low, moderate, high));
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error("ChartDataRepository", "Error querying rolling score zones", e);
                    }
                    AppLogger.info("ChartDataRepository",
                            "getRollingScoreZones: returning " + rollingScoresRaw.size() + " items");
                }
            } else {
                rollingScoresRaw = new ArrayList<>();
                SQLiteDatabase database = databaseManager.getDatabase();
                if (database == null) {
                    AppLogger.warn("ChartDataRepository", "Database not available");
                } else {
                    AppLogger.info("ChartDataRepository",
                            String.format("getRollingScoreEWMA: device=%d, method=%d, range=%d to %d",
                                    Integer.valueOf(deviceId), Integer.valueOf(methodId), Integer.valueOf(startInt),
                                    Integer.valueOf(endInt)));
                    String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                            String.valueOf(endInt)};
                    try (Cursor cursor = database.rawQuery(
                            "SELECT LOCAL_DATE, ROLLING_SCORE_LOW_EWMA, ROLLING_SCORE_MODERATE_EWMA, ROLLING_SCORE_HIGH_EWMA FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND ROLLING_SCORE_LOW_EWMA IS NOT NULL ORDER BY LOCAL_DATE",
                            args)) {
                        while (cursor.moveToNext()) {
                            int dateInt = cursor.getInt(0);
                            double low = cursor.getDouble(1);
                            double moderate = cursor.getDouble(2);
                            double high = cursor.getDouble(3);
                            LocalDate date = ChartDataRepository.toLocalDate(dateInt);
                            if (date != null) {
                                rollingScoresRaw.add(new DayTotal(date, low, moderate, high));
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error("ChartDataRepository", "Error querying rolling score EWMA", e);
                    }
                    AppLogger.info("ChartDataRepository",
                            "getRollingScoreEWMA: returning " + rollingScoresRaw.size() + " items");
                }
            }
        } else {
            rollingScoresRaw = null;
        }

        // Rolling time zone data
        ArrayList<DayDuration> rollingTimesRaw;
        // Rolling time sums load under the same showRolling switch; low, moderate and high seconds
        // go into the three DayDuration fields in that order, which the timeMaxHours step adds
        // back together.
        if (chartSettings.showRolling) {
            rollingTimesRaw = new ArrayList<>();
            SQLiteDatabase database = databaseManager.getDatabase();
            if (database == null) {
                AppLogger.warn("ChartDataRepository", "Database not available");
            } else {
                String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                        String.valueOf(endInt)};
                try (Cursor cursor = database.rawQuery(
                        "SELECT LOCAL_DATE, ROLLING_TIME_LOW_SECONDS, ROLLING_TIME_MODERATE_SECONDS, ROLLING_TIME_HIGH_SECONDS FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND ROLLING_TIME_LOW_SECONDS IS NOT NULL ORDER BY LOCAL_DATE",
                        args)) {
                    while (cursor.moveToNext()) {
                        int dateInt = cursor.getInt(0);
                        double low = cursor.getDouble(1);
                        double moderate = cursor.getDouble(2);
                        double high = cursor.getDouble(3);
                        LocalDate date = ChartDataRepository.toLocalDate(dateInt);
                        if (date != null) {
                            rollingTimesRaw.add(new DayDuration(date, low, moderate, high));
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("ChartDataRepository", "Error querying rolling time sums", e);
                }
            }
        } else {
            rollingTimesRaw = null;
        }

        // Achievement data for 7-day rolling mode
        HashMap<LocalDate, double[]> achievementsRaw;
        // Rolling zone achievements need both the EWMA and the rolling layer; each row is kept as
        // {low, moderate, high} keyed by date.
        if (chartSettings.showEwma && chartSettings.showRolling) {
            AppLogger.info("ChartDataRepository",
                    String.format("getRollingZoneAchievements: device=%d, method=%d, range=%d-%d",
                            deviceId, methodId, startInt, endInt));
            achievementsRaw = new HashMap<>();
            SQLiteDatabase database = databaseManager.getDatabase();
            if (database == null) {
                AppLogger.warn("ChartDataRepository", "Database not available for rolling zone achievements");
            } else {
                String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                        String.valueOf(endInt)};
                try (Cursor cursor = database.rawQuery(
                        "SELECT LOCAL_DATE, ROLLING_ZONE_ACHIEVEMENT_LOW, ROLLING_ZONE_ACHIEVEMENT_MODERATE, ROLLING_ZONE_ACHIEVEMENT_HIGH FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND ROLLING_ZONE_ACHIEVEMENT_LOW IS NOT NULL ORDER BY LOCAL_DATE",
                        args)) {
                    // A null cursor is logged and leaves the map empty instead of failing the
                    // chart.
                    if (cursor == null) {
                        AppLogger.warn("ChartDataRepository", "Cursor is null for rolling zone achievements query");
                    } else {
                        // Row numbers are 1-based and count every row the cursor returns,
                        // including skipped ones, so a logged number matches the cursor position.
                        int rowNumber = 0;
                        while (cursor.moveToNext()) {
                            rowNumber++;
                            // A bad row is logged and skipped
                            try {
                                int dateInt = cursor.getInt(0);
                                double low = cursor.getDouble(1);
                                double moderate = cursor.getDouble(2);
                                double high = cursor.getDouble(3);
                                LocalDate date = ChartDataRepository.toLocalDate(dateInt);
                                if (date != null) {
                                    achievementsRaw.put(date, new double[]{low, moderate, high});
                                }
                            } catch (Exception e) {
                                AppLogger.error("ChartDataRepository", "Error parsing row " + rowNumber, e);
                            }
                        }
                        AppLogger.info("ChartDataRepository",
                                "Loaded " + achievementsRaw.size() + " rolling zone achievement records");
                    }
                } catch (Exception e) {
                    AppLogger.error("ChartDataRepository", "Error querying rolling zone achievements", e);
                }
            }
            AppLogger.info("ChartViewController",
                    "Loaded " + achievementsRaw.size() + " rolling zone achievement records for 7-day mode");
        } else {
            achievementsRaw = null;
        }

        ArrayList<DatedValue> polarizedData;
        ArrayList<DatedValue> lowData;
        ArrayList<DatedValue> moderateData;
        ArrayList<DatedValue> highData;
        ArrayList<DatedValue> rollingPolarizedData;

        // Polarized score data
        if (chartSettings.showEwma) {
            // Polarized scores load with the EWMA layer; each row keeps {polarized, rolling
            // polarized} so both series come from one query.
            HashMap<LocalDate, double[]> polarizedRaw = new HashMap<>();
            SQLiteDatabase database = databaseManager.getDatabase();
            if (database == null) {
                AppLogger.warn("ChartDataRepository", "Database not available");
            } else {
                String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                        String.valueOf(endInt)};
                try (Cursor cursor = database.rawQuery(
                        "SELECT LOCAL_DATE, POLARIZED_SCORE, ROLLING_POLARIZED_SCORE FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND POLARIZED_SCORE IS NOT NULL ORDER BY LOCAL_DATE",
                        args)) {
                    while (cursor.moveToNext()) {
                        int dateInt = cursor.getInt(0);
                        double polarized = cursor.getDouble(1);
                        double rollingPolarized = cursor.getDouble(2);
                        LocalDate date = ChartDataRepository.toLocalDate(dateInt);
                        if (date != null) {
                            polarizedRaw.put(date, new double[]{polarized, rollingPolarized});
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("ChartDataRepository", "Error querying polarized scores", e);
                }
            }

            // The list is filled in HashMap iteration order and so is unordered; alignDoubles
            // later puts it in allDates order.
            if (!polarizedRaw.isEmpty()) {
                polarizedData = new ArrayList<>();
                for (Map.Entry<LocalDate, double[]> entry : polarizedRaw.entrySet()) {
                    polarizedData.add(new DatedValue(entry.getKey(), entry.getValue()[0]));
                }
            } else {
                polarizedData = null;
            }

            // Load daily zone achievements for TRIMP mode
            if (chartSettings.showEwma && !chartSettings.showRolling) {
                // Daily zone achievements are read only when the rolling layer is off, the
                // complement of the rolling achievement query above; showEwma is already true
                // inside this branch.
                HashMap<LocalDate, double[]> zoneAchievementsRaw = new HashMap<>();
                SQLiteDatabase dailyDatabase = dataRepository.databaseManager.getDatabase();
                if (dailyDatabase == null) {
                    AppLogger.warn("ChartDataRepository", "Database not available");
                } else {
                    String[] args = {String.valueOf(deviceId), String.valueOf(methodId), String.valueOf(startInt),
                            String.valueOf(endInt)};
                    try (Cursor cursor = dailyDatabase.rawQuery(
                            "SELECT LOCAL_DATE, DAILY_ZONE_ACHIEVEMENT_LOW, DAILY_ZONE_ACHIEVEMENT_MODERATE, DAILY_ZONE_ACHIEVEMENT_HIGH FROM daily_training_metrics WHERE DEVICE_ID = ? AND METHOD_ID = ? AND LOCAL_DATE BETWEEN ? AND ? AND DAILY_ZONE_ACHIEVEMENT_LOW IS NOT NULL ORDER BY LOCAL_DATE",
                            args)) {
                        while (cursor.moveToNext()) {
                            int dateInt = cursor.getInt(0);
                            double low = cursor.getDouble(1);
                            double moderate = cursor.getDouble(2);
                            double high = cursor.getDouble(3);
                            LocalDate date = ChartDataRepository.toLocalDate(dateInt);
                            if (date != null) {
                                zoneAchievementsRaw.put(date, new double[]{low, moderate, high});
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error("ChartDataRepository", "Error querying daily zone achievements", e);
                    }
                    AppLogger.info("ChartDataRepository",
                            "getDailyZoneAchievements: returning " + zoneAchievementsRaw.size() + " days");
                }

                AppLogger.info("ChartViewController", "Loaded " + zoneAchievementsRaw.size() + " daily achievement records for TRIMP mode");

                // The three zone lists get one DatedValue per row and zone with shared dates; with
                // no rows they are empty lists, which alignDoubles turns into null.
                lowData = new ArrayList<>();
                moderateData = new ArrayList<>();
                highData = new ArrayList<>();
                for (Map.Entry<LocalDate, double[]> entry : zoneAchievementsRaw.entrySet()) {
                    double[] values = entry.getValue();
                    lowData.add(new DatedValue(entry.getKey(), values[0]));
                    moderateData.add(new DatedValue(entry.getKey(), values[1]));
                    highData.add(new DatedValue(entry.getKey(), values[2]));
                }
            } else {
                lowData = null;
                moderateData = null;
                highData = null;
            }

            // Rolling polarized score, only days with a positive value
            if (chartSettings.showRolling) {
                // Days left out here become null after alignment, and any group containing one
                // becomes null in groupValues.
                rollingPolarizedData = new ArrayList<>();
                for (Map.Entry<LocalDate, double[]> entry : polarizedRaw.entrySet()) {
                    double[] values = entry.getValue();
                    if (values.length > 1 && values[1] > 0.0) {
                        rollingPolarizedData.add(new DatedValue(entry.getKey(), values[1]));
                    }
                }
            } else {
                rollingPolarizedData = null;
            }
        } else {
            // With the EWMA layer off all five polarized and zone series are null.
            polarizedData = null;
            lowData = null;
            moderateData = null;
            highData = null;
            rollingPolarizedData = null;
        }

        // RHR data
        HashMap rhrRaw;
        // RHR and HRV trends come from the repository keyed by date; the first element of each
        // value array later sets the axis range and average.
        if (chartSettings.showRhrLine || chartSettings.showRhrArea) {
            rhrRaw = dataRepository.queryRhrTrend(recoveryDeviceId, startInt, endInt);
        } else {
            rhrRaw = null;
        }

        // HRV data
        HashMap hrvRaw;
        if (chartSettings.showHrvLine || chartSettings.showHrvArea) {
            hrvRaw = dataRepository.queryHrvTrend(recoveryDeviceId, startInt, endInt);
        } else {
            hrvRaw = null;
        }

        // Align data with allDates (only if data is not null); daily TRIMP gaps are filled with zeros
        ArrayList trimpAligned;
        // Inline counterpart of alignScoreEntries for DailyTrimp: a date map, then one entry per
        // allDates day, with an empty query result becoming null.
        if (trimpRaw != null) {
            if (trimpRaw.isEmpty()) {
                trimpAligned = null;
            } else {
                HashMap<LocalDate, DailyTrimp> trimpByDate = new HashMap<>();
                for (DailyTrimp entry : trimpRaw) {
                    trimpByDate.put(entry.date, entry);
                }
                trimpAligned = new ArrayList();
                for (LocalDate date : allDates) {
                    DailyTrimp entry = trimpByDate.get(date);
                    if (entry != null) {
                        trimpAligned.add(entry);
                    } else {
                        trimpAligned.add(new DailyTrimp(date, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
                    }
                }
            }
        } else {
            trimpAligned = null;
        }
        // Each series keeps its null when its layer is off, otherwise the aligner replaces it;
        // aligners return null for empty input, so an enabled layer with no rows also ends up
        // null.
        ArrayList rollingScoresAligned = rollingScoresRaw;
        if (rollingScoresRaw != null) {
            rollingScoresAligned = alignScoreEntries(rollingScoresRaw, allDates);
        }
        ArrayList rollingTimesAligned = rollingTimesRaw;
        if (rollingTimesRaw != null) {
            rollingTimesAligned = alignTimeEntries(rollingTimesRaw, allDates);
        }
        // alignArrays returns a LinkedHashMap, which fits these HashMap variables and keeps day
        // order for groupArrays.
        HashMap rhrAligned = rhrRaw;
        if (rhrRaw != null) {
            rhrAligned = alignArrays(rhrRaw, allDates);
        }
        HashMap hrvAligned = hrvRaw;
        if (hrvRaw != null) {
            hrvAligned = alignArrays(hrvRaw, allDates);
        }
        HashMap achievementsAligned = achievementsRaw;
        if (achievementsRaw != null) {
            achievementsAligned = alignArrays(achievementsRaw, allDates);
        }
        ArrayList polarizedAligned = polarizedData;
        if (polarizedData != null) {
            polarizedAligned = alignDoubles(polarizedData, allDates);
        }
        ArrayList lowAligned = lowData;
        if (lowData != null) {
            lowAligned = alignDoubles(lowData, allDates);
        }
        ArrayList moderateAligned = moderateData;
        if (moderateData != null) {
            moderateAligned = alignDoubles(moderateData, allDates);
        }
        ArrayList highAligned = highData;
        if (highData != null) {
            highAligned = alignDoubles(highData, allDates);
        }
        ArrayList rollingPolarizedAligned = rollingPolarizedData;
        if (rollingPolarizedData != null) {
            rollingPolarizedAligned = alignDoubles(rollingPolarizedData, allDates);
        }
        HashMap ewmaAligned = ewmaRaw;
        if (ewmaRaw != null) {
            ewmaAligned = alignArrays(ewmaRaw, allDates);
        }

        // Load time covers the settings reads, all queries and the alignment step.
        long dataLoadTime = System.currentTimeMillis() - dataLoadStartTime;
        tracker.add(Long.valueOf(dataLoadTime), "dataLoadMs");

        // Group all data if needed
        List trimpGrouped = trimpAligned;
        List rollingScoresGrouped = rollingScoresAligned;
        List rollingTimesGrouped = rollingTimesAligned;
        Map rhrGrouped = rhrAligned;
        Map hrvGrouped = hrvAligned;
        Map achievementsGrouped = achievementsAligned;
        Map ewmaGrouped = ewmaAligned;
        List polarizedGrouped = polarizedAligned;
        List lowGrouped = lowAligned;
        List moderateGrouped = moderateAligned;
        List highGrouped = highAligned;
        List rollingPolarizedGrouped = rollingPolarizedAligned;
        ArrayList<LocalDate> groupedDates = allDates;
        // Every series is grouped with the same groupSize; those going through groupValues and
        // groupArrays start a chunk at every groupSize-th day, matching groupedDates below.
        if (groupSize > 1) {
            AppLogger.info("ChartViewController", "Grouping enabled: size=" + groupSize);

            if (trimpGrouped != null) {
                // Daily TRIMP and the rolling series are combined by ChartHelpers with the same
                // groupSize as the rest.
                trimpGrouped = ChartHelpers.aggregateDailyEntries(trimpAligned, groupSize);
            }
            if (rollingScoresGrouped != null) {
                rollingScoresGrouped = ChartHelpers.aggregateScoreEntries(rollingScoresAligned, groupSize);
            }
            if (rollingTimesGrouped != null) {
                rollingTimesGrouped = ChartHelpers.aggregateTimeEntries(rollingTimesAligned, groupSize);
            }
            if (rhrGrouped != null) {
                rhrGrouped = groupArrays(rhrAligned, groupSize);
            }
            if (hrvGrouped != null) {
                hrvGrouped = groupArrays(hrvAligned, groupSize);
            }
            if (achievementsGrouped != null) {
                achievementsGrouped = groupArrays(achievementsAligned, groupSize);
            }
            if (ewmaGrouped != null) {
                ewmaGrouped = groupArrays(ewmaAligned, groupSize);
            }
            if (polarizedGrouped != null) {
                // groupValues receives the ungrouped allDates so each chunk is dated by its first
                // day.
                polarizedGrouped = groupValues(polarizedAligned, allDates, groupSize);
            }
            if (lowGrouped != null) {
                lowGrouped = groupValues(lowAligned, allDates, groupSize);
            }
            if (moderateGrouped != null) {
                moderateGrouped = groupValues(moderateAligned, allDates, groupSize);
            }
            if (highGrouped != null) {
                highGrouped = groupValues(highAligned, allDates, groupSize);
            }
            if (rollingPolarizedGrouped != null) {
                rollingPolarizedGrouped = groupValues(rollingPolarizedAligned, allDates, groupSize);
            }
            // groupedDates takes every groupSize-th day from index 0: 365 days in groups of 7 give
            // 53 dates, the last group holding only the 365th day.
            if (!allDates.isEmpty() && groupSize > 1) {
                ArrayList<LocalDate> groupedDatesList = new ArrayList<>();
                for (int idx = 0; idx < allDates.size(); idx += groupSize) {
                    groupedDatesList.add(allDates.get(idx));
                }
                groupedDates = groupedDatesList;
            }
        }

        // scoreMax falls back to 100.0 when rolling scores are off or empty.
        double scoreMax = rollingScoresGrouped != null && !rollingScoresGrouped.isEmpty()
                ? ChartDataRepository.maxTotal(rollingScoresGrouped) : 100.0;

        // Highest rolling time total, in hours
        double timeMaxHours;
        // timeMaxHours is the largest per-entry sum of the three second fields, in hours: 3600 +
        // 1800 + 1800 seconds give 2.0. With no rolling times the axis defaults to 24 hours.
        if (rollingTimesGrouped != null && !rollingTimesGrouped.isEmpty()) {
            double maxSeconds = 0.0;
            for (Object o : rollingTimesGrouped) {
                DayDuration entry = (DayDuration) o;
                double total = entry.sleepSeconds + entry.deepSeconds + entry.remSeconds;
                if (total > maxSeconds) {
                    maxSeconds = total;
                }
            }
            timeMaxHours = maxSeconds / 3600.0;
        } else {
            timeMaxHours = 24.0;
        }

        double[] defaultRhrRange = {0.0, 100.0};
        double[] defaultHrvRange = {0.0, 100.0};

        double[] rhrRange;
        double rhrAverage;
        // Only positive first elements count toward the RHR range and average, so null rows, empty
        // rows and zero readings are ignored. Example: values 58, 0 and 62 give range {58, 62} and
        // average 60.
        if (rhrGrouped != null && !rhrGrouped.isEmpty()) {
            double rhrMin = Double.MAX_VALUE;
            double rhrMax = 0.0;
            double rhrSum = 0.0;
            int count = 0;
            for (Object o : rhrGrouped.values()) {
                double[] data = (double[]) o;
                if (data != null && data.length > 0) {
                    double val = data[0];
                    if (val > 0.0) {
                        rhrMin = Math.min(rhrMin, val);
                        rhrMax = Math.max(rhrMax, val);
                        rhrSum = rhrSum + val;
                        count++;
                    }
                }
            }
            // If nothing positive was found, the default {0, 100} range and a 0.0 average are
            // used, the same as when the RHR layers are off.
            if (count > 0) {
                rhrRange = new double[]{rhrMin, rhrMax};
                rhrAverage = rhrSum / count;
            } else {
                rhrRange = defaultRhrRange;
                rhrAverage = 0.0;
            }
        } else {
            rhrRange = defaultRhrRange;
            rhrAverage = 0.0;
        }

        double[] hrvRange;
        double hrvAverage;
        // HRV follows the RHR rule: positive first elements only, with the {0, 100} default and a
        // 0.0 average when none exist.
        if (hrvGrouped != null && !hrvGrouped.isEmpty()) {
            double hrvMin = Double.MAX_VALUE;
            double hrvMax = 0.0;
            double hrvSum = 0.0;
            int count = 0;
            for (Object o : hrvGrouped.values()) {
                double[] data = (double[]) o;
                if (data != null && data.length > 0) {
                    double val = data[0];
                    if (val > 0.0) {
                        hrvMin = Math.min(hrvMin, val);
                        hrvMax = Math.max(hrvMax, val);
                        hrvSum = hrvSum + val;
                        count++;
                    }
                }
            }
            if (count > 0) {
                hrvRange = new double[]{hrvMin, hrvMax};
                hrvAverage = hrvSum / count;
            } else {
                hrvRange = defaultHrvRange;
                hrvAverage = 0.0;
            }
        } else {
            hrvRange = defaultHrvRange;
            hrvAverage = 0.0;
        }

        // The same seven chart-settings flags that chose which queries ran are passed to the
        // generator as layer visibility.
        LayerVisibility layers = new LayerVisibility(chartSettings.showDailyTrimp, chartSettings.showEwma,
                chartSettings.showRolling, chartSettings.showRhrLine, chartSettings.showRhrArea,
                chartSettings.showHrvLine, chartSettings.showHrvArea);

        AppLogger.info("ChartViewController", "Layer states: " + layers.toString());

        // rollingTrimpMax is taken from the grouped daily TRIMP, so it reflects grouped values
        // when grouping is on; it is 0.0 when that series is absent.
        double rollingTrimpMax = trimpGrouped != null && !trimpGrouped.isEmpty()
                ? ChartDataRepository.calculateRollingTrimpMax(trimpGrouped) : 0.0;

        long renderStartTime = System.currentTimeMillis();
        // The generator receives groupedDates with the grouped series so their positions line up;
        // trimpMaxAllRanges comes from the raw EWMA rows and is not regrouped.
        SvgDocument svg =
                renderer.generateChart(
                        groupedDates,
                        trimpGrouped,
                        ewmaGrouped,
                        rollingScoresGrouped,
                        rollingTimesGrouped,
                        scoreMax,
                        timeMaxHours,
                        polarizedGrouped,
                        lowGrouped,
                        moderateGrouped,
                        highGrouped,
                        rollingPolarizedGrouped,
                        rhrGrouped,
                        hrvGrouped,
                        rollingTrimpMax,
                        trimpMaxAllRanges,
                        rhrRange,
                        rhrAverage,
                        hrvRange,
                        hrvAverage,
                        methodId,
                        chartSettings.showLabels,
                        layers,
                        achievementsGrouped);
        long renderTime = System.currentTimeMillis() - renderStartTime;
        tracker.add(Long.valueOf(renderTime), "renderMs");

        // lastSvg prefers the generator's own text and falls back to toString only when that is
        // null; a toString failure is logged and leaves lastSvg null.
        this.lastSvg = renderer.svgText;
        if (this.lastSvg == null && svg != null) {
            try {
                this.lastSvg = svg.toString();
            } catch (Exception e) {
                AppLogger.error("ChartViewController", "Error converting SVG to string", e);
            }
        }

        // A null document from the generator still leaves the blank chart on screen.
        if (svg != null) {
            showSvg(svg);
        } else {
            showEmptyChart();
        }

        // The tracker is stopped on both this path and the zero-duration path.
        tracker.stop();

        AppLogger.info("ChartViewController", "=== regenerateChart complete ===");
    }

    /**
     * Rebuilds the generator at the new zoom, stores the zoom in settings, then redraws through
     * regenerateChart.
     */
    public final void setZoomFactor(float newZoom) {
        // Exact float comparison: only an identical value skips the rebuild.
        if (newZoom == zoomFactor) {
            return;
        }

        zoomFactor = newZoom;
        renderer = new TrimpChartGenerator(activity, zoomFactor);
        SettingsManager settings = (SettingsManager) settingsHolder.delegate;
        // The write holds the settings object's monitor, so it does not interleave with other code
        // synchronizing on the same object.
        synchronized (settings) {
            // Only the stored value is clamped to 0.6 through 1.8; zoomFactor and the generator
            // keep the raw value, so a zoom of 2.5 renders at 2.5 but is saved as 1.8.
            float clamped = newZoom;
            if (newZoom < 0.6F) {
                clamped = 0.6F;
            }
            float uiScale = clamped > 1.8F ? 1.8F : clamped;
            settings.putString("chart_zoom_factor", String.valueOf(uiScale), "general");
        }
        // The log shows the unclamped zoom, which can differ from the stored string.
        AppLogger.info("SettingsRepository", "Saved chart zoom factor: " + newZoom);
        // If a calculation is running this redraw is skipped, leaving the old chart on screen
        // while zoomFactor and the generator already hold the new zoom.
        regenerateChart();
    }

    /**
     * Renders a blank chart through the same generator with every layer hidden, no dates, empty
     * maps and the default {0, 100} recovery ranges.
     */
    public final void showEmptyChart() {
        LayerVisibility layers = new LayerVisibility(
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );
        // Empty maps rather than null go to the EWMA, RHR, HRV and achievement arguments; the
        // single emptyDailyMap is passed for both RHR and HRV.
        HashMap emptyDailyMap = new HashMap();
        HashMap emptyWeeklyMap = new HashMap();
        HashMap emptyPolarizedScoresMap = new HashMap();

        // The method argument is always 1 here, whatever methodId holds.
        SvgDocument svg =
                renderer.generateChart(
                        null,
                        null,
                        emptyWeeklyMap,
                        null,
                        null,
                        0.0,
                        0.0,
                        null,
                        null,
                        null,
                        null,
                        null,
                        emptyDailyMap,
                        emptyDailyMap,
                        0.0,
                        0.0,
                        new double[]{0.0, 100.0},
                        0.0,
                        new double[]{0.0, 100.0},
                        0.0,
                        1,
                        false,
                        layers,
                        emptyPolarizedScoresMap);

        // lastSvg is refreshed even when no document was produced, taking whatever text the
        // generator holds; a view is added to the container only for a non-null document.
        if (svg != null) {
            lastSvg = renderer.svgText;
            if (lastSvg == null) {
                try {
                    lastSvg = svg.toString();
                } catch (Exception e) {
                    AppLogger.error("ChartViewController", "Error converting empty SVG to string", e);
                }
            }
            showSvg(svg);
        } else {
            lastSvg = renderer.svgText;
        }
    }

    /**
     * Changing the device redraws at once, while setting the same id does nothing; the new id also
     * drives the recovery queries unless the recovery source is always_all.
     */
    public final void setDeviceId(int newDeviceId) {
        if (deviceId == newDeviceId) {
            return;
        }
        AppLogger.info("ChartViewController", "Device changed: " + deviceId + " -> " + newDeviceId);
        deviceId = newDeviceId;
        regenerateChart();
    }
}
