/*
 * Plots timestamped heart-rate session samples as up to two metrics, the first on a left axis and
 * the second on a right axis. The timeline is either linear, scaled by zoom and shifted by
 * panOffset, or compressed, where pauses over 90 s become fixed 60 s gutters between segments.
 * setData stores the samples, recomputes value ranges, builds the segments and may zoom onto the
 * recent part. onDraw then stores the visible range, draws dense data as min/max columns and
 * sparse data as curves, and adds the cursor, tooltip and time labels. Touch moves the cursor,
 * pans and reports changed ranges on release, all through the shared zoom, panOffset, padding and
 * segments fields and the timeToX/xToTimeMs pair.
 */
package org.cydarel.paiesque.analysis;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;


import app.analysis.AnalysisActivityListener;
import app.analysis.ChartColumn;
import app.analysis.ChartScaleListener;
import app.analysis.ChartSegment;
import app.analysis.ChartViewHolder;
import app.analysis.CursorListener;
import app.analysis.HeartRateSample;
import app.analysis.MapHelper;
import app.analysis.MetricType;
import app.analysis.SessionCallback;
import app.log.AppLogger;

/**
 * Drawing state lives in public fields that the touch handler and onDraw share, so any field
 * changed from outside takes effect only after invalidate().
 */
public class SessionChartView extends View {
 public static final int INDEX_NONE = 0;
 /**
  * Series holder of kind 3, which drawBinnedSeries reads as rmssd.
  */
 public final ChartViewHolder hrvSeries;
 /** Seuils des zones de fréquence cardiaque (bpm) **/
 public int midHrLimit = 120, highHrLimit = 150, lowHrLimit = 46;


 /** Épaisseur du curseur et des tracés **/
 private final float MEDIUM_STROKE = 3.0f;
 /**
  * textPaint is reused by axis labels, the tooltip and the time labels, and each of these sets its
  * own size, alignment, boldness and colour before drawing, so none can rely on what an earlier
  * user left.
  */
 public final Paint textPaint, gridPaint;
 public final Paint cursorPaint, backgroundPaint, tooltipPaint, labelBackgroundPaint;
 /**
  * Horizontal inset in pixels on both sides and at the top; the content width is the view width
  * minus twice this value, and x = padding is time zero when unpanned.
  */
 public final int padding;
 /**
  * Series holders of kinds 0, 4, 0 and 1 in the order altitude 2, distance 4, heart rate 0, speed
  * 1 as set in the constructor; drawBinnedSeries picks the sample field by that kind.
  */
 public final ChartViewHolder altitudeSeries, distanceSeries, heartRateSeries, speedSeries;
 /**
  * Four paths cleared by resetPaths whenever data or gap mode changes; drawMetricCurve builds its
  * own local array of four paths.
  */
 public final Path[] paths;
 /**
  * Receives every touch event before onTouchEvent's own handling.
  */
 public final ScaleGestureDetector scaleDetector;
 /**
  * When true and segments exist, x and time are mapped through timeToX/xToTimeMs; otherwise the
  * linear mapping over durationMs is used.
  */
 public boolean compressGaps = true;
 /**
  * Cursor position as seconds after dataStartMs; -1 means no cursor.
  */
 public float cursorSeconds = -1f;
 /**
  * Midpoint of the two fingers at the previous event; a two-finger move adds the change of this
  * midpoint to panOffset.
  */
 public float touchPivotX = 0f;
 /**
  * The full timeline is drawn contentWidth * zoom pixels wide, so 1 fits it exactly and 2 shows
  * half of it.
  */
 public float zoom = 1f;
 /**
  * Pixel shift of the timeline, kept by clampPan within -(zoom - 1) * contentWidth and 0; more
  * negative shows later data.
  */
 public float panOffset = 0f;
 /**
  * While true, ACTION_MOVE events are ignored; cleared on ACTION_UP and ACTION_CANCEL.
  */
 public boolean scaling = false;

 /**
  * Replaced as a whole list rather than edited; xToTimeMs and timeToX copy the reference into a
  * local so one call works on one list.
  */
 public volatile List<ChartSegment> segments = Collections.emptyList();
 /**
  * Expected in ascending timestamp order: buildSegments measures gaps between neighbours and
  * drawBinnedSeries scans forward without going back.
  */
 public List<HeartRateSample> samples;
 /**
  * Bounds given to setData; cursor times, visible ranges and curve samples are clamped or filtered
  * to them.
  */
 public long dataStartMs, dataEndMs;
 /**
  * dataEndMs - dataStartMs, the divisor of every linear x mapping; zero when both bounds are
  * equal.
  */
 public long durationMs;
 /**
  * True labels the time axis with time since dataStartMs, false with clock time.
  */
 public boolean showElapsed = false;
 /**
  * Set from activeMetrics[0] by recomputeRanges and drawn against the left axis.
  */
 public MetricType primaryMetric;
 /**
  * Set from activeMetrics[1], or null with a single active metric; drawn against the right axis.
  */
 public MetricType secondaryMetric;
 public float primaryMin, primaryMax;
 public float secondaryMin, secondaryMax;
 public float minHeartRate = 30f, maxHeartRate = 220f;
 /**
  * Extremes found by recomputeRanges over all samples; computeMetricRange turns them into axis
  * ranges.
  */
 public float maxSpeed = 0, minAltitude, maxAltitude, maxHrv = 0, maxDistance = 0;

 /**
  * Sample nearest the cursor, chosen in updateCursor and shown in the tooltip.
  */
 public HeartRateSample hoveredSample = null;
 /**
  * Last valid visible range found in onDraw; drawBinnedSeries bins this range, so it must be
  * stored before series are drawn.
  */
 public long visibleStartMs = 0L, visibleEndMs = 0L;
 /**
  * Range last sent to the range listener, compared on touch release so an unchanged view is not
  * reported twice.
  */
 public long lastNotifiedStartMs = -1L, lastNotifiedEndMs = -1L; // anti-boucle
 /** Data that starts earlier opens on its part from here (the downsampling threshold's days). */
 public long recentFromMs = 0L;
 /**
  * Cast to AnalysisActivityListener when a range is reported, so a listener of another type would
  * fail at that cast.
  */
 public SessionCallback rangeListener;
 /**
  * Also cast to AnalysisActivityListener in updateCursor, whose activity's map controller delegate
  * is cast to MapHelper.
  */
 public CursorListener cursorListener;

 /**
  * Set when a second finger comes down and cleared on the next ACTION_DOWN, ACTION_UP or
  * ACTION_CANCEL.
  */
 public boolean touchPanning = false;

 /**
  * Stays true from a second finger going down until release, so one-finger moves after a
  * two-finger pan do not move the cursor.
  */
 public boolean twoFingerActive = false;

 // Liste dynamique des métriques actives
 public ArrayList<MetricType> activeMetrics = new ArrayList<>(Arrays.asList(
         MetricType.HR, MetricType.SPEED, MetricType.ALT
 ));

 /**
  * Cursor and tooltip are drawn only while this is true; setData clears it and updateCursor sets
  * it.
  */
 public boolean cursorActive = false;

 /**
  * The theme is read once here for the background, grid, tooltip and label paints; onDraw and
  * drawAxisLabels re-read it for the colours they reset on every draw.
  */
 public SessionChartView(Context context, AttributeSet attrs) {
   super(context, attrs);
   this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   this.cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  Paint paint;
  this.padding = dpToPx(16);
  this.paths = new Path[]{new Path(), new Path(), new Path(), new Path()};
  // The numbers passed to ChartViewHolder are the kinds drawBinnedSeries switches on, so they must
  // keep this mapping.
  this.heartRateSeries = new ChartViewHolder(this, 0);
  this.speedSeries = new ChartViewHolder(this, 1);
  this.altitudeSeries = new ChartViewHolder(this, 2);
  this.hrvSeries = new ChartViewHolder(this, 3);
  this.distanceSeries = new ChartViewHolder(this, 4);
  // The scale listener is given this view, so it works on the same zoom and pan fields as the rest
  // of the class.
  this.scaleDetector = new ScaleGestureDetector(context, new ChartScaleListener(this, 0));
  
  // Détection du thème clair/sombre
  boolean isDarkMode = isDarkMode(context);
  
   paint = this.cursorPaint;
   paint.setColor(0xFFFF5252);
   this.cursorPaint.setStrokeWidth(MEDIUM_STROKE);
   this.cursorPaint.setStyle(Paint.Style.STROKE);
  this.backgroundPaint = new Paint();
  // Background follows the theme; onDraw fills the canvas with this colour before drawing.
  this.backgroundPaint.setColor(isDarkMode ? Color.BLACK : Color.WHITE);
  this.backgroundPaint.setStyle(Paint.Style.FILL);
  paint = this.gridPaint;
  // Faint grid colour; onDraw switches to a stronger colour and width for the horizontal lines and
  // restores this one afterwards.
  paint.setColor(isDarkMode ? 0x33ffffff : 0x33000000);
   gridPaint.setStrokeWidth(1f);
   gridPaint.setStyle(Paint.Style.STROKE);
  Paint metricsBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
  Paint blackBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
  metricsBrush.setStyle(Paint.Style.FILL);
  textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  blackBrush.setStyle(Paint.Style.FILL);
  blackBrush.setColor(0xFF000000 | (isDarkMode ? 0x5581C784 : 0x55388E3C));
  tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  tooltipPaint.setColor(isDarkMode ? 0xCC424242 : 0xCCE0E0E0);
  tooltipPaint.setStyle(Paint.Style.FILL);
  labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  labelBackgroundPaint.setColor(isDarkMode ? 0xCC000000 : 0xCCffffff);
  labelBackgroundPaint.setStyle(Paint.Style.FILL);
  // Char size
  textPaint.setTextSize(dpToPx(12));
  // Anti-alias des caractères
  textPaint.setAntiAlias(true);
   Paint lineBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
   lineBrush.setStrokeWidth(MEDIUM_STROKE);
   // Tracé non-rempli
   lineBrush.setStyle(Paint.Style.STROKE);
   // Arrondi
   lineBrush.setStrokeCap(Paint.Cap.ROUND);
   lineBrush.setStrokeJoin(Paint.Join.ROUND);

 }

