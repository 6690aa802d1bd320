/*
 * Loads, prepares and draws a date-based chart inside a ChartView that it creates and adds to the
 * given container. requestData increments requestCounter and queues a ChartTask on the background
 * executor; ChartUpdateTask later fills the public data fields (trimpData, scoreData, timeData,
 * the four series maps, markerData, allDates) and calls updateChartView. updateChartView cuts
 * every data set to the visible day window and aligns each to one entry per day. It merges days
 * into groups when the bars would be narrower than 15px, then works out axis maxima and ranges and
 * hands the result to a new AcwrChartRenderer. updateSelectedIndex turns selectedDate into the
 * index of the grouped bar to highlight.
 */
package app.chart2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.analysis.GestureHandler;
import app.background.MainActivityCallbacks;
import zones.ChartDefaults;
import app.codec.DatabaseMigrator;
import app.concurrent.AppExecutors;
import app.health2.ChartTask;
import app.log.AppLogger;
import app.share.ChartSettings;
import app.share.ShareJsonBuilder;
import app.task.LabelFormatter;

public final class ChartController {
  public final Context context;
  public final ChartView chartContainer;
  public final ShareJsonBuilder style;
  public final ChartDataRepository repository;
  public final SharedPreferences prefs;
  public ChartOptions chartOptions;
  public boolean showLegend;
  public int chartMode;
  /**
   * Starts at -1 and is read only by requestData, which passes it to ChartTask as the
   * activity-type argument.
   */
  public int selectedRow = -1;
  /**
   * Days per drawn bar from the last data render, stored as at least 1; updateSelectedIndex
   * divides day positions by it.
   */
  public int groupSize = 1;

  /**
   * These lists and the maps below stay null until ChartUpdateTask assigns them. Once allDates is
   * non-empty, updateChartView iterates all of them without null checks, so they must be set
   * together.
   */
  public ArrayList trimpData;
  public ArrayList scoreData;
  public ArrayList timeData;
  /**
   * The four series maps are keyed by LocalDate with double[] values, as filterByRange and
   * selectDates cast them; a value may be null, which groupAverages handles.
   */
  public HashMap scoreSeries;
  public HashMap timeSeries;
  public HashMap trimpSeries;
  public HashMap rollingSeries;
  public LabelFormatter statsSource;
  public MainActivityCallbacks host;
  public boolean showLabels;
  public boolean showTrend;
  /**
   * Three thresholds in the order high, moderate, low; updateChartView passes them to the renderer
   * in that order, and ChartUpdateTask replaces the whole array.
   */
  public double[] zoneBounds = new double[]{ChartDefaults.highBound, ChartDefaults.moderateBound, ChartDefaults.lowBound};
  public LocalDate selectedDate;
  /**
   * Ungrouped day list used by the last data render, one entry per day; updateSelectedIndex looks
   * selectedDate up in it.
   */
  public List visibleDates;
  /**
   * Dates from the latest load; null or empty makes updateChartView draw the empty placeholder
   * chart instead of data.
   */
  public ArrayList allDates;
  /**
   * visibleStart and visibleEnd form an inclusive window; when both are set, updateChartView
   * renders every calendar day between them, including days that allDates lacks.
   */
  public LocalDate visibleStart;
  public LocalDate visibleEnd;
  public int visibleDays = 28;
  public float textSizeFactor = 1.0f;
  /**
   * Renderer from the last data render; the placeholder branch does not assign it, so it stays
   * null until real data has been drawn once.
   */
  public AcwrChartRenderer chartView;
  public final DatabaseMigrator barCache;
  /**
   * Each requestData call increments this; a ChartUpdateTask only applies its results while its id
   * still equals the current value.
   */
  public final AtomicInteger requestCounter = new AtomicInteger(0);
  public ArrayList markerData;