 /**
  * Splits samples into runs where neighbouring timestamps are at most 90 s apart and lays the runs
  * end to end with a 60 s gutter. Example: runs of 10 min and 5 min get offsetSec 0 and 660, and
  * the compressed timeline ends at 960 s.
  */
 public static List<ChartSegment> buildSegments(List<HeartRateSample> samples) {
  if (samples == null || samples.isEmpty()) return Collections.emptyList();
  List<ChartSegment> out = new ArrayList<>();
  final long GAP_THRESHOLD_MS = 90_000L;
  ChartSegment current = null;
  long prevTs = -1L;

  for (HeartRateSample s : samples) {
   // prevTs starts at -1, so the first sample never closes a segment; a gap only counts between
   // two samples.
   if (prevTs > 0 && (s.timestamp - prevTs) > GAP_THRESHOLD_MS) {
    if (current != null && !current.samples.isEmpty()) {
     current.durationMs = current.endMs - current.startMs;
     // A segment of one sample has zero length; 1 ms keeps timeToX and xToTimeMs from dividing by
     // zero.
     if (current.durationMs == 0) current.durationMs = 1;
     out.add(current);
    }
    current = null;
   }
   if (current == null) {
    current = new ChartSegment();
    current.samples = new ArrayList<>();
    current.startMs = s.timestamp;
    current.endMs = s.timestamp;
   }
   current.samples.add(s);
   prevTs = s.timestamp;
   current.endMs = prevTs;
  }

  // The loop only closes a segment when a gap follows it, so the last open segment is added here.
  if (current != null && !current.samples.isEmpty()) {
   current.durationMs = current.endMs - current.startMs;
   if (current.durationMs == 0) current.durationMs = 1;
   out.add(current);
  }

  // Ajoute un écart fictif entre les segments, uniquement pour l'affichage
  final long GUTTER_MS = 60_000L;
  // Running position in milliseconds on the compressed timeline; offsetSec stores it in seconds.
  double cursor = 0.0;
  for (ChartSegment s : out) {
   s.offsetSec = cursor / 1000.0;
   cursor += s.durationMs + GUTTER_MS;
  }
  return out;
 }

 /* Thème sombre actif ? */
 public static boolean isDarkMode(Context context) {
  // The night bits of the configuration's uiMode decide the theme, so the answer can change on a
  // configuration change.
  int uiMode = context.getResources().getConfiguration().uiMode;
  return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
 }

 /**
  * End of the compressed timeline in ms, the last segment's offset plus its length; 960,000 for
  * the 10 min + 5 min example. Never below 1, since callers divide by it.
  */
 public static long totalSegmentDurationMs(List<ChartSegment> segments) {
  if (segments.isEmpty()) return 1L;
  ChartSegment last = segments.get(segments.size() - 1);
  long total = (long) (last.offsetSec * 1000.0) + last.durationMs;
  return Math.max(1, total);
 }

 /**
  * Example: contentWidth 1000 at zoom 2 allows panOffset from -1000, showing the second half, to
  * 0, showing the first half.
  */
 public final void clampPan() {
  float w = getContentWidth();
  // Before layout the content width can be zero or negative, and clamping then is skipped.
  if (w <= 0) return;
  float minPan = -((zoom - 1f) * w);
  float maxPan = 0f;
  panOffset = Math.max(minPan, Math.min(maxPan, panOffset));
 }

 /**
  * Theme is re-read on each call; SPEED and HRV share one colour, and zone colours for heart rate
  * are chosen by callers.
  */
 public final int metricColor(MetricType m) {
  final boolean dark = isDarkMode(getContext());

  switch (m) {
   case HR:
    return dark ? 0xFF76A9FF : 0xFF1976D2;

   case SPEED:
   case HRV:
    return dark ? 0xFF76DDFF : 0xFF0097A7;

   case ALT:
    return dark ? 0xFF81C784 : 0xFF388E3C;

   case DISTANCE:
    return dark ? 0xFFFFB74D : 0xFFF57C00;
  }
  // Fallback for an enum value without a case.
  return 0xFFFFFFFF;
 }

 /**
  * Extremes start inverted, for example minHeartRate 220 and maxHeartRate 30, so the first
  * accepted sample sets both; heart rate 0, altitude 0 or NaN, and rmssd or distance of 0 or less
  * are left out.
  */
 public final void recomputeRanges() {
  if (samples == null || samples.isEmpty()) return;
  minHeartRate = 220f;
  maxHeartRate = 30f;
  maxSpeed = 0f;
  // voir computeMetricRange
  minAltitude = 9999f;
  maxAltitude = -9999f;
  maxHrv = 0f;
  maxDistance = 0f;

  for (HeartRateSample s : samples) {
   if (s.heartRate > 0) { /* HR */
    minHeartRate = Math.min(minHeartRate, s.heartRate);
    maxHeartRate = Math.max(maxHeartRate, s.heartRate);
   }
   maxSpeed = Math.max(maxSpeed, s.speed);
   // Altitude exactly 0 counts as missing here, although drawMetricCurve still plots it.
   if (!Double.isNaN(s.altitude) && s.altitude != 0f) {
    minAltitude = Math.min(minAltitude, (float) s.altitude);
    maxAltitude = Math.max(maxAltitude, (float) s.altitude);
   }
   if (s.rmssd > 0) maxHrv = Math.max(maxHrv, s.rmssd);
   if (s.distanceKm > 0f) maxDistance = Math.max(maxDistance, s.distanceKm);
  }

  // No heart rate above 0, or one repeated value, leaves min >= max; example: every sample at 80
  // bpm gives 80 and 80, replaced by 0 to 220.
  if (minHeartRate >= maxHeartRate) {
   minHeartRate = 0f; maxHeartRate = 220f;
  }
  if (maxSpeed == 0f) maxSpeed = 1f;
  if (minAltitude >= maxAltitude) {
   minAltitude = 0f;
   maxAltitude = 1f;
  }
  // With no rmssd above 0 the HRV axis runs to 200, the same cap drawMetricCurve applies to rmssd.
  if (maxHrv == 0f) maxHrv = 200f;
  if (maxDistance == 0f) maxDistance = 1f;

  // Only the first two active metrics get axes; further entries are ignored.
  primaryMetric = null;
  secondaryMetric = null;
  if (activeMetrics.size() >= 1) primaryMetric = activeMetrics.get(0);
  if (activeMetrics.size() >= 2) secondaryMetric = activeMetrics.get(1);

  computeMetricRange(primaryMetric, true);
  computeMetricRange(secondaryMetric, false);
 }

 /**
  * Speed, distance and HRV axes start at 0 while heart rate and altitude start at their lowest
  * value, so those two fill the plot height; a metric without a case gets 0 to 1.
  */
 public final void computeMetricRange(MetricType m, boolean isPrimary) {
  if (m == null) return;
  float min, max;
  switch (m) {
   case HR -> {
    min = minHeartRate;
    max = maxHeartRate;
   }
   case SPEED -> {
    min = 0f;
    max = maxSpeed;
   }
   case ALT -> {
    min = minAltitude;
    max = maxAltitude;
   }
   case DISTANCE -> {
    min = 0f;
    max = maxDistance;
   }
   case HRV -> {
    min = 0f;
    max = maxHrv;
   }
   default -> {
    min = 0f;
    max = 0f;
   }
  }
  // Equal bounds would make the y scaling divide by zero; a range of 1 above min avoids that.
  if (max == min) max = min + 1f;

  if (isPrimary) {
   primaryMin = min;
   primaryMax = max;
  } else {
   secondaryMin = min;
   secondaryMax = max;
  }
 }