  /**
   * Must run where views may be created and attached, because it builds the ChartView and adds it
   * to container. It ends with requestData, so the first load uses selectedRow -1 and the
   * trimpMethod from settings.
   */
  public ChartController(Context context, FrameLayout container, ChartDataRepository repository, ShareJsonBuilder style, ChartSettings settings) {
    this.context = context;
    this.repository = repository;
    this.style = style;
    this.prefs = context.getSharedPreferences("chart_prefs", Context.MODE_PRIVATE);
    this.textSizeFactor = this.prefs.getFloat("text_size_factor", 1.0f);
    // A stored value below 7 is raised to 7 (3 becomes 7); a missing key gives 28.
    this.visibleDays = Math.max(7, this.prefs.getInt("visible_days", 28));
    this.chartMode = settings.trimpMethod;
    this.barCache = new DatabaseMigrator(24);
    ChartView view = new ChartView(context);
    // The new view starts unzoomed and unscrolled, with no pinch or scroll in progress.
    view.scaleX = 1.0f;
    view.offsetX = 0.0f;
    view.scrolling = false;
    view.pinching = false;
    view.zoomEnabled = false;
    view.lastTouchX = 0.0f;
    view.theme = this;
    view.setClickable(true);
    view.gestureDetector = new GestureDetector(context, new GestureHandler(2, view));
    // dragIndex receives the platform's scaled touch slop in pixels for this context.
    view.dragIndex = ViewConfiguration.get(context).getScaledTouchSlop();
    view.setOnTouchListener(new ChartTouchListener(view, this));
    this.chartContainer = view;

    // The view fills the container at first; each updateChartView later replaces its height with
    // the renderer's or placeholder height.
    container.addView(this.chartContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // chartOptions and showLegend are set after requestData has been queued but before any render,
    // because the load only triggers drawing through ChartUpdateTask.
    this.chartOptions = ChartOptions.fromSettings(settings);
    this.showLegend = settings.showPaiTimeLine;
    this.requestData();
}

  /**
   * Starts a fresh background load and immediately redraws with the data already held, so the new
   * options show at once. The later ChartUpdateTask redraws again with the new data and a viewport
   * reset. Any task from an earlier request is discarded because requestData has advanced the
   * counter.
   */
  public final void applySettings(ChartSettings settings) {
      this.chartMode = settings.trimpMethod;
      this.chartOptions = ChartOptions.fromSettings(settings);
      this.showLegend = settings.showPaiTimeLine;
      this.requestData();
      this.updateChartView(true, false);
  }

  /**
   * Rebuilds the map in the order of dates, so the result iterates day by day even though
   * filterByRange's input order is unspecified. A date missing from source maps to null. For
   * example, dates [d1, d2, d3] and source {d1: a, d3: c} give {d1: a, d2: null, d3: c}. A date
   * repeated in the list keeps its first position.
   */
  public static LinkedHashMap selectDates(LinkedHashMap source, List dates) {
      LinkedHashMap result = new LinkedHashMap();

      LocalDate date;
      for(Iterator it = dates.iterator(); it.hasNext(); result.put(date, (double[])source.get(date))) {
          date = (LocalDate)it.next();
      }

      return result;
  }

  /**
   * Keeps entries whose date lies in the inclusive range start to end. The order follows the
   * HashMap's iteration order, which is why callers pass the result through selectDates.
   */
  public static LinkedHashMap filterByRange(HashMap source, LocalDate start, LocalDate end) {
      LinkedHashMap result = new LinkedHashMap();

      for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
          LocalDate date = (LocalDate)entry.getKey();
          if (!date.isBefore(start) && !date.isAfter(end)) {
              result.put(date, (double[])entry.getValue());
          }
      }

      return result;
  }

  // Averages each run of groupSize consecutive entries, ignoring NaN components.
  public static Map groupAverages(LinkedHashMap source, int groupSize) {
      // When source is empty or groupSize is 1 or less, the same map object is returned unchanged,
      // not a copy.
      if (!source.isEmpty() && groupSize > 1) {
          ArrayList entries = new ArrayList(source.entrySet());
          Map result = new LinkedHashMap();

          int i;
          for(i = 0; i < entries.size(); i += groupSize) {
              List group = entries.subList(i, Math.min(i + groupSize, entries.size()));
              // Each group is keyed by its first date; the last group may hold fewer than
              // groupSize entries.
              LocalDate key = (LocalDate)((Map.Entry)group.get(0)).getKey();
              int count = 0;
              int seriesLength = -1;
              Double averaged[] = null;
              int naturalCount[] = null;
              Iterator it = group.iterator();

              while(it.hasNext()) {
                  Map.Entry elt = (Map.Entry)it.next();
                  double[] values = (double[])elt.getValue();
                  if (values != null) {
                      // The first non-null array sets the component count and initialises the sums
                      // to zero; groups whose values are all null never allocate.
                      if (averaged == null) {
                          seriesLength = values.length;
                          averaged = new Double[seriesLength];
                          naturalCount = new int[seriesLength];

                          for(int j = 0; j < seriesLength; ++j) {
                              averaged[j] = 0.0d;
                          }
                      }

                      for(int j = 0; j < values.length; ++j) {
                          if (!Double.isNaN(values[j])) {
                              averaged[j] += values[j];
                              ++naturalCount[j];
                          }
                      }

                      ++count;
                  }
              }

              // For example, the group [10, NaN], [20, 4], null has count 2 and averages 15 and 4.
              // A component with no non-NaN value becomes NaN, and a group of only null arrays
              // maps to null.
              if (averaged != null && count > 0) {
                  double[] avg = new double[seriesLength];

                  for(int j = 0; j < seriesLength; ++j) {
                      avg[j] = naturalCount[j] > 0 ? averaged[j] / naturalCount[j] : Double.NaN;
                  }

                  result.put(key, avg);
              } else {
                  result.put(key, null);
              }
          }

          return result;
      } else {
          return source;
      }
  }