 /* Retourne l'objet métier selon le type */
 public final ChartViewHolder seriesFor(MetricType m) {
  // m must not be null, since a switch on a null enum throws NullPointerException; HR and any
  // unmatched value give the heart-rate series.
  switch (m) {
   case SPEED: return speedSeries;
   case HRV: return hrvSeries;
   case HR:
   default: return heartRateSeries;
   case ALT: return altitudeSeries;
   case DISTANCE: return distanceSeries;
  }
 }

 /* Convertir une unité en pixel */
 public final int dpToPx(int dp) {
  // The cast truncates, so 16 dp at a density of 2.625 gives 42 px rather than 42.0.
  return (int) TypedValue.applyDimension(
         TypedValue.COMPLEX_UNIT_DIP,
          dp,
          getResources().getDisplayMetrics()
  );
 }

 /* Convertir une unité en pixels */
 public final int spToPx(int sp) {
  // Uses the scaled-pixel unit, so the result follows the user's font size setting as well as
  // density.
  return (int) TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_SP,
          sp,
          getResources().getDisplayMetrics()
  );
 }

 /**
  * Draws five values from minV to minV + range inside the plot, left aligned at the left edge or
  * right aligned at the right edge. Example: minV 60 and range 120 give 60, 90, 120, 150, 180,
  * with 90 placed a quarter of the height above the bottom.
  */
 public final void drawAxisLabels(Canvas canvas, RectF rect, boolean leftSide, float minV, float range, int color) {
  if (range <= 0) return;

  final int ticks = 4;
  final Paint textPaint = this.textPaint;
  // Size, colour and alignment stay on the shared textPaint after return; only bold is reset.
  textPaint.setTextSize(spToPx(14));
  textPaint.setFakeBoldText(true);
  textPaint.setColor(color);

  for (int i = 0; i <= ticks; i++) {
   float value = minV + (i * range / ticks);
   float y = rect.bottom - ((value - minV) / range) * rect.height();
   String label = String.format(Locale.US, "%.0f", value);
   float x = leftSide ? rect.left + dpToPx(6) : rect.right - dpToPx(6);

   // Positionnement du texte
   if (leftSide) textPaint.setTextAlign(Paint.Align.LEFT);
   else textPaint.setTextAlign(Paint.Align.RIGHT);

   float textWidth = textPaint.measureText(label);
   float textHeight = textPaint.getTextSize();

   // Mise à jour et application du fond
   Paint backgroundPaint = this.labelBackgroundPaint;
   // Theme is re-read per label so the label boxes follow a theme change without rebuilding the
   // view.
   boolean isDarkTheme = isDarkMode(getContext());
   int bgColor = isDarkTheme ? 0xCC000000 : 0xCCffffff;
   backgroundPaint.setColor(bgColor);

   // The box reaches 4 px past the text on each side; right-aligned text ends at x, so its box
   // starts textWidth + 4 px left of x.
   float bgLeft = leftSide ? x - 4f : x - textWidth - 4f;
   float bgTop = y - textHeight - 4f;
   float bgRight = leftSide ? x + textWidth + 4f : x + 4f;
   float bgBottom = y + 4f;

   canvas.drawRect(bgLeft, bgTop, bgRight, bgBottom, backgroundPaint);
   canvas.drawText(label, x, y, textPaint);
  }

  textPaint.setFakeBoldText(false);
 }

 /**
  * Draws one min/max column per content pixel, used when there are too many samples to draw one by
  * one. Each column covers binMs of the stored visible range (with gaps compressed, its own slice of
  * the compressed timeline) and shows its lowest and highest value as dots. Columns without a value
  * are skipped.
  */
 public final void drawBinnedSeries(Canvas canvas, RectF rect, float min, float max, ChartViewHolder series) {
  if (rect.height() <= 0 || max == min) return;
  // Before layout there are no pixel columns to fill, so nothing is drawn.
  int width = getContentWidth();
  if (width <= 0) return;

  List<HeartRateSample> localSamples = this.samples;
  long localVisibleStart = this.visibleStartMs;
  long localVisibleEnd = this.visibleEndMs;

  ChartColumn[] columns;
  if (width <= 0) {
   columns = new ChartColumn[0];
  } else {
   // Linear bin width is the stored visible range divided by pixels; example: 3,600,000 ms over
   // 1000 px gives 3600 ms per column.
   long range = localVisibleEnd - localVisibleStart;
   if (range <= 0) range = 1;
   long binMs = range / width;
   if (binMs < 1) binMs = 1;

   columns = new ChartColumn[width];
   // idx carries over from column to column, so each sample is read once while timestamps rise;
   // samples before a column's start are passed over and not revisited.
   int idx = 0; // continue la recherche depuis la position précédente

   for (int x = 0; x < width; x++) {
    long tStart = localVisibleStart + x * binMs;
    long tEnd = tStart + binMs;
    // In compressed mode the column's bounds come from the times at its pixel edges, so gutters
    // and zoom are taken into account.
    if (compressGaps && !segments.isEmpty()) {
     tStart = xToTimeMs(rect.left + x);
     tEnd = xToTimeMs(rect.left + x + 1);
    }

    Integer firstColor = null;

    float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
    int mnColor = 0, mxColor = 0;

    boolean found = false;
    boolean uniformColor = true;

    // Breaking at the first sample at or past tEnd leaves idx there for the next column.
    for (; idx < localSamples.size(); idx++) {
     HeartRateSample sample = localSamples.get(idx);
     if (sample.timestamp < tStart) continue;
     if (sample.timestamp >= tEnd) break;

     // The holder's kind picks the field: 0 heart rate, 1 speed, 2 altitude, 3 rmssd, anything
     // else distance.
     float v = switch (series.index) {
      case 0 -> sample.heartRate;
      case 1 -> sample.speed;
      case 2 -> {

       if (!Float.isNaN((float) sample.altitude)) yield (float) sample.altitude;
       else yield Float.NaN;
      }
      case 3 -> sample.rmssd;
      default -> sample.distanceKm;
     };

     if (Float.isNaN(v)) {
      continue;
     }

     // Pour le HR, ignore les zéros
     if (v == 0f && series.index == 0) {
      continue;
     }

     MetricType currentMetric = switch(series.index) {
      case 0 -> MetricType.HR;
      case 1 -> MetricType.SPEED;
      case 2 -> MetricType.ALT;
      case 3 -> MetricType.HRV;
      default -> MetricType.DISTANCE;
     };
     SessionChartView chart = series.view;
     // Heart rate is coloured by zone, the same way as drawMetricCurve; with the default limits
     // 130 bpm is at least 120 and below 150, so it gets the amber colour.
     int c = series.index == 0
             ? (sample.heartRate < chart.lowHrLimit ? chart.metricColor(MetricType.HR) : sample.heartRate < chart.midHrLimit ? 0xFF4CAF50 : sample.heartRate < chart.highHrLimit ? 0xFFFFC107 : 0xFFFF5252)
             : chart.metricColor(currentMetric);

     // The first value in a column sets both extremes and the colour every later value is compared
     // against.
     if (!found) {
      firstColor = c;
      mn = mx = v;
      mnColor = mxColor = c;
      found = true;
     } else {
      if (v < mn) { mn = v; mnColor = c; }
      if (v > mx) { mx = v; mxColor = c; }
      if (c != firstColor) uniformColor = false;
     }

    }

    if (!found) {
     columns[x] = null;
    } else {
     // A column is marked uniform only when all its values shared one colour; only then is a
     // vertical bar drawn between its dots.
     columns[x] = new ChartColumn(mn, mx, mnColor, mxColor,
             uniformColor && firstColor != null && firstColor == mnColor && mnColor == mxColor);
    }

  }
 }
  Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  linePaint.setStyle(Paint.Style.STROKE);
  linePaint.setStrokeWidth(2f);

  Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  pointPaint.setStyle(Paint.Style.FILL);

  float prevX = 0, prevMaxY = 0, prevMinY = 0;
  int prevMaxColor = 0, prevMinColor = 0;
  boolean hasPrev = false;

  for (int x = 0; x < columns.length; x++) {
   ChartColumn col = columns[x];
   if (col == null) continue;

   // Columns are one pixel wide, so each centre falls at rect.left + x + 0.5.
   float px = (float) width / columns.length * (x + 0.5f) + rect.left;
   // min maps to rect.bottom and max to rect.top; values outside that range are drawn outside the
   // plot.
   float minY = rect.bottom - rect.height() * ((col.min - min) / (max - min));
   float maxY = rect.bottom - rect.height() * ((col.max - min) / (max - min));
   int minColor = col.minColor;
   int maxColor = col.maxColor;

   // Dessine le point min (bas)
   pointPaint.setColor(minColor);
   canvas.drawCircle(px, minY, 3f, pointPaint);
   // Dessine le point max (haut)
   pointPaint.setColor(maxColor);
   canvas.drawCircle(px, maxY, 3f, pointPaint);
   if (col.uniformColor) {
    linePaint.setColor(minColor);
    canvas.drawLine(px, minY, px, maxY, linePaint);
   }

   // Relie les max entre eux, puis les min entre eux
   if (hasPrev) {
    linePaint.setColor(prevMaxColor);
    canvas.drawLine(prevX, prevMaxY, px, maxY, linePaint);
    linePaint.setColor(prevMinColor);
    canvas.drawLine(prevX, prevMinY, px, minY, linePaint);
   }

   prevX = px;
   prevMaxY = maxY;
   prevMinY = minY;
   prevMaxColor = maxColor;
   prevMinColor = minColor;
   hasPrev = true;
  }
}

  /**
   * Returns a copy, so changes to the result do not reach the chart.
   */
  public List<MetricType> getActiveMetrics() {
  return new ArrayList<>(activeMetrics);
 }

 /**
  * Before layout getWidth() is 0 and this is negative; callers test for 0 or less.
  */
 public int getContentWidth() {
  return getWidth() - 2 * padding;
 }

 public long getVisibleEndTimeMs() {
  return visibleEndMs;
 }

 public long getVisibleStartTimeMs() {
  return visibleStartMs;
 }

 /**
  * Maps the left and right content edges to times, clamped to the data bounds; without samples,
  * duration or width it returns {0, 0}, which callers treat as invalid since they need a start
  * above 0.
  */
 public long[] getVisibleTimeRange() {
  if (samples == null || samples.isEmpty() || durationMs <= 0) {
   return new long[]{0, 0};
  }
  int w = getContentWidth();
  if (w <= 0) return new long[]{0, 0};
  float leftX = padding;
  float rightX = padding + w;

  // Example: padding 40, width 1000, zoom 2 and pan -500 give leftFraction 500 / 2000 = 0.25.
  float leftFraction = (leftX - padding - panOffset) / (w * zoom);
  float rightFraction = (rightX - padding - panOffset) / (w * zoom);

  long startMs, endMs;

  // In compressed mode the edges go through xToTimeMs, which also handles edges landing in a
  // gutter; the linear fractions are then not used.
  if (compressGaps && !segments.isEmpty()) {
   // Utiliser le compress logic
   startMs = xToTimeMs(leftX);
   endMs = xToTimeMs(rightX);
  } else {
   // Mode LINÉAIRE
   startMs = dataStartMs + (long) (leftFraction * durationMs);
   endMs = dataStartMs + (long) (rightFraction * durationMs);
  }

  // Clamp safe
  startMs = Math.max(dataStartMs, Math.min(dataEndMs, startMs));
  endMs = Math.max(dataStartMs, Math.min(dataEndMs, endMs));
  // Panned to the right end (clampPan's minPan), the last sample shows, whatever float rounding gives.
  if (panOffset <= -((zoom - 1f) * w)) endMs = dataEndMs;

  return new long[]{startMs, endMs};
 }

 /**
  * Heart rate is drawn as one path per zone colour; other metrics as a single-colour path cut at
  * missing values and at gaps over 90 s. Samples outside the data bounds are skipped, and dots and
  * lines are drawn up to 10 px past the plot.
  */
 public final void drawMetricCurve(
         Canvas canvas, RectF rect, MetricType metric, float minV, float maxV, int metricColor
 ) {
  long started = System.currentTimeMillis();

  if (rect.height() <= 0 || maxV == minV) return;

  if (metric == MetricType.HR) {
   Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   linePaint.setStrokeWidth(4f);
   linePaint.setStyle(Paint.Style.STROKE);
   linePaint.setStrokeCap(Paint.Cap.ROUND);
   linePaint.setStrokeJoin(Paint.Join.ROUND);

   Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   pointPaint.setStyle(Paint.Style.FILL);
   pointPaint.setStrokeWidth(0f);

   // Paths indexed by zone 0 to 3 are filled during the loop and drawn after it in their zone
   // colours.
   Path[] paths = new Path[4];
   for (int i = 0; i < 4; i++) paths[i] = new Path();

   // samples must be non-null; onDraw returns early without samples, before any call reaches here.
   int n = samples.size();
   long lastTs = -1;
   float prevX = Float.NaN, prevY = Float.NaN;
   int prevZone = -1;
   boolean havePrevZonePoint = false;

   for (int i = 0; i < n; i++) {
    HeartRateSample sample = samples.get(i);

    if (sample.timestamp < dataStartMs || sample.timestamp > dataEndMs) {
     continue;
    }

    float x, y;

    if (compressGaps && !segments.isEmpty()) {
     x = timeToX(sample.timestamp);
    } else {
     float relT = (float) (sample.timestamp - dataStartMs) / durationMs;
     x = rect.left + relT * rect.width() * zoom + panOffset;
    }

    // Samples more than 10 px off screen are not drawn, but their time is kept so the 90 s gap
    // test starts from them.
    if (x < rect.left - 10 || x > rect.right + 10) {
     // hors de l'écran : on oublie le dernier point dessiné
     lastTs = sample.timestamp;
     prevX = Float.NaN;
     prevY = Float.NaN;
     continue;
    }

    float v = sample.heartRate;
    if (v == 0) {
     // pas de mesure : coupure du tracé
     lastTs = sample.timestamp;
     prevX = Float.NaN;
     prevY = Float.NaN;
     havePrevZonePoint = false;
     continue;
    }

    y = rect.bottom - rect.height() * ((v - minV) / (maxV - minV));

    // Same 90 s threshold as buildSegments, so the curve breaks where the compressed timeline
    // starts a new segment.
    boolean makeBreak = lastTs > 0 && (sample.timestamp - lastTs) > 90_000L;
    // Zone index matches the colour below; with the defaults 100 bpm is zone 1 and 160 bpm zone 3.
    int currentZone = (sample.heartRate < lowHrLimit) ? 0 : (sample.heartRate < midHrLimit) ? 1 : (sample.heartRate < highHrLimit) ? 2 : 3;
    int lineColor = (sample.heartRate < lowHrLimit) ? metricColor(MetricType.HR) : (sample.heartRate < midHrLimit)   ? 0xFF4CAF50 : (sample.heartRate < highHrLimit) ? 0xFFFFC107 : 0xFFFF5252;

    pointPaint.setColor(lineColor);
    canvas.drawCircle(x, y, 3.5f, pointPaint);

    if (makeBreak) {
     havePrevZonePoint = false;
    }

    if (!havePrevZonePoint) {
     paths[currentZone].moveTo(x, y);
     havePrevZonePoint = true;
    } else {
     // On a zone change the previous zone's path is drawn up to this point and the new zone's path
     // starts at it, so differently coloured stretches meet without a hole.
     if (currentZone != prevZone) {
      // On continue la nouvelle couleur à partir du point précédent,
      if (!Float.isNaN(prevX) && !Float.isNaN(prevY)) {
       paths[prevZone].lineTo(x, y); // "fin" de la zone précédente au point de jonction
      }
      paths[currentZone].moveTo(x, y); // "début" de la nouvelle zone au même point
     } else {
      paths[currentZone].lineTo(x, y);
     }
    }

    prevX = x;
    prevY = y;
    lastTs = sample.timestamp;
    prevZone = currentZone;
   }

   // Couleur par zone
   for (int zone = 0; zone < 4; zone++) {
    int color;
    switch (zone) {
     case 1 -> color = 0xFF4CAF50;
     case 2 -> color = 0xFFFFC107;
     case 3 -> color = 0xFFFF5252;
     default -> color = metricColor(MetricType.HR);
    }
    linePaint.setColor(color);
    canvas.drawPath(paths[zone], linePaint);
   }

   AppLogger.debug("SessionChartView", "drawMetricCurve (HR): " + (System.currentTimeMillis() - started) + " ms");
   return;
  }

  // ============ AUTRES MÉTRIQUES ============
  Paint metricsBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
  metricsBrush.setStrokeWidth(4f);
  metricsBrush.setStyle(Paint.Style.STROKE);
  metricsBrush.setStrokeCap(Paint.Cap.ROUND);
  metricsBrush.setStrokeJoin(Paint.Join.ROUND);

  Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  pointPaint.setStyle(Paint.Style.FILL);
  pointPaint.setColor(metricColor);
  pointPaint.setStrokeWidth(0f);

  // A run's path is drawn when the next run starts and after the loop, so each path is drawn once.
  Path currentPath = null;
  boolean started_ = false;
  long lastTs = -1;
  float previousDistance = -1;
  int totalSamples = 0;

  for (HeartRateSample sample : samples) {
   if (sample.timestamp < dataStartMs || sample.timestamp > dataEndMs) continue;

   float x, y;

   if (compressGaps && !segments.isEmpty()) {
    x = timeToX(sample.timestamp);
   } else {
    float relT = (float) (sample.timestamp - dataStartMs) / durationMs;
    x = rect.left + relT * rect.width() * zoom + panOffset;
   }

   if (x < rect.left - 10 || x > rect.right + 10) {
    continue;
   }

   float v = switch (metric) {
    case HR -> (float) sample.heartRate;
    case SPEED -> sample.speed;
    // rmssd is capped at 200, matching the 200 default top of the HRV axis.
    case HRV -> Math.min(sample.rmssd, 200);
    case ALT -> {
     if (Float.isNaN((float) sample.altitude)) yield Float.NaN;
     else yield (float) sample.altitude;
    }
    case DISTANCE -> sample.distanceKm;
    default -> 0f;
   };

   // Unknown altitude ends the run; altitude 0 is drawn as a value, since the zero test below
   // excludes ALT.
   if (metric == MetricType.ALT && Float.isNaN(v)) {
    // altitude inconnue : coupure du tracé
    started_ = false;
    lastTs = sample.timestamp;
    continue;
   } else if (metric == MetricType.DISTANCE) {
    // la distance ne décroît jamais
    if (previousDistance < 0) previousDistance = v;
    if (v < previousDistance) v = previousDistance;
    else previousDistance = v;
   }

   // For speed and HRV a 0 means no reading and cuts the line.
   if (v == 0 && metric != MetricType.ALT && metric != MetricType.DISTANCE) {
    // pas de mesure : coupure du tracé
    started_ = false;
    lastTs = sample.timestamp;
    continue;
   }

   y = rect.bottom - rect.height() * ((v - minV) / (maxV - minV));

   boolean makeBreak = lastTs > 0 && (sample.timestamp - lastTs) > 90_000L;

   pointPaint.setColor(metricColor);
   canvas.drawCircle(x, y, 3.5f, pointPaint);

   if (makeBreak) {
    started_ = false;
   }
   if (!started_) {
    if (currentPath != null) {
     canvas.drawPath(currentPath, metricsBrush);
    }
    currentPath = new Path();
    metricsBrush.setColor(metricColor);
    currentPath.moveTo(x, y);
    started_ = true;
   } else {
    currentPath.lineTo(x, y);
   }

   lastTs = sample.timestamp;
   totalSamples++;
  }

  // Dessine le dernier chemin si on l'a
  if (currentPath != null) {
   canvas.drawPath(currentPath, metricsBrush);
  }

  AppLogger.debug("SessionChartView", "drawMetricCurve (" + metric + "): total " + (System.currentTimeMillis() - started) + " ms, samples=" + totalSamples);
 }

 /**
  * Inverse of timeToX for compressed mode: x becomes a position on the compressed timeline, then a
  * time inside the segment covering it. Example with the 10 min + 5 min segments, contentWidth
  * 960, zoom 1 and pan 0: padding + 700 gives 700 s, 40 s into the second segment, so its startMs
  * + 40,000.
  */
 public final long xToTimeMs(float x) {
  List<ChartSegment> segs = segments;
  if (segs.isEmpty()) return dataStartMs;

  double totalSec = totalSegmentDurationMs(segs) / 1000.0;
  float usable = getContentWidth() * zoom;
  double rel = (x - padding - panOffset) / usable;
  double desiredSec = rel * totalSec;

  // Trouve le segment qui CONTIENT desiredSec
  for (ChartSegment s : segs) {
   double start = s.offsetSec;
   double end = start + s.durationMs / 1000.0;
   // Both bounds are inclusive, so a position exactly on a segment's end still maps inside it.
   if (desiredSec >= start && desiredSec <= end) {
    double rStart = (desiredSec - start) / (s.durationMs / 1000.0);
    return s.startMs + (long) (rStart * s.durationMs);
   }
  }

  // Si desiredSec tombe dans l'espace entre deux segments, on prend le bord de segment le plus proche.
  ChartSegment first = segs.get(0);
  ChartSegment last = segs.get(segs.size() - 1);

  // Positions left of the timeline snap to the first sample's time, those right of it to the last.
  if (desiredSec < first.offsetSec) return first.startMs;
  if (desiredSec > last.offsetSec + last.durationMs / 1000.0) return last.endMs;

  // sinon, on cherche le segment dont le BORD (début ou fin) est le plus proche de desiredSec
  double bestDist = Double.MAX_VALUE;
  long bestTime = 0;
  for (ChartSegment s : segs) {
   double start = s.offsetSec;
   double end = start + s.durationMs / 1000.0;

   double dStart = Math.abs(desiredSec - start);
   if (dStart < bestDist) {
    bestDist = dStart;
    bestTime = s.startMs;
   }

   double dEnd = Math.abs(desiredSec - end);
   if (dEnd < bestDist) {
    bestDist = dEnd;
    bestTime = s.endMs;
   }
  }

  // A best time of 0 falls back to dataStartMs.
  return (bestTime != 0) ? bestTime : dataStartMs;
 }

 /**
  * A time inside a segment is placed by its fraction of that segment; example: 40 s into the
  * second segment of the 10 min + 5 min case is 700 s of 960, so x = padding + 700 at contentWidth
  * 960, zoom 1 and pan 0.
  */
 public final float timeToX(long tsMs) {
  List<ChartSegment> segs = segments;
  // Without segments every time maps to the left content edge.
  if (segs.isEmpty()) {
   return padding;
  }
  long totalMs = totalSegmentDurationMs(segs);

  for (ChartSegment s : segs) {
   if (tsMs >= s.startMs && tsMs <= s.endMs) {
    // Fraction relative de ce timestamp dans le segment
    double ratio = (double) (tsMs - s.startMs) / s.durationMs;
    // Position initiale de ce segment dans la timeline
    double posSec = s.offsetSec + s.durationMs / 1000.0 * ratio;
    // Convertis en fraction de la totalité
    float relative = (float) (posSec / (totalMs / 1000.0));
    // Reconvertis en pixels, zoom et pan
    float x = padding + relative * getContentWidth() * zoom + panOffset;
    return x;
   }
  }

  // Hors segment : position linéaire
  float relT = (float) ((double) (tsMs - dataStartMs) / durationMs);
  return padding + relT * getContentWidth() * zoom + panOffset;
 }

 public final void resetPaths() {
  for (Path path : paths) {
   path.reset();
  }
 }


 /** The cursor's time in ms, or -1 when no cursor is shown. */
 public final long getCursorTimeMs() {
  // cursorSeconds counts from dataStartMs, so adding it back gives the absolute time.
  if (!cursorActive || cursorSeconds < 0) return -1L;
  return dataStartMs + (long) (cursorSeconds * 1000f);
 }

 /** The sample closest in time to tsMs (the earlier one on a tie), or null without samples. */
 public final HeartRateSample findNearestSample(long tsMs) {
  if (samples == null) return null;
  HeartRateSample nearest = null;
  long minDelta = Long.MAX_VALUE;
  for (HeartRateSample s : samples) {
   long dt = Math.abs(s.timestamp - tsMs);
   if (dt < minDelta) {
    minDelta = dt;
    nearest = s;
   }
  }
  return nearest;
 }

 public void setActiveMetrics(List<MetricType> newMetrics) {
  // Null or empty input keeps the current metrics unchanged.
  if (newMetrics == null || newMetrics.isEmpty()) return;
  // Limite simplement à 2 métriques max
  if (newMetrics.size() > 2) {
   // Only the first two entries are kept, since only two axes exist; the copy below keeps later
   // changes to the caller's list out.
   newMetrics = newMetrics.subList(0, 2);
  }
  this.activeMetrics = new ArrayList<>(newMetrics);
  recomputeRanges();
  invalidate();
 }

 /**
  *  Active ou désactive la compression des trous de données entre les courbes
  *  si les trous dépassent un écart déterminé
  *  @param compress  l'état de la compression
  */
 public void setCompressGaps(boolean compress) {
  // Segments are rebuilt from a copy of the samples, so changes to the caller's list do not alter
  // them.
  this.compressGaps = compress;
  resetPaths();

  // Re compute la track.
  if (samples != null && !samples.isEmpty()) {
   this.segments = buildSegments(new ArrayList<>(samples));
  } else {
   this.segments = Collections.emptyList();
  }

  invalidate();
 }

 public void setCursorChangeListener(CursorListener listener) {
  this.cursorListener = listener;
 }

 /**
  * Resets zoom, pan and cursor for a new data set, zoomed in on the part from recentFromMs when
  * the data starts earlier. The range listener gets the range shown only when startMs > 0 and
  * endMs > startMs.
  */
 public final void setData(List<HeartRateSample> newSamples, long startMs, long endMs) {
  this.samples = newSamples;
  this.dataStartMs = startMs;
  this.dataEndMs = endMs;
  // durationMs is the divisor of the linear mapping, so a start equal to the end gives 0 there.
  this.durationMs = endMs - startMs;
  this.zoom = 1.0f;
  this.panOffset = 0f;
  this.cursorSeconds = -1f;
  this.cursorActive = false;
  this.hoveredSample = null;
  resetPaths();
  // Ranges depend only on samples and active metrics, not on segments, so this order is not needed
  // for them.
  recomputeRanges();
  // Calcul des segments
  this.segments = buildSegments(new ArrayList<>(newSamples != null ? newSamples : Collections.emptyList()));
  int w = getContentWidth();
  // Example, linear: data over 10 days with recentFromMs at day 8 gives rel 0.8, zoom 1 / 0.2 = 5
  // and panOffset -4w, so the view starts at day 8 and ends at the last sample.
  if (newSamples != null && recentFromMs > startMs && w > 0) {
   // The first sample from recentFromMs goes to the left edge, the last sample to the right.
   for (HeartRateSample s : newSamples) {
    if (s.timestamp < recentFromMs) continue;
    float rel = compressGaps && !segments.isEmpty() ? (timeToX(s.timestamp) - padding) / w : (float) (s.timestamp - startMs) / durationMs;
    // The cap keeps durationMs / zoom at 60,000 ms or more, so the zoomed view spans at least one
    // minute of data.
    this.zoom = Math.min(1f / (1f - rel), durationMs / 60000f);
    this.panOffset = -(zoom - 1f) * w;
    long[] shown = getVisibleTimeRange();
    startMs = shown[0];
    endMs = shown[1];
    // Only the first sample at or after recentFromMs sets the zoom.
    break;
   }
  }
  // Storing the range shown as last notified keeps an unchanged touch release from notifying again.
  this.lastNotifiedStartMs = startMs;
  this.lastNotifiedEndMs = endMs;
  SessionCallback listener = this.rangeListener;
  // The listener hears the shown range only when both bounds are valid; the cast requires an
  // AnalysisActivityListener.
  if (listener != null && startMs > 0 && endMs > startMs) {
   ((AnalysisActivityListener) listener).filterAndShow(startMs, endMs);
  }
  invalidate();
 }

 public void setOnVisibleRangeChangedListener(SessionCallback listener) {
  this.rangeListener = listener;
 }

 public void setShowElapsed(boolean elapsed) {
  this.showElapsed = elapsed;
  invalidate();
 }

 @Override
 public final void onDraw(Canvas canvas) {
 final long started = System.currentTimeMillis();

  super.onDraw(canvas);
  // Without samples the canvas is left as it is, not even filled with the background.
  if (samples == null || samples.isEmpty()){
   AppLogger.debug("SessionChartView", "onDraw: no samples, finished in " + (System.currentTimeMillis() - started) + " ms");
   return;
  }

  canvas.drawColor(backgroundPaint.getColor());

  // A 28 dp band at the bottom holds the time labels; the plot rectangle sits inside padding on
  // the left, top and right.
  int xLabelHeight = dpToPx(28);
  int width = getContentWidth();
  int height = getHeight() - padding - xLabelHeight;
  RectF rect = new RectF(padding, padding, padding + width, padding + height);

  float primaryRange = primaryMax - primaryMin;
  float secondaryRange = (secondaryMetric != null) ? (secondaryMax - secondaryMin) : 0f;

  // --- GRILLE HORIZONTALE
  Paint gridPaint = this.gridPaint;
  gridPaint.setStrokeWidth(1.5f);
  gridPaint.setColor(isDarkMode(getContext()) ? 0x55ffffff : 0x55000000);
  // Five lines are drawn at fifths of the height from the top; example: height 500 puts them at 0,
  // 100, 200, 300 and 400 px below rect.top.
  int ticks = 4;
  for (int i = 0; i <= ticks; i++) {
   float y = rect.top + i * height / 5.0f;
   canvas.drawLine(rect.left, y, rect.right, y, gridPaint);
  }
  // Restores the faint grid style for any later use of gridPaint.
  gridPaint.setStrokeWidth(1f);
  gridPaint.setColor(isDarkMode(getContext()) ? 0x33ffffff : 0x33000000);

  long[] rangeVisible = getVisibleTimeRange();
  long visibleStart = rangeVisible[0];
  long visibleEnd = rangeVisible[1];
  // An invalid range keeps the previously stored one; the stored fields must be set here, before
  // drawBinnedSeries reads them.
  if (visibleStart > 0 && visibleEnd > visibleStart) {
   this.visibleStartMs = visibleStart;
   this.visibleEndMs = visibleEnd;
  } else {
   visibleStart = this.visibleStartMs;
   visibleEnd = this.visibleEndMs;
  }

  // Détermine si on doit utiliser le mode BIN (agrégation) selon le ratio pixels/points
  int pixelWidth = getContentWidth();
  long totalPointsVisible = 0;
  if (samples != null) {
   for (HeartRateSample s : samples) {
    if (s.timestamp >= visibleStart && s.timestamp <= visibleEnd) totalPointsVisible++;
   }
  }
  // Si le nombre de points à dessiner dépasse 2 x la largeur en pixels, on "bin"
  boolean useBin = totalPointsVisible > pixelWidth * 2;
  // Dessine les courbes principales
  if (primaryMetric != null && primaryRange > 0) {
   drawAxisLabels(canvas, rect, true, primaryMin, primaryRange, metricColor(primaryMetric));
   if (useBin) {
    drawBinnedSeries(canvas, rect, primaryMin, primaryMax, seriesFor(primaryMetric));
   } else {
    drawMetricCurve(canvas, rect, primaryMetric, primaryMin, primaryMax, metricColor(primaryMetric));
   }
  }
  // The secondary metric is labelled on the right edge over the same plot rectangle.
  if (secondaryMetric != null && secondaryRange > 0) {
   drawAxisLabels(canvas, rect, false, secondaryMin, secondaryRange, metricColor(secondaryMetric));
   if (useBin) {
    drawBinnedSeries(canvas, rect, secondaryMin, secondaryMax, seriesFor(secondaryMetric));
   } else {
    drawMetricCurve(canvas, rect, secondaryMetric, secondaryMin, secondaryMax, metricColor(secondaryMetric));
   }
  }

  if (cursorActive && cursorSeconds >= 0) {
   float cursorX;
   // Compressed mode turns the cursor back into an absolute time and places it with timeToX.
   if (compressGaps && !segments.isEmpty()) {
    // Mode compress
    long timeMs = dataStartMs + (long)(cursorSeconds * 1000f);
    cursorX = timeToX(timeMs);
   } else {
    // Mode linéaire standard
    float totalDurationSec = durationMs / 1000.0f;
    cursorX = padding + ((cursorSeconds / totalDurationSec) * width * zoom) + panOffset;
   }
   // A cursor panned out of the content area is not drawn.
   if (cursorX >= padding && cursorX <= padding + width) {
    canvas.drawLine(cursorX, rect.top, cursorX, rect.bottom, cursorPaint);
   }
  }

  // Tooltip multi-métriques aligné sur le sample le plus proche du curseur, avec fond semi-opaque
  if (hoveredSample != null && cursorActive) {
   float hoverX;
   // In compressed mode the tooltip follows the hovered sample's x, in linear mode the cursor's x.
   if (compressGaps && !segments.isEmpty()) {
    hoverX = timeToX(hoveredSample.timestamp);
   } else {
    float totalDurationSec = durationMs / 1000.0f;
    hoverX = padding + ((cursorSeconds / totalDurationSec) * getContentWidth() * zoom) + panOffset;
   }
   if (!(hoverX < padding) && !(hoverX > padding + getContentWidth())) {

    ArrayList<String> lines = new ArrayList<>();
    for (MetricType m : MetricType.values()) {
     String s = "";
     switch (m) {
      case HR:
       s = hoveredSample.heartRate + " bpm";
       break;
      case SPEED:
       s = String.format(Locale.US, "%.1f km/h", hoveredSample.speed);
       break;
      case ALT:
       s = Double.isNaN(hoveredSample.altitude) ? "-- m"
               : String.format(Locale.US, "%.0f m", hoveredSample.altitude);
       break;
      case DISTANCE:
       s = String.format(Locale.US, "%.2f km", hoveredSample.distanceKm);
       break;
      case HRV:
       s = hoveredSample.rmssd > 0 ? hoveredSample.rmssd + " ms" : "";
       break;
     }
     if (s != null && !s.isEmpty()) lines.add(s);
    }
    if (!lines.isEmpty()) {
     float lineHeight = dpToPx(18);
     float boxMargin = dpToPx(10);
     float textSize = spToPx(15);

     textPaint.setTextSize(textSize);
     textPaint.setFakeBoldText(true);
     textPaint.setTextAlign(Paint.Align.LEFT);
     float maxWidth = 0;
     for (String line : lines) {
      maxWidth = Math.max(maxWidth, textPaint.measureText(line));
     }
     float tooltipWidth = maxWidth + 2 * boxMargin;
     float tooltipHeight = lines.size() * lineHeight + 2 * boxMargin;
     // The box sits 10 px right of the hover point and flips to its left when it would pass 5 px
     // from the view's right edge; its top is fixed 10 px below the view top.
     float tooltipX = hoverX + 10;
     float tooltipY = 10;
     if (tooltipX + tooltipWidth > getWidth() - 5) {
      tooltipX = hoverX - tooltipWidth - 10;
     }
     tooltipPaint.setColor(isDarkMode(getContext()) ? 0xAA424242 : 0xAAE0E0E0);
     canvas.drawRoundRect(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 12f, 12f, tooltipPaint);
     textPaint.setColor(isDarkMode(getContext()) ? Color.WHITE : Color.BLACK);

     for (int i = 0; i < lines.size(); i++) {
      // Baselines sit one line height apart, each 4 dp above its line's bottom inside the margin.
      float y = (i + 1) * lineHeight + (tooltipY + boxMargin) - dpToPx(4);
      canvas.drawText(lines.get(i), tooltipX + boxMargin, y, textPaint);
     }
     textPaint.setFakeBoldText(false);
     // Returns the shared text paint to 12 sp after the tooltip's larger bold text.
     textPaint.setTextSize(spToPx(12));
    }
   }
  }

  // --- GRADUATIONS ET LÉGENDE X
  if (samples != null && !samples.isEmpty()) {
   // Compressed mode places ticks per segment on its own grid and draws a dashed separator at the
   // start of each segment after the first.
   if (compressGaps && !segments.isEmpty()) {
    if (!segments.isEmpty()) {
     float labelY = rect.bottom + dpToPx(20);
     float textSize = spToPx(13);
     textPaint.setTextSize(textSize);
     textPaint.setFakeBoldText(true);
     textPaint.setTextAlign(Paint.Align.CENTER);

     float lineThickness = 3f;
     // Paint dédié à la ligne de séparation entre segments
     Paint segPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
     // The separator takes whatever colour textPaint holds at this point, which the previous text
     // drawn set.
     segPaint.setColor(textPaint.getColor()); // Par défaut même couleur que le texte
     segPaint.setStrokeWidth(lineThickness);
     segPaint.setPathEffect(new DashPathEffect(new float[]{12, 6}, 0));
     float segmentPadding = dpToPx(8);
     float labelPadding = dpToPx(4);

     float lastRight = -Float.MAX_VALUE;
     for (int segIndex = 0; segIndex < segments.size(); segIndex++) {
      ChartSegment seg = segments.get(segIndex);

      // Trait vertical pour séparer les zones, non sur le bord gauche du chart
      if (segIndex > 0) {
       float separatorX = timeToX(seg.startMs);
       canvas.drawLine(separatorX, rect.top, separatorX, rect.bottom, segPaint);
      }
      long segVisibleDurMs = seg.durationMs;
      if (segVisibleDurMs == 0) segVisibleDurMs = 1;

      // Largeur à l'écran du segment
      float x0 = timeToX(seg.startMs);
      float segViewWidth = timeToX(seg.endMs) - x0;
      if (segViewWidth <= 0) segViewWidth = 1f;

      // --- Intervalle selon la durée réelle du segment ---
      long intervalMs;
      // Tick spacing follows the segment's real length; example: a 45 min segment starts from 60
      // s.
      if (segVisibleDurMs < 120_000) {
       intervalMs = 10_000;
      } else if (segVisibleDurMs < 600_000) {
       intervalMs = 30_000;
      } else if (segVisibleDurMs < 3_600_000) {
       intervalMs = 60_000;
      } else {
       intervalMs = 300_000;
      }
      // Nombre d'étiquettes max
      String sampleLabel = "00:00:00"; // la plus longue
      // Example: a segment of 2,700,000 ms on 300 px with labels 100 px wide fits 3 labels, so the
      // spacing grows from 60,000 to 900,000 ms.
      float labelW = labelPadding * 2f + textPaint.measureText(sampleLabel) + segmentPadding;
      int labelsNeeded = (int) (segViewWidth / labelW);
      labelsNeeded = Math.max(2, labelsNeeded);
      // Espace recalculé pour que tous les labels rentrent
      intervalMs = Math.max(intervalMs, segVisibleDurMs / labelsNeeded);

      // On place les ticks selon la grille globale du segment (et pas le visible)
      long cursorMs = seg.startMs + intervalMs - 1;
      cursorMs = (cursorMs / intervalMs) * intervalMs;

      while (cursorMs <= seg.endMs) {
       float x = timeToX(cursorMs);
       // Off-screen ticks are skipped without ending the loop, since later ticks of the segment
       // may be visible.
       if (x < rect.left || x > rect.right) {
        cursorMs += intervalMs;
        continue;
       }
       String label;
       if (showElapsed) {
        long elapsedMs = cursorMs - dataStartMs;
        long h = TimeUnit.MILLISECONDS.toHours(elapsedMs);
        long m = TimeUnit.MILLISECONDS.toMinutes(elapsedMs) % 60;
        long s = TimeUnit.MILLISECONDS.toSeconds(elapsedMs) % 60;
        // Example: 3,725,000 ms elapsed reads 1:02:05, and 125,000 ms reads 2:05.
        label = h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
       } else {
        // SimpleDateFormat uses the device's default time zone for clock labels.
        label = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(cursorMs));
       }
       float halfWidth = textPaint.measureText(label) / 2f;
       float labelLeft = x - halfWidth - labelPadding;
       float labelRight = x + halfWidth + labelPadding;

       // A label is drawn only when its box starts 8 dp past the last drawn one; lastRight carries
       // across segments, so labels at segment borders do not overlap.
       if (labelLeft > lastRight + segmentPadding) {
        canvas.drawRect(labelLeft, labelY - textPaint.getTextSize() - 2, labelRight, labelY + 2, labelBackgroundPaint);
        textPaint.setColor(isDarkMode(getContext()) ? Color.LTGRAY : Color.DKGRAY);
        canvas.drawText(label, x, labelY, textPaint);
        lastRight = labelRight;
       }
       cursorMs += intervalMs;
      }
     }
     textPaint.setFakeBoldText(false); // Reset bold
    }

   } else {
    // === MODE LINÉAIRE STANDARD ===
    long viewStart = dataStartMs + (long) (-panOffset / (getContentWidth() * zoom) * durationMs);
    long viewEnd = dataStartMs + (long) ((-panOffset + getContentWidth()) / (getContentWidth() * zoom) * durationMs);
    viewEnd = Math.min(viewEnd, dataEndMs);
    viewStart = Math.max(viewStart, dataStartMs);
    long visibleDuration = viewEnd - viewStart;
    if (visibleDuration > 0) {
     // Linear mode picks one spacing from the whole visible span instead of per segment.
     long stepMs = 300_000;
     if (visibleDuration < 120_000) stepMs = 10_000;
     else if (visibleDuration < 600_000) stepMs = 30_000;
     else if (visibleDuration < 3_600_000) stepMs = 60_000;
     // Rounds the view start up to the next multiple of the step, as in compressed mode.
     long first = ((viewStart + stepMs - 1) / stepMs) * stepMs;
     SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
     float labelY = rect.bottom + dpToPx(20);
     float textSize = spToPx(13);
     textPaint.setTextSize(textSize);
     textPaint.setFakeBoldText(true);
     textPaint.setTextAlign(Paint.Align.CENTER);

     long t = first;
     float segmentPadding = dpToPx(8);
     float labelPadding = dpToPx(4);
     float lastRight = -Float.MAX_VALUE;
     while (t <= viewEnd) {
      float x = rect.left + ((float) (t - dataStartMs) / durationMs) * getContentWidth() * zoom + panOffset;
      if (x < rect.left || x > rect.right) {
       t += stepMs;
       continue;
      }
      String label;
      if (showElapsed) {
       long elapsedMs = t - dataStartMs;
       long h = TimeUnit.MILLISECONDS.toHours(elapsedMs);
       long m = TimeUnit.MILLISECONDS.toMinutes(elapsedMs) % 60;
       long s = TimeUnit.MILLISECONDS.toSeconds(elapsedMs) % 60;
       label = h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
      } else {
       label = sdf.format(new Date(t));
      }
      float halfWidth = textPaint.measureText(label) / 2f;
      float labelLeft = x - halfWidth - labelPadding;
      float labelRight = x + halfWidth + labelPadding;
      if (labelLeft > lastRight + segmentPadding) {
       canvas.drawRect(labelLeft, labelY - textPaint.getTextSize() - 2, labelRight, labelY + 2, labelBackgroundPaint);
       textPaint.setColor(isDarkMode(getContext()) ? Color.LTGRAY : Color.DKGRAY);
       canvas.drawText(label, x, labelY, textPaint);
       lastRight = labelRight;
      }
      t += stepMs;
     }
     textPaint.setFakeBoldText(false); // Reset bold
    }
   }
  }
  AppLogger.debug("SessionChartView", "onDraw: total time " + (System.currentTimeMillis() - started) + " ms");
 }

 @Override
 public final boolean onTouchEvent(MotionEvent event) {
  // The scale detector is fed before any early return, so it sees every event of a gesture.
  scaleDetector.onTouchEvent(event);
  int pointerCount = event.getPointerCount();
  int action = event.getActionMasked();

  // === CAS SPÉCIAL : DOIGT UNIQUE ===
  if (action == MotionEvent.ACTION_DOWN) {
   twoFingerActive = false;
   touchPanning = false;
   if (pointerCount == 1) {
    updateCursor(event.getX());
   }
   return true;
  }
  if (action == MotionEvent.ACTION_MOVE) {
   if (scaling) return true; // Jamais pan/curseur si on vient de scaler
  }
  switch (action) {
   case (MotionEvent.ACTION_POINTER_DOWN):
    // Only the second finger starts a two-finger pan; a third finger changes nothing.
    if (pointerCount == 2) {
     float x0 = event.getX(0), x1 = event.getX(1);
     touchPivotX = (x0 + x1) / 2f;
     twoFingerActive = true;
     touchPanning = true;
    }
    return true;

   case (MotionEvent.ACTION_MOVE):
    // One finger moves the cursor; within 15 % of the width from either edge the view also pans by
    // up to 15 px per move, deeper giving faster. Example: width 1000, finger 75 px inside the
    // left edge gives factor 0.5 and pans 7.5 px towards earlier data.
    if (pointerCount == 1 && !twoFingerActive) {
     if (!touchPanning) {
      float x = event.getX();
      int width = getContentWidth();
      int left = padding;
      int right = padding + width;
      float stripe = width * 0.15f;
      // Pan quand on va tout à gauche/droite
      if (x < left + stripe) {
       float factor = (left + stripe - x) / stripe;
       panOffset += factor * 15f;
       clampPan();
      } else if (x > right - stripe) {
       float factor = (x - (right - stripe)) / stripe;
       panOffset -= factor * 15f;
       clampPan();
      }
      updateCursor(x);
      return true;
     }
     touchPanning = false; // On attend le prochain doigt
     return true;
    }
    if (pointerCount == 2 && twoFingerActive) {
     float x0 = event.getX(0);
     float x1 = event.getX(1);
     float pivot = (x0 + x1) / 2f;
     // The timeline moves with the fingers' midpoint, and the midpoint is stored for the next
     // event.
     panOffset += (pivot - touchPivotX);
     clampPan();
     invalidate();
     touchPivotX = pivot;
     return true;
    }
    return true;

   // Release ends every gesture mode and reports the visible range only when it is valid and
   // differs from the last one sent.
   case (MotionEvent.ACTION_UP):
   case (MotionEvent.ACTION_CANCEL):
    twoFingerActive = false;
    scaling = false;
    touchPanning = false;

    // Notifie le listener si la plage visible a vraiment changé
    if (rangeListener != null && samples != null && !samples.isEmpty()) {
     long[] vis = getVisibleTimeRange();
     long visibleStart = vis[0], visibleEnd = vis[1];

     // N'alerte que si range valide et vraiment différent !
     if (visibleStart > 0 && visibleEnd > visibleStart &&
             (visibleStart != lastNotifiedStartMs || visibleEnd != lastNotifiedEndMs)) {
      // Stored before calling the listener, so a later release with the same view is not reported
      // again.
      lastNotifiedStartMs = visibleStart;
      lastNotifiedEndMs = visibleEnd;
      ((AnalysisActivityListener) rangeListener).filterAndShow(visibleStart, visibleEnd);
      return true;
     }
    }
    return true;
  }
  // Actions outside the switch, such as a finger lifted while others stay, go to the default View
  // handling.
  return super.onTouchEvent(event);
 }

 /**
  * Maps x to a time clamped to the data bounds, stores it as cursorSeconds, picks the nearest
  * sample for the tooltip and centres the map on the matching map sample.
  */
 public final void updateCursor(float x) {
  float width = getContentWidth();
  if (width <= 0) return;

  long tsMs = 0;

  if (compressGaps && !segments.isEmpty()) {
   // Mode compress
   tsMs = xToTimeMs(x);
  } else {
   // Mode linéaire classique
   if (durationMs == 0) return;
   // Example: contentWidth 1000, zoom 1, pan 0 and ten minutes of data: padding + 250 gives 0.25
   // and 150 s.
   float relX = (x - padding - panOffset) / (width * zoom);
   float totalDurationSec = durationMs / 1000f;
   float secondsFloat = relX * totalDurationSec;
   secondsFloat = Math.max(0, Math.min(totalDurationSec, secondsFloat));
   tsMs = dataStartMs + (long) (secondsFloat * 1000f);
  }

  // A computed time of 0 leaves the cursor and tooltip as they were.
  if (tsMs == 0) return; // la pos n'a pas été calculée => pas de curseur
  tsMs = Math.max(dataStartMs, tsMs);
  tsMs = Math.min(dataEndMs, tsMs);
  this.cursorSeconds = (tsMs - dataStartMs) / 1000f;
  this.cursorActive = true;
  this.hoveredSample = null;

  // The strict comparison keeps the earlier of two equally near samples.
  if (samples != null) {
   long minDelta = Long.MAX_VALUE;
   for (HeartRateSample s : samples) {
    long dt = Math.abs(s.timestamp - tsMs);
    if (dt < minDelta) {
     minDelta = dt;
     hoveredSample = s;
    }
   }
  }
  if (cursorListener != null)
  {
   // The cursor's seconds are applied from the map's first sample time, not from dataStartMs;
   // example: 150 s gives that first timestamp + 150,000 ms.
   float cursorSeconds = this.cursorSeconds;
   AnalysisActivity activity = ((AnalysisActivityListener) cursorListener).activity;
   // The map stops following the live position and is centred on the sample under the cursor.
   MapHelper stats = (MapHelper) activity.mapController.delegate;
   // Following is turned off before checking readiness, so touching the chart stops it even when
   // the map is not ready.
   stats.setFollowing(false);
   if (stats.isMapReady()) {
    // Recherche de l'échantillon de la carte le plus proche du curseur
    HeartRateSample nearest = null;
    List<HeartRateSample> statsSamples = stats.samples;
    if (statsSamples != null && !statsSamples.isEmpty()) {
     long statsStartMs = statsSamples.get(0).timestamp;
     if (statsStartMs != 0L) {
      long targetMs = statsStartMs + (long) (cursorSeconds * 1000f);
      long bestDelta = Long.MAX_VALUE;
      for (HeartRateSample s : statsSamples) {
       long dt = Math.abs(s.timestamp - targetMs);
       if (dt < bestDelta) {
        nearest = s;
        bestDelta = dt;
       }
      }
     }
    }
    if (nearest != null) {
     double latitude = nearest.latitude;
     double longitude = nearest.longitude;
     // A position of 0, 0 counts as missing and leaves the camera where it is.
     if (latitude != 0.0 || longitude != 0.0) {
      stats.moveCamera(latitude, longitude);
     }
    }
   }
  }

  // Redraws so the new cursor and tooltip, and any edge pan, appear.
  invalidate();
 }
}