  /**
   * Converts the selected day into a grouped bar index by dividing its position in visibleDates by
   * groupSize. With groupSize 4, position 9 falls in the bar covering days 8–11, so the index is
   * 2. The index is -1 when nothing is selected or the day is outside the window. Nothing happens
   * before the first data render.
   */
  public final void updateSelectedIndex() {
      if (chartView == null) {
          return;
      }
      int index = -1;
      if (selectedDate != null && visibleDates != null) {
          int selectedPosition = visibleDates.indexOf(selectedDate);

          if (selectedPosition >= 0) {
              index = selectedPosition / Math.max(1, groupSize);
          }
      }
      chartView.highlightIndex = index;
  }

  /**
   * The id, row and mode are read now, so later changes to selectedRow or chartMode do not affect
   * a request that is already queued.
   */
  public final void requestData() {
      int requestId = requestCounter.incrementAndGet();
      int activityType = selectedRow;
      int sport = chartMode;

      AppExecutors.getInstance().backgroundExecutor.execute(new ChartTask(this, sport, activityType, requestId, 1));
  }

  /**
   * Rebuilds the renderer from the current fields on every call. When there are no dates, it shows
   * a fixed 160dp placeholder with empty data. Otherwise it trims, aligns, groups and scales the
   * data and installs the result. hardResetViewport reaches chartContainer.setData only in the
   * data branch; the placeholder always passes true.
   */
  public final void updateChartView(boolean forceRegroup, boolean hardResetViewport) {
      Locale locale = Locale.US;
      AppLogger.debug("ChartDebug", "updateChartView: forceRegroup=" + forceRegroup + ", resetViewport=" + hardResetViewport + ", visibleStart=" + visibleStart + ", visibleEnd=" + visibleEnd);
      if (allDates == null || allDates.isEmpty()) {
          // Before layout getWidth() returns 0, so the full display width is used instead.
          int screenWidth = chartContainer.getWidth() > 0 ? chartContainer.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
          AcwrChartRenderer renderer = new AcwrChartRenderer(context);
          double[] defaultRange = {0.0, 100.0};

          // Placeholder: no series, zero maxima, 0–100 ranges, labels and legend off, group size
          // 1.
          renderer.setData(null, null, null, null, null, null, null, null, null, 0.0, 0.0, 0.0, defaultRange, new double[]{0.0, 100.0}, chartMode, false, showTrend, false, chartOptions, zoneBounds[0], zoneBounds[1], zoneBounds[2], screenWidth, textSizeFactor, 1);
          // 160dp in pixels, e.g. 320px at density 2.0.
          int desiredH = (int)(160.0f * context.getResources().getDisplayMetrics().density);
          FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chartContainer.getLayoutParams();
          if (params == null) {
              params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, desiredH);
          } else {
              params.height = desiredH;
          }
          chartContainer.setLayoutParams(params);
          chartContainer.setData(renderer, screenWidth, true);
      } else {
          int screenWidth = chartContainer.getWidth();

          if (screenWidth <= 0) {
              screenWidth = context.getResources().getDisplayMetrics().widthPixels;
          }

          List datesToUse;
          // With a window set, every day from visibleStart to visibleEnd is listed, e.g. 1–28 of a
          // month gives 28 entries even if some days had no data. Without a window the loaded
          // allDates are used as is.
          if (visibleStart != null && visibleEnd != null) {
              datesToUse = new ArrayList();
              LocalDate iterDate = visibleStart;

              for(; !iterDate.isAfter(visibleEnd); iterDate = iterDate.plusDays(1L)) {
                  datesToUse.add(iterDate);
              }
          } else {
              datesToUse = allDates;
          }

          // The first and last entries are treated as the earliest and latest day for all the
          // range filters below.
          LocalDate rangeStart = (LocalDate)datesToUse.get(0);
          LocalDate rangeEnd = (LocalDate)datesToUse.get(datesToUse.size() - 1);
          // Each source list is handled in three passes: keep the records inside the range, index
          // them by date, then emit one record per day of datesToUse. Days without a record get an
          // all-zero record, so every aligned list has exactly datesToUse.size() entries.
          ArrayList inRangeScores = new ArrayList();
          Iterator iterator = trimpData.iterator();

          DailyScore inRangeKeyed;
          while(iterator.hasNext()) {
              inRangeKeyed = (DailyScore)iterator.next();
              if (!inRangeKeyed.date.isBefore(rangeStart) && !inRangeKeyed.date.isAfter(rangeEnd)) {
                  inRangeScores.add(inRangeKeyed);
              }
          }

          HashMap byDate = new HashMap();

          DailyScore score;
          // If two records share a date, the later one in trimpData replaces the earlier one in
          // the index.
          for(iterator = inRangeScores.iterator(); iterator.hasNext(); byDate.put(score.date, score)) {
              score = (DailyScore)iterator.next();
          }

          ArrayList alignedTrimp = new ArrayList();

          LocalDate trimpDate;
          for(iterator = datesToUse.iterator(); iterator.hasNext(); alignedTrimp.add(inRangeKeyed)) {
              trimpDate = (LocalDate)iterator.next();
              inRangeKeyed = (DailyScore)byDate.get(trimpDate);
              if (inRangeKeyed == null) {
                  inRangeKeyed = new DailyScore(trimpDate, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d);
              }
          }

          iterator = scoreData.iterator();
          ArrayList inScores = new ArrayList();

          RollingScoreZone inRangeRolling;
          while(iterator.hasNext()) {
              inRangeRolling = (RollingScoreZone)iterator.next();
              if (!inRangeRolling.date.isBefore(rangeStart) && !inRangeRolling.date.isAfter(rangeEnd)) {
                  inScores.add(inRangeRolling);
              }
          }

          HashMap byScore = new HashMap();

          for(iterator = inScores.iterator(); iterator.hasNext(); byScore.put(inRangeRolling.date, inRangeRolling)) {
              inRangeRolling = (RollingScoreZone)iterator.next();
          }

          // Aligned the same way as the trimp list, with zero-valued RollingScoreZone entries for
          // missing days.
          ArrayList alignedScores = new ArrayList();

          LocalDate alignedScore;
          for(iterator = datesToUse.iterator(); iterator.hasNext(); alignedScores.add(inRangeRolling)) {
              alignedScore = (LocalDate)iterator.next();
              inRangeRolling = (RollingScoreZone)byScore.get(alignedScore);
              if (inRangeRolling == null) {
                  inRangeRolling = new RollingScoreZone(alignedScore, 0.0d, 0.0d, 0.0d);
              }
          }

          List inTime = new ArrayList();
          Iterator iterator3 = timeData.iterator();

          PeriodZoneHours timeByDate;
          while(iterator3.hasNext()) {
              timeByDate = (PeriodZoneHours)iterator3.next();
              if (!timeByDate.date.isBefore(rangeStart) && !timeByDate.date.isAfter(rangeEnd)) {
                  inTime.add(timeByDate);
              }
          }

          HashMap byTime = new HashMap();
          iterator3 = inTime.iterator();

          while(iterator3.hasNext()) {
              timeByDate = (PeriodZoneHours)iterator3.next();
              byTime.put(timeByDate.date, timeByDate);
          }

          // Days without a PeriodZoneHours record get zero seconds in every zone.
          ArrayList alignedTime = new ArrayList();
          iterator3 = datesToUse.iterator();

          while(iterator3.hasNext()) {
              LocalDate date = (LocalDate)iterator3.next();
              timeByDate = (PeriodZoneHours)byTime.get(date);
              if (timeByDate != null) {
                  alignedTime.add(timeByDate);
              } else {
                  PeriodZoneHours placeholder = new PeriodZoneHours(date, 0.0D, 0.0D, 0.0D);
                  alignedTime.add(placeholder);
              }
          }

          // Each series map is cut to the range and then ordered by datesToUse, so the maps
          // iterate day by day with null for missing days.
          LinkedHashMap keyedTrimpSeries = selectDates(filterByRange(trimpSeries, rangeStart, rangeEnd), datesToUse);
          LinkedHashMap keyedScoreSeries = selectDates(filterByRange(scoreSeries, rangeStart, rangeEnd), datesToUse);
          LinkedHashMap keyedTimeSeries = selectDates(filterByRange(timeSeries, rangeStart, rangeEnd), datesToUse);
          LinkedHashMap keyedRollingSeries = selectDates(filterByRange(rollingSeries, rangeStart, rangeEnd), datesToUse);
          // Unlike the bar lists, markers are not zero-filled: a day without a marker stays null
          // in alignedMarkers, so grouping can tell an absent value from a zero.
          List<DatedValue> filteredMarkers = new ArrayList();
          LocalDate date;
          for (DatedValue datedValue : (ArrayList<DatedValue>) markerData) {
              if (datedValue != null) {
                  date = datedValue.date;
                  if (!date.isBefore(rangeStart) && !date.isAfter(rangeEnd)) {
                      filteredMarkers.add(datedValue);
                  }
              }
          }
          Map<LocalDate, DatedValue> markerValueByDate = new HashMap();

          for (DatedValue datedValue : filteredMarkers) {
              if (datedValue != null) {
                  markerValueByDate.put(datedValue.date, datedValue);
              }
          }
          List<DatedValue> alignedMarkers = new ArrayList();

          for (LocalDate day : (List<LocalDate>) datesToUse) {
              alignedMarkers.add(markerValueByDate.get(day));
          }
          // The bar limit comes from the display width, not the view width: 1080px allows 72 bars
          // before any grouping. Bar width is then measured on the view width minus 48dp left and
          // 24dp right padding.
          int availableWidth = context.getResources().getDisplayMetrics().widthPixels;
          int minPixelsPerBar = 15;
          int maxVisibleBars = availableWidth / minPixelsPerBar;
          float density = context.getResources().getDisplayMetrics().density;
          int leftPad = (int)(48.0f * density);
          int rightPad = (int)(density * 24.0f);
          int usableWidth = screenWidth - leftPad - rightPad;
          // Local value; the field of the same name is only updated after the renderer is built.
          int groupSize = 1;
          int totalDaysCount = datesToUse.size();
          // Days are merged into groups until each bar is at least 15px wide.
          if (totalDaysCount > maxVisibleBars) {
              // With usableWidth 900 and 365 days, groupSize 7 gives 53 bars of 16.98px, or 14.98
              // after the 2px gap, which is too narrow. groupSize 8 gives 46 bars of 19.57px with
              // 17.57px left, so the loop stops there.
              while (true) {
                  int numGroups = (int)Math.ceil((double)totalDaysCount / groupSize);
                  float barWidth = (float)usableWidth / numGroups;
                  float gap = Math.max(2.0f, barWidth * 0.1f);
                  float availableBarWidth = barWidth - gap;
                  if (availableBarWidth >= 15.0f) {
                      AppLogger.debug("ChartDataProcessor", "determineGroupSize: totalDays=" + totalDaysCount + ", groupSize=" + groupSize + ", numGroups=" + numGroups + ", barWidth=" + availableBarWidth);
                      break;
                  }
                  groupSize++;
              }
          }
          ArrayList trimpAlignedBars;

          // Each group becomes one DailyScore dated on its first day, each of the seven fields
          // being the plain mean over the group's days. Zero-filled days count, so totals of 30, 0
          // and 60 in a three-day group average to 30. A short final group divides by its own
          // size.
          if (!alignedTrimp.isEmpty() && groupSize > 1) {
              trimpAlignedBars = new ArrayList();
              double sumAcuteLoad;
              double sumChronicLoad;
              double sumRatio;
              double sumHrv;
              double sumRhr;
              double sumEwma;
              double sumPolarization;
              for(int i = 0; i < alignedTrimp.size(); i += groupSize) {
                  List<DailyScore> group = alignedTrimp.subList(i, Math.min(i + groupSize, alignedTrimp.size()));
                  sumAcuteLoad = 0.0d;
                  sumChronicLoad = 0.0d;
                  sumRatio = 0.0d;
                  sumHrv = 0.0d;
                  sumRhr = 0.0d;
                  sumEwma = 0.0d;
                  sumPolarization = 0.0d;

                  for (DailyScore trimpAlignedBar : group) {
                      sumAcuteLoad += trimpAlignedBar.total;
                      sumChronicLoad += trimpAlignedBar.greenLoad;
                      sumRatio += trimpAlignedBar.yellowLoad;
                      sumHrv += trimpAlignedBar.redLoad;
                      sumRhr += trimpAlignedBar.greenSeconds;
                      sumEwma += trimpAlignedBar.yellowSeconds;
                      sumPolarization += trimpAlignedBar.redSeconds;
                  }

                  int count = group.size();
                  DailyScore averaged = new DailyScore(group.get(0).date, sumAcuteLoad / count, sumChronicLoad / count, sumRatio / count, sumHrv / count, sumRhr / count, sumEwma / count, sumPolarization / count);
                  trimpAlignedBars.add(averaged);
              }
              AppLogger.debug("ChartDataProcessor", "groupTrimpData: " + alignedTrimp.size() + " days -> " + trimpAlignedBars.size() + " groups");
          } else {
              trimpAlignedBars = alignedTrimp;
          }

          List groupedDates;
          // Each grouped bar is labelled by its first day; 365 days at groupSize 8 give 46 dates.
          if (!datesToUse.isEmpty() && groupSize > 1) {
              ArrayList dateGroups = new ArrayList();
              for(int g = 0; g < datesToUse.size(); g += groupSize) {
                  dateGroups.add((LocalDate)datesToUse.get(g));
              }
              groupedDates = dateGroups;
          } else {
              groupedDates = datesToUse;
          }
          ArrayList rollingAlignedBars;
          // Low, moderate and high values are averaged per group the same way, zero-filled days
          // included.
          if (!alignedScores.isEmpty() && groupSize > 1) {
              ArrayList groupedScores = new ArrayList();
              int i = 0;

              while(i < alignedScores.size()) {
                  int endIndex = Math.min(i + groupSize, alignedScores.size());
                  List<RollingScoreZone> group = alignedScores.subList(i, endIndex);
                  double sumLow = 0.0;
                  double sumMod = 0.0;
                  double sumHigh = 0.0;

                  for (RollingScoreZone alignedScoreData : group) {
                      sumLow += alignedScoreData.lowValue;
                      sumMod += alignedScoreData.moderateValue;
                      sumHigh += alignedScoreData.highValue;
                  }

                  int count = group.size();
                  RollingScoreZone averaged = new RollingScoreZone(group.get(0).date, sumLow / count, sumMod / count, sumHigh / count);
                  groupedScores.add(averaged);
                  i += groupSize;
              }

              AppLogger.debug("ChartDataProcessor", "groupRollingScoreData: " + alignedScores.size() + " days -> " + groupedScores.size() + " groups");
              rollingAlignedBars = groupedScores;
          } else {
              rollingAlignedBars = alignedScores;
          }

          ArrayList timeAlignedBars;
          // Zone seconds are averaged per group the same way, so a bar shows average seconds per
          // day.
          if (!alignedTime.isEmpty() && groupSize > 1) {
              ArrayList groupedTime = new ArrayList();
              int i = 0;

              while(i < alignedTime.size()) {
                  int endIndex = Math.min(i + groupSize, alignedTime.size());
                  List<PeriodZoneHours> group = alignedTime.subList(i, endIndex);
                  double sumLow = 0.0;
                  double sumMod = 0.0;
                  double sumHigh = 0.0;
                  Iterator iterator14 = group.iterator();

                  PeriodZoneHours alignedTimeData;
                  while(iterator14.hasNext()) {
                      alignedTimeData = (PeriodZoneHours)iterator14.next();
                      sumLow += alignedTimeData.lowSeconds;
                      sumMod += alignedTimeData.moderateSeconds;
                      sumHigh += alignedTimeData.highSeconds;
                  }

                  int count = group.size();
                  alignedTimeData = new PeriodZoneHours(((PeriodZoneHours)group.get(0)).date, sumLow / (double)count, sumMod / (double)count, sumHigh / (double)count);
                  groupedTime.add(alignedTimeData);
                  i += groupSize;
              }

              AppLogger.debug("ChartDataProcessor", "groupRollingTimeData: " + alignedTime.size() + " days -> " + groupedTime.size() + " groups");
              timeAlignedBars = groupedTime;
          } else {
              timeAlignedBars = alignedTime;
          }

          // The series maps are grouped with groupAverages, which skips NaN components and null
          // days instead of averaging in zeros as the bar lists do.
          Map groupedTrimp = groupAverages(keyedTrimpSeries, groupSize);
          Map groupedScore = groupAverages(keyedScoreSeries, groupSize);
          Map groupedTime = groupAverages(keyedTimeSeries, groupSize);
          Map groupedRolling = groupAverages(keyedRollingSeries, groupSize);
          List<DatedValue> groupedMarkers = new ArrayList();

          // A marker group averages only the days that have a marker, e.g. 5, null and 7 give 6.
          // Its date is the group's first day, taken from datesToUse. A group with no markers adds
          // null, so groupedMarkers stays index-aligned with groupedDates.
          if (!alignedMarkers.isEmpty() && groupSize > 1) {
              int i = 0;

              while(i < alignedMarkers.size()) {
                  int endIndex = Math.min(i + groupSize, alignedMarkers.size());
                  List<DatedValue> group = alignedMarkers.subList(i, endIndex);
                  LocalDate groupDate = (LocalDate)datesToUse.get(i);
                  double sumValue = 0.0;
                  int count = 0;

                  for (DatedValue markerBar : group) {
                      if (markerBar != null) {
                          sumValue += markerBar.value;
                          ++count;
                      }
                  }

                  if (count > 0) {
                      double averagedValue = sumValue / (double)count;
                      groupedMarkers.add(new DatedValue(groupDate, averagedValue));
                  } else {
                      groupedMarkers.add(null);
                  }

                  i += groupSize;
              }
          } else {
              groupedMarkers = alignedMarkers;
          }
          Locale logLocale = Locale.US;
          String debugMsg = "updateChartView: screenWidth=" + screenWidth + ", visibleDays=" + datesToUse.size() + ", filteredTrimp=" + alignedTrimp.size() + ", groupSize=" + groupSize + ", groupedBars=" + groupedDates.size();
          AppLogger.debug("ChartDebug", debugMsg);

          // Maxima are taken over the grouped bars and never drop below 0.
          double maxTrimp = 0.0;
          for (DailyScore trimpEntry : (List<DailyScore>) trimpAlignedBars) {
              if (trimpEntry.total > maxTrimp) maxTrimp = trimpEntry.total;
          }

          double maxScoreValue = 0.0;
          for (RollingScoreZone scoreEntry : (List<RollingScoreZone>) rollingAlignedBars) {
              if (scoreEntry.totalValue > maxScoreValue) maxScoreValue = scoreEntry.totalValue;
          }

          double maxTimeSeconds = 0.0;
          for (PeriodZoneHours timeEntry : (List<PeriodZoneHours>) timeAlignedBars) {
              double total = timeEntry.lowSeconds + timeEntry.moderateSeconds + timeEntry.highSeconds;
              if (total > maxTimeSeconds) maxTimeSeconds = total;
          }
          // Seconds to hours, e.g. 5400 seconds becomes 1.5.
          double maxTimeHours = maxTimeSeconds / 3600.0;

          double maxComboValue = 1.0;
          double rVal;
          for (double[] timeValues : (Collection<double[]>) groupedTime.values()) {
              if (timeValues != null) {
                  if (timeValues.length > 0 && timeValues[0] > maxComboValue) {
                      maxComboValue = timeValues[0];
                  }

                  if (timeValues.length > 1 && timeValues[1] > maxComboValue) {
                      maxComboValue = timeValues[1];
                  }
              }
          }

          // Except in chartMode 4, the score maximum also covers index 1 of every grouped
          // time-series entry.
          if (chartMode != 4) {
              for (double[] timeValues : (Collection<double[]>) groupedTime.values()) {
                  if (timeValues != null && timeValues.length > 1) {
                      rVal = timeValues[1];
                      if (rVal > maxScoreValue) {
                          maxScoreValue = rVal;
                      }
                  }
              }
          }

          double maxRatio = 2.5;
          for (double[] ratioValues : (Collection<double[]>) groupedTime.values()) {
              if (ratioValues != null && ratioValues.length > 2 && ratioValues[2] > maxRatio) {
                  maxRatio = ratioValues[2];
              }
          }

          double minRhr = Double.MAX_VALUE;
          double maxRhr = 0.0;
          double[] rhrRange = new double[]{0.0, 100.0};

          // The range covers only positive values at index 0. If the map has entries but none of
          // them is positive, both the series and its range become null, so the renderer gets
          // neither. An empty map keeps the default 0–100 range. For example, 58 and 62 differ by
          // 4, so the range widens about the centre 60 to 55–65.
          if (!groupedTrimp.isEmpty()) {
              int validRhrCount = 0;

              for (double[] trimpEntry : (Collection<double[]>) groupedTrimp.values()) {
                  if (trimpEntry != null && trimpEntry.length > 0 && trimpEntry[0] > 0.0) {
                      minRhr = Math.min(minRhr, trimpEntry[0]);
                      maxRhr = Math.max(maxRhr, trimpEntry[0]);
                      ++validRhrCount;
                  }
              }

              if (validRhrCount > 0) {
                  // Keep the axis at least 10 units wide.
                  if (maxRhr - minRhr < 10.0) {
                      double rhrCenter = (minRhr + maxRhr) / 2.0;
                      minRhr = rhrCenter - 5.0;
                      maxRhr = rhrCenter + 5.0;
                  }

                  rhrRange = new double[]{minRhr, maxRhr};
              } else {
                  groupedTrimp = null;
                  rhrRange = null;
              }
          }

          double minHrv = Double.MAX_VALUE;
          double maxHrv = 0.0;
          double[] hrvRange = new double[]{0.0, 100.0};

          // Same rule as above for the score series, e.g. values 40 and 44 give a range of 37–47.
          if (!groupedScore.isEmpty()) {
              int validHrvCount = 0;

              for (double[] hrvEntry : (Collection<double[]>) groupedScore.values()) {
                  if (hrvEntry != null && hrvEntry.length > 0 && hrvEntry[0] > 0.0) {
                      minHrv = Math.min(minHrv, hrvEntry[0]);
                      maxHrv = Math.max(maxHrv, hrvEntry[0]);
                      ++validHrvCount;
                  }
              }

              if (validHrvCount > 0) {
                  if (maxHrv - minHrv < 10.0) {
                      double hrvCenter = (minHrv + maxHrv) / 2.0;
                      minHrv = hrvCenter - 5.0;
                      maxHrv = hrvCenter + 5.0;
                  }

                  hrvRange = new double[]{minHrv, maxHrv};
              } else {
                  groupedScore = null;
                  hrvRange = null;
              }
          }

          double[] resolvedZones = this.zoneBounds;
          double resolvedPlHigh = resolvedZones[0];
          double resolvedPlModerate = resolvedZones[1];
          double resolvedPlLow = resolvedZones[2];
          AcwrChartRenderer renderer = new AcwrChartRenderer(this.context);
          renderer.setData(groupedDates, (DailyScore[]) trimpAlignedBars.toArray(
              new DailyScore[0]), (RollingScoreZone[]) rollingAlignedBars.toArray(new RollingScoreZone[0]),
              (PeriodZoneHours[]) timeAlignedBars.toArray(new PeriodZoneHours[0]), groupedTime, groupedMarkers, groupedTrimp, groupedScore, groupedRolling, maxTrimp, maxScoreValue, maxTimeHours, rhrRange, hrvRange, chartMode, showLabels, showTrend, showLegend, chartOptions, resolvedPlHigh, resolvedPlModerate, resolvedPlLow, screenWidth, textSizeFactor, groupSize);
          // chartView, visibleDates and groupSize must be set before updateSelectedIndex, which
          // reads all three to place the highlight on the new bars.
          this.chartView = renderer;
          this.visibleDates = datesToUse;
          this.groupSize = Math.max(1, groupSize);
          this.updateSelectedIndex();
          // The view's scroll width comes from the renderer's total width, and its height from the
          // renderer's total height.
          int contentWidth = renderer.totalWidth;
          int desiredH = renderer.totalHeight;

          FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chartContainer.getLayoutParams();
          if (params == null) {
              params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, desiredH);
          } else {
              params.height = desiredH;
          }
          chartContainer.setLayoutParams(params);

          chartContainer.setData(renderer, contentWidth, hardResetViewport);
      }
  }
}
