/*
 * Lays out and paints a two-band training-load chart on an Android Canvas. setData stores the day
 * labels and the per-date series, then derives every layout measure from the view width and a text
 * scale. Each draw method reads those shared fields, so setData must run before any draw call. The
 * upper band holds the ACWR zones, the HRV markers and the RHR, HRV, ACWR and load scales; the
 * lower band holds load lines and the match-percentage or PI axis. Day i always sits at the centre
 * of the i-th slot after leftMargin, and methods that realign the shared textPaint set it back to
 * LEFT.
 */
package app.chart2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import intensity.IntensityPattern;

import org.cydarel.paiesque.R;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AcwrChartRenderer {


    // ── State ──
    public List labels;
    /**
     * Per-day arrays and maps are keyed or indexed in step with labels; each map is looked up with
     * the label object of a day, so its keys must be equal to those labels.
     */
    public DailyScore[] dailyScores;
    public RollingScoreZone[] trimpSeries;
    public PeriodZoneHours[] rhrSeries;
    public Map acwrByDate;
    public List polarizationPoints;
    public Map rhrByDate;
    public Map hrvByDate;
    public Map matchByDate;
    /**
     * Copied by setData into maxTrimp and maxScore as well; the draw methods here never read them
     * directly.
     */
    public double acuteLoad, chronicLoad;
    public double trimpScale, pointMax, scoreScale;
    public double[] rhrRange, hrvRange;
    public boolean hasAcuteData, hasChronicData;
    public int loadType;
    public boolean showPolarization;
    public ChartOptions settings;
    public double zoneLow, zoneMid, zoneHigh;
    /**
     * True only when IntensityPattern.classify rates the three zone values as POLARIZED; it picks
     * the PI axis over the match-percentage axis in drawAxisTicks.
     */
    public boolean polarized;

    /**
     * Slot index of the dashed marker drawn by drawTodayMarker; it starts at -1 and is set from
     * outside this class.
     */
    public int highlightIndex = -1;
    /**
     * Copied into groupDays by setData.
     */
    public int displayMode = 1;

    /**
     * Set only by setData once labels are present; totalHeight is the height the view should
     * reserve for the whole chart.
     */
    public int totalWidth, totalHeight;

    // ── Layout ──
    public int plotWidth;
    /**
     * Height of the upper band, which runs from plotTop down to secondBandTop.
     */
    public int acuteBandHeight;
    /**
     * Height of the lower band, which runs from secondBandBottom down to plotBottom.
     */
    public int chronicBandHeight;
    /**
     * The gap between the two bands runs from secondBandTop to secondBandBottom and is
     * bottomPadding tall; drawSideLabel centres the lower band's title in it.
     */
    public int secondBandTop;
    public int secondBandBottom;
    public int plotTop;
    public int plotBottom;
    public int axisBottom;
    /**
     * Width of one day's bar; slot plus spacing equals plotWidth divided by the day count.
     */
    public float barSlotWidth;
    /**
     * Number of days per label step, so that roughly one label fits in each 70 px of plot width.
     */
    public int barGroupSize;

    // ── Paints ──
    public final float density;
    public final int textColor, accentColor;
    public final Paint greenPaint, yellowPaint, redPaint;
    public final Paint gridPaint, trendPaint, axisPaint, textPaint;
    public final Paint outlinePaint, fillPaint, barPaint;
    /**
     * Stored in pixels: spacing is 2 dp, pointRadius 4 dp and markerSize 8 dp, each multiplied by
     * density.
     */
    public final float spacing, pointRadius, markerSize;

    public int labelTextSize, labelOffset, axisLabelSize;

    public int topPadding;
    public int bottomPadding;

    /**
     * Left and right label rails, 48 dp and 24 dp; the RHR, ACWR or load scales use the left rail
     * and the HRV, ACWR, load, PI or match scales use the right one.
     */
    public final int leftMargin, rightMargin;
    public final int greenColor, yellowColor, redColor, chronicColor, hrvColor, surfaceColor;

    // ── Names the chart view reads ──
    // The chart view (ChartView) reads the layout, data and paints above under these names; setData
    // and the constructor fill them from the fields above. trimpScale and scoreScale are written
    // back by the view. Nothing here sets showRatioLine: this renderer has no such layer.
    public final int targetColor;
    public int outlineColor, lineColor, restingHrColor, shortColor, mediumColor, longColor;
    public Paint targetLinePaint, overlayLinePaint, dividerPaint, dotPaint, bandPaint;
    public float dotRadius, barSpacing, barWidth;
    public int leftPadding, smallTextSize, titleTextSize, headerHeight;
    public int topChartTop, topChartBottom, topChartHeight, bottomChartTop, bottomChartBottom, bottomChartHeight;
    public int chartWidth, axisY, labelStep, groupDays;
    public List<LocalDate> dates;
    public ChartOptions options;
    public DailyScore[] trimpValues;
    public RollingScoreZone[] scoreValues;
    public PeriodZoneHours[] timeValues;
    public Map<LocalDate, double[]> loadByDate, restingHrByDate, acwrPercentByDate;
    public List<DatedValue> polarizationSeries;
    public double[] restingHrRange;
    public double maxTrimp, maxScore, maxZoneHours;
    public double shortTarget, mediumTarget, longTarget;
    public boolean showReferences, showMessage, showRatioLine;

    public AcwrChartRenderer(Context ctx) {
        // Every dp value below is turned into pixels by multiplying with density; for example 48
        // dp at density 2.75 gives a 132 px left margin.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        density = dm.density;

        greenColor = ContextCompat.getColor(ctx, R.color.green);
        yellowColor = ContextCompat.getColor(ctx, R.color.average_yellow);
        redColor = ContextCompat.getColor(ctx, R.color.high_red);
        targetColor = ContextCompat.getColor(ctx, R.color.text_secondary);
        chronicColor = ContextCompat.getColor(ctx, R.color.chronic_load);
        hrvColor = ContextCompat.getColor(ctx, R.color.hrv_daily);

        darkenColor(greenColor);
        darkenColor(yellowColor);
        darkenColor(redColor);

        // Theme colours are read in this array order, so the indexes 0 to 3 passed to getColor
        // below must keep matching it; each read has a fallback for themes that lack the
        // attribute.
        TypedArray ta = ctx.obtainStyledAttributes(new int[]{
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary,
            R.attr.colorPrimary,
            R.attr.colorSurface
        });
        textColor = ta.getColor(0, Color.BLACK);
        int gridColorBase = ta.getColor(1, Color.GRAY);
        accentColor = ta.getColor(2, ContextCompat.getColor(ctx, R.color.primaryColor));
        surfaceColor = ta.getColor(3, ContextCompat.getColor(ctx, android.R.color.white));
        // A TypedArray must be recycled once read; no colour is taken from it after this line.
        ta.recycle();

        greenPaint = new Paint();
        greenPaint.setColor(greenColor);
        yellowPaint = new Paint();
        yellowPaint.setColor(yellowColor);
        redPaint = new Paint();
        redPaint.setColor(redColor);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);

        // Copies of gridPaint keep its stroke style and width, so only the dash pattern differs.
        Paint redLinePaint = new Paint(gridPaint);
        redLinePaint.setPathEffect(new DashPathEffect(new float[]{5f, 3f}, 0));

        Paint yellowLinePaint = new Paint(gridPaint);
        yellowLinePaint.setPathEffect(new DashPathEffect(new float[]{2f, 4f}, 0));

        trendPaint = new Paint(gridPaint);
        trendPaint.setStrokeWidth(4f);

        axisPaint = new Paint();
        axisPaint.setColor(gridColorBase);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(1f);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        float sp = 12;
        textPaint.setTextSize(sp * density);

        outlinePaint = new Paint();
        outlinePaint.setColor(textColor);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(accentColor);

        Paint chronicFill = new Paint();
        chronicFill.setStyle(Paint.Style.FILL);
        chronicFill.setColor(textColor);

        spacing = 2f * density;
        pointRadius = 4f * density;
        markerSize = 8f * density;

        // Start values only; setData recomputes the text sizes with the text scale and recomputes
        // the paddings.
        labelTextSize = (int) (sp * density);
        labelOffset = (int) (10f * density);
        axisLabelSize = labelTextSize;

        leftMargin = (int) (48f * density);
        rightMargin = (int) (24f * density);

        topPadding = (int) (16f * density);
        // bottomPadding starts at 24 dp, the same as the right margin, until setData replaces it.
        bottomPadding = rightMargin;

        // The names the chart view reads point at the same Paint objects as the fields above, so
        // changing one of those paints changes both names.
        outlineColor = surfaceColor;
        lineColor = chronicColor;
        restingHrColor = accentColor;
        shortColor = greenColor;
        mediumColor = yellowColor;
        longColor = redColor;
        targetLinePaint = trendPaint;
        overlayLinePaint = gridPaint;
        dividerPaint = outlinePaint;
        dotPaint = barPaint;
        bandPaint = fillPaint;
        dotRadius = pointRadius;
        barSpacing = spacing;
        leftPadding = leftMargin;
    }

    /**
     * Returns v limited to the range lo..hi; if lo is greater than hi the result is lo.
     */
    public static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // Computes a darker shade of the color; the result is not used.
    public static void darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        Color.HSVToColor(hsv);
    }

    /**
     * Builds an anti-aliased 2 px stroke paint; when dashed it repeats 5 px on and 3 px off.
     */
    public static Paint createLinePaint(int color, boolean isDashed) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStrokeWidth(2f);
        p.setStyle(Paint.Style.STROKE);
        if (isDashed) p.setPathEffect(new DashPathEffect(new float[]{5f, 3f}, 0));
        return p;
    }

    // ── Set Data ──
    public void setData(
        List labels,
        DailyScore[] dailyScores,
        RollingScoreZone[] trimpSeries,
        PeriodZoneHours[] rhrSeries,
        Map acwrByDate,
        List polarizationPoints,
        Map rhrByDate,
        Map hrvByDate,
        Map matchByDate,
        double acuteLoad,
        double chronicLoad,
        double pointMax,
        double[] rhrRange,
        double[] hrvRange,
        int loadType,
        boolean hasAcuteData,
        boolean hasChronicData,
        boolean showPolarization,
        ChartOptions settings,
        double zoneLow,
        double zoneMid,
        double zoneHigh,
        int width,
        float scale,
        int displayMode
    ) {
        this.labels = labels;
        this.dailyScores = dailyScores;
        this.trimpSeries = trimpSeries;
        this.rhrSeries = rhrSeries;
        this.acwrByDate = acwrByDate;
        this.polarizationPoints = polarizationPoints;
        this.hasAcuteData = hasAcuteData;
        this.hasChronicData = hasChronicData;
        this.rhrByDate = rhrByDate;
        this.hrvByDate = hrvByDate;
        this.matchByDate = matchByDate;
        this.acuteLoad = acuteLoad;
        this.chronicLoad = chronicLoad;
        this.pointMax = pointMax;
        this.rhrRange = rhrRange;
        this.hrvRange = hrvRange;
        this.loadType = loadType;
        this.showPolarization = showPolarization;
        this.settings = settings;
        this.zoneLow = zoneLow;
        this.zoneMid = zoneMid;
        this.zoneHigh = zoneHigh;
        // The three zone values are classified together as one distribution.
        this.polarized = IntensityPattern.classify(new double[]{zoneLow, zoneMid, zoneHigh}) == IntensityPattern.POLARIZED;
        this.displayMode = displayMode;
        dates = labels;
        options = settings;
        trimpValues = dailyScores;
        scoreValues = trimpSeries;
        timeValues = rhrSeries;
        loadByDate = acwrByDate;
        restingHrByDate = rhrByDate;
        acwrPercentByDate = matchByDate;
        polarizationSeries = polarizationPoints;
        restingHrRange = rhrRange;
        maxTrimp = acuteLoad;
        maxScore = chronicLoad;
        maxZoneHours = pointMax;
        shortTarget = zoneLow;
        mediumTarget = zoneMid;
        longTarget = zoneHigh;
        showReferences = hasAcuteData;
        showMessage = hasChronicData;
        groupDays = displayMode;

        float sp = 12;
        // Text sizes scale with both density and the caller's scale; at density 2.75 and scale 1
        // the label size is 33 px and the offset 27 px.
        labelTextSize = (int) (sp * density * scale);
        labelOffset = (int) (10f * density * scale);
        axisLabelSize = labelTextSize;
        textPaint.setTextSize(labelTextSize);
        smallTextSize = axisLabelSize;
        titleTextSize = labelTextSize;

        int minTop = (int) (16f * density);
        // The top padding must hold two label lines plus 6 dp, because the rail titles and the
        // no-scale note are drawn one label height above plotTop; at 33 px labels that is max(44,
        // 66 + 16) = 82.
        topPadding = Math.max(minTop, axisLabelSize * 2 + (int) (6f * density));
        headerHeight = topPadding;
        int minBottom = (int) (48f * density);
        // At density 2.75 this gives max(132, 33 + 82) = 132 px.
        bottomPadding = Math.max(minBottom, axisLabelSize + (int) (30f * density));

        // Without labels there is no day count, so the layout fields keep their earlier values;
        // the text sizes and paddings above are still updated.
        if (labels == null) return;

        int availableWidth = width - leftMargin - rightMargin;
        plotWidth = availableWidth;

        int dayCount = labels.size();
        // Example: width 1080, margins 132 and 66, 28 days gives 882 / 28 − 5.5 = 26 px per bar.
        barSlotWidth = (float) availableWidth / dayCount - spacing;
        // 882 / 70 = 12 label slots, so 28 / 12 = 2 days per label step; integer division keeps
        // this at 1 or more.
        barGroupSize = Math.max(1, dayCount / Math.max(1, availableWidth / 70));

        // The chart is 1.3 times as tall as it is wide, minus the top padding, a 48 dp bottom
        // reserve and the band gap; in the example this is 1404 − 82 − 132 − 132 = 1058, split 529
        // and 529 between the bands.
        int availableHeight = (int) (width * 1.3) - topPadding - minBottom - bottomPadding;
        acuteBandHeight = availableHeight / 2;
        chronicBandHeight = availableHeight / 2;

        plotTop = topPadding;
        // In the example the bands become 82..611 and 743..1272, with the 132 px gap between them.
        secondBandTop = plotTop + acuteBandHeight;
        secondBandBottom = secondBandTop + bottomPadding;
        plotBottom = secondBandBottom + chronicBandHeight;

        axisBottom = plotBottom;

        totalWidth = width;
        // Leaves 48 dp below the axis plus room for the axis labels; in the example 1272 + 132 +
        // 123 = 1527.
        totalHeight = axisBottom + minBottom + (int) (density * 32f * scale * 1.4);

        topChartTop = plotTop;
        topChartBottom = secondBandTop;
        topChartHeight = acuteBandHeight;
        bottomChartTop = secondBandBottom;
        bottomChartBottom = plotBottom;
        bottomChartHeight = chronicBandHeight;
        chartWidth = plotWidth;
        axisY = axisBottom;
        barWidth = barSlotWidth;
        labelStep = barGroupSize;
    }

    public void drawZoneLabels(Canvas c) {
        // These fractions follow the ACWR axis in drawLegend, which maps 0..2.5 upward from
        // secondBandTop over the upper band; for a ratio of 0.8, 1 − 0.8 / 2.5 gives 0.68 of the
        // band height below plotTop, and 1.3 and 1.5 give 0.48 and 0.4.
        float sweetSpotBottom = 0.68f * acuteBandHeight + plotTop;
        float sweetSpotTop = 0.48000002f * acuteBandHeight + plotTop;
        float dangerBottom = 0.39999998f * acuteBandHeight + plotTop;

        float lines = axisLabelSize;
        Paint paint = textPaint;
        paint.setTextSize(lines);
        paint.setTextAlign(Paint.Align.CENTER);

        float cx = leftMargin + plotWidth / 2f;
        // Each zone name is centred between its two bounds; adding a third of the text size drops
        // the baseline so the glyphs look vertically centred.
        c.drawText("danger zone (≥ 1.5)", cx, plotTop + (dangerBottom - plotTop) / 2f + lines / 3f, paint);
        c.drawText("above sweet spot", cx, (dangerBottom + sweetSpotTop) / 2f + lines / 3f, paint);
        c.drawText("sweet spot (0.8–1.3)", cx, (sweetSpotTop + sweetSpotBottom) / 2f + lines / 3f, paint);
        c.drawText("under-training (< 0.8)", cx, secondBandTop - (secondBandTop - sweetSpotBottom) / 2f + lines / 3f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public void drawYLabel(Canvas c, String label, float y, boolean leftSide) {
        if (leftSide) {
            drawRightAlignedLabel(c, label, y);
        } else {
            // The right-rail text starts 8 px past the plot's right edge, which is why the rail
            // width used for font shrinking subtracts 8.
            c.drawText(label, leftMargin + plotWidth + 8, y, textPaint);
        }
    }

    public void drawSideLabel(Canvas c, String label, float y, boolean leftSide) {
        // A y equal to plotTop puts the title one label height above the plot; any other y, such
        // as secondBandBottom, centres it in the bottomPadding-tall gap above y.
        float labelY = (y == plotTop) ? plotTop - labelTextSize : y - bottomPadding / 2f + labelTextSize / 3f;
        float pad = 4f * density;
        float tsize = labelTextSize;
        Paint p = textPaint;
        p.setTextSize(tsize);
        if (leftSide) {
            p.setTextAlign(Paint.Align.LEFT);
            c.drawText(label, pad, labelY, p);
        } else {
            p.setTextAlign(Paint.Align.RIGHT);
            c.drawText(label, leftMargin + plotWidth + rightMargin - pad, labelY, p);
        }
        p.setTextAlign(Paint.Align.LEFT);
    }

    public void drawAxisTicks(Canvas c) {
        // Neither axis is drawn unless showTime is set.
        if (!settings.showTime) return;

        float tsize = labelTextSize;
        Paint p = textPaint;
        p.setTextSize(tsize);

        if (polarized && polarizationPoints != null && !polarizationPoints.isEmpty()) {
            // Four PI ticks, 0 to 3, spread evenly over the lower band with 0 at plotBottom.
            for (int i = 0; i <= 3; i++) {
                float y = plotBottom - (float) (chronicBandHeight * i / 3.0);
                String label = String.valueOf(i);
                drawYLabel(c, label, y + labelTextSize / 3f, false);
            }
            drawSideLabel(c, "PI", secondBandBottom, false);
        } else if (!polarized && matchByDate != null && !matchByDate.isEmpty()) {
            // Shrink tick font only if "100" would overflow the reserved right rail.
            float railFull = rightMargin - 8 - 2f * density;
            float widthFull = p.measureText("100");
            if (widthFull > railFull) {
                float narrow = tsize * railFull / widthFull;
                p.setTextSize(narrow);
            }
            for (int i = 0; i <= 4; i++) {
                float y = secondBandBottom + (4 - i) * chronicBandHeight / 4.0f;
                // Five ticks at 0, 25, 50, 75 and 100, drawn from the bottom of the lower band up.
                int label = (int) (100.0 * i / 4.0);
                drawYLabel(c, String.valueOf(label), y + labelTextSize / 3f, false);
            }
            // Restores the size before the title so only the numbers are shrunk.
            p.setTextSize(tsize);
            drawSideLabel(c, "Match %", secondBandBottom, false);
        }
    }

    public void drawHrvSeries(Canvas c) {
        // Both bounds are needed to place values, and a range of zero or less would leave no
        // scale, so nothing is drawn then.
        if (hrvByDate == null || hrvByDate.isEmpty() || hrvRange == null) return;

        float slot = barSlotWidth;
        float sx = spacing / 2f;
        // x of day 0: in the example 132 + 2.75 + 13 = 147.75, and each later day adds slot plus
        // spacing, 31.5 px.
        float x = leftMargin + sx + slot / 2f;
        float y = secondBandTop;

        double lo = hrvRange[0];
        double hi = hrvRange[1];
        double range = hi - lo;
        if (range <= 0) return;

        Paint p = new Paint();
        p.setColor(hrvColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);

        // A null previous point means the next valid day starts a new segment, so a day with no
        // value or a value of zero or less leaves a gap in the line.
        Float px = null;
        Float py = null;
        for (int i = 0; i < labels.size(); i++) {
            double[] points = (double[]) hrvByDate.get(labels.get(i));
            if (points == null || points.length <= 0) {
                px = null;
                py = null;
                continue;
            }
            double value = points[0];
            if (value <= 0) {
                px = null;
                py = null;
                continue;
            }
            float cx = x + i * (slot + spacing);
            // HRV is drawn in the upper band: lo sits at secondBandTop and hi one band height
            // higher; values outside the range are clamped to the band.
            float cy = y - (float) ((value - lo) * acuteBandHeight / range);
            float cyc = clamp(cy, plotTop, y);
            if (px != null) {
                c.drawLine(px, py, cx, cyc, p);
            }
            px = cx;
            py = cyc;
        }

        Paint fill = new Paint();
        fill.setColor(hrvColor);
        fill.setStyle(Paint.Style.FILL);

        int sr = surfaceColor;
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(sr);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1.2f * density);

        float rad = markerSize / 2f;

        // A second pass draws the square markers after every line segment, so each marker lies on
        // top of the lines.
        for (int i = 0; i < labels.size(); i++) {
            double[] points = (double[]) hrvByDate.get(labels.get(i));
            if (points == null || points.length <= 0) continue;
            double value = points[0];
            if (value <= 0) continue;
            float cx = x + i * (slot + spacing);
            float cy = y - (float) ((value - lo) * acuteBandHeight / range);
            float cyc = clamp(cy, plotTop, y);
            c.drawRect(cx - rad, cyc - rad, cx + rad, cyc + rad, fill);
            c.drawRect(cx - rad, cyc - rad, cx + rad, cyc + rad, stroke);
        }
    }

    public void drawRightAlignedLabel(Canvas c, String label, float y) {
        Paint.Align align = Paint.Align.RIGHT;
        Paint p = textPaint;
        p.setTextAlign(align);
        // Left-rail labels end 12 px before the plot's left edge.
        c.drawText(label, leftMargin - 12, y, p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    public void drawLoadLine(Canvas c, List points, Paint paint, boolean drawDots, double maxValue) {
        if (points == null || points.size() < 2) return;
        // This clears any dash on the caller's paint, which stays cleared after the call.
        paint.setPathEffect(null);

        float slot = barSlotWidth;
        float sx = spacing / 2f;
        float x = leftMargin + sx + slot / 2f;
        float y = secondBandBottom;

        Float px = null;
        Float py = null;
        for (int i = 0; i < labels.size(); i++) {
            // Points are matched to days by list position, not by date; a shorter list or a null
            // entry leaves the later or missing days empty.
            DatedValue point = (i < points.size()) ? (DatedValue) points.get(i) : null;
            if (point == null) {
                px = null;
                py = null;
                continue;
            }
            float cx = x + i * (slot + spacing);
            // Values map onto the lower band: zero sits at plotBottom and maxValue at
            // secondBandBottom; larger values are clamped to the band top.
            float cy = y + chronicBandHeight - (float) (chronicBandHeight * point.value / maxValue);
            float cyc = clamp(cy, y, plotBottom);
            if (px != null) {
                c.drawLine(px, py, cx, cyc, paint);
            }
            px = cx;
            py = cyc;
        }

        if (!drawDots) return;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(paint.getColor());
        fill.setStyle(Paint.Style.FILL);

        Paint outlineConstraint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlineConstraint.setColor(surfaceColor);
        outlineConstraint.setStyle(Paint.Style.STROKE);
        // A surface-coloured ring around each dot keeps overlapping dots and lines apart.
        outlineConstraint.setStrokeWidth(2.5f);

        for (int i = 0; i < labels.size(); i++) {
            DatedValue point = (i < points.size()) ? (DatedValue) points.get(i) : null;
            if (point == null) continue;
            float cx = x + i * (slot + spacing);
            float cy = y + chronicBandHeight - (float) (chronicBandHeight * point.value / maxValue);
            float cyc = clamp(cy, y, plotBottom);
            float r = pointRadius;
            c.drawCircle(cx, cyc, r, fill);
            c.drawCircle(cx, cyc, r, outlineConstraint);
        }
    }

    public void drawScaleLabels(Canvas c, double minValue, double maxValue, boolean isLeftSide) {
        double range = maxValue - minValue;
        float tsize = labelTextSize;
        Paint p = textPaint;
        p.setTextSize(tsize);

        // On the right rail, shrink the tick font if any label would overflow the rail.
        if (!isLeftSide) {
            // The widest of the five tick labels decides the shrink, so every label keeps the same
            // size.
            float maxLabel = 0;
            for (int i = 0; i <= 4; i++) {
                double value = minValue + i * range / 4.0;
                float numW = p.measureText(String.valueOf((int) value));
                if (numW > maxLabel) maxLabel = numW;
            }
            float railFull = rightMargin - 8 - 2f * density;
            if (maxLabel > railFull) {
                float narrow = tsize * railFull / maxLabel;
                p.setTextSize(narrow);
            }
        }

        for (int i = 0; i <= 4; i++) {
            // Five ticks over the upper band, minValue at secondBandTop and maxValue at plotTop;
            // values are truncated to whole numbers, so 40..80 gives 40, 50, 60, 70 and 80.
            float y = plotTop + (4 - i) * acuteBandHeight / 4.0f;
            double value = minValue + i * range / 4.0;
            drawYLabel(c, String.valueOf((int) value), y + labelTextSize / 3f, isLeftSide);
        }
        p.setTextSize(tsize);
    }

    public void drawTodayMarker(Canvas c) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(textColor);
        // The stroke is 15% of the bar width but never under 2 px; a 26 px bar gives 3.9 px.
        p.setStrokeWidth(Math.max(2f, barSlotWidth * 0.15f));
        p.setStyle(Paint.Style.STROKE);
        p.setPathEffect(new DashPathEffect(new float[]{10f, 6f}, 0));
        float slot = barSlotWidth;
        float sx = spacing / 2f;
        float idx = highlightIndex;
        // Uses the same slot geometry as the series, so the marker passes through the centre of
        // the highlighted day.
        float cx = leftMargin + sx + idx * (spacing + slot) + slot / 2f;
        c.drawLine(cx, plotTop, cx, plotBottom, p);
    }

    /**
     * The plotTop parameter hides the field, so the band is placed wherever the caller puts it.
     */
    public void drawBand(Canvas c, Map map, int plotTop, int bandHeight,
            int color, double min, double max) {
        double range = max - min;
        if (map == null || range <= 0) return;

        Paint p = new Paint();
        p.setColor(color);
        p.setAlpha(70);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);

        float slot = barSlotWidth;
        float sx = spacing / 2f;
        float x = leftMargin + sx + slot / 2f;

        ArrayList points = new ArrayList();

        // The loop runs one step past the last day with no values, which makes the final run of
        // valid days flush like any other.
        for (int i = 0; i <= labels.size(); i++) {
            double[] values = (i < labels.size()) ? (double[]) map.get(labels.get(i)) : null;
            // Index 3 is the lower edge of the band and index 4 the upper edge; both must be
            // positive and not NaN.
            boolean validValue = values != null && values.length > 4
                && values[3] > 0 && values[4] > 0
                && !Double.isNaN(values[3]) && !Double.isNaN(values[4]);

            if (validValue) {
                float cx = x + i * (slot + spacing);
                float bottom = plotTop + bandHeight;
                float top = bottom - (float) ((values[4] - min) * bandHeight / range);
                float bot = bottom - (float) ((values[3] - min) * bandHeight / range);
                points.add(new float[]{
                    cx,
                    clamp(top, plotTop, bottom),
                    clamp(bot, plotTop, bottom)
                });
            } else if (!points.isEmpty()) {
                // A run of one day has no width as a polygon, so it is drawn as a rectangle one
                // bar wide.
                if (points.size() == 1) {
                    float[] v = (float[]) points.get(0);
                    float pw = barSlotWidth / 2f;
                    c.drawRect(v[0] - pw, v[1], v[0] + pw, v[2], p);
                } else {
                    // The polygon goes forward along the upper edges and back along the lower
                    // edges, then closes, so each unbroken run of days becomes one filled shape.
                    Path path = new Path();
                    path.moveTo(((float[]) points.get(0))[0], ((float[]) points.get(0))[1]);
                    for (int j = 1; j < points.size(); j++) {
                        path.lineTo(((float[]) points.get(j))[0], ((float[]) points.get(j))[1]);
                    }
                    for (int j = points.size() - 1; j >= 0; j--) {
                        path.lineTo(((float[]) points.get(j))[0], ((float[]) points.get(j))[2]);
                    }
                    path.close();
                    c.drawPath(path, p);
                }
                points.clear();
            }
        }
    }

    public void drawLegend(Canvas c) {
        float tsize = labelTextSize;
        Paint p = textPaint;
        p.setTextSize(tsize);

        // Each series needs its option flags, data and a range with upper above lower before its
        // scale is drawn.
        boolean drawRHR = (settings.showTrendLine || settings.showLabelsFlag) &&
            rhrByDate != null && !rhrByDate.isEmpty() &&
            rhrRange != null && rhrRange[1] > rhrRange[0];
        boolean drawHRV = (settings.showGrid || settings.showLegendFlag) &&
            hrvByDate != null && !hrvByDate.isEmpty() &&
            hrvRange != null && hrvRange[1] > hrvRange[0];
        boolean hasLoadData = settings.showTrimp && dailyScores != null && trimpScale > 0;
        boolean hasGoals = settings.showGoals && trimpSeries != null && scoreScale > 0;
        boolean hasAnyLoad = hasLoadData || hasGoals;
        boolean drawACWR = settings.showScore && loadType != 4 && acwrByDate != null && !acwrByDate.isEmpty();

        // rail1 is the left label rail and rail2 the right one; each carries at most one scale.
        boolean rail1Free = true;
        boolean rail2Free = true;

        if (drawRHR) {
            drawScaleLabels(c, rhrRange[0], rhrRange[1], true);
            drawSideLabel(c, "RHR bpm", plotTop, true);
            rail1Free = false;
        }
        if (drawHRV) {
            drawScaleLabels(c, hrvRange[0], hrvRange[1], false);
            drawSideLabel(c, "HRV ms", plotTop, false);
            rail2Free = false;
        }

        boolean acwrRightSide = false;
        boolean acwrLeftSide = false;
        boolean acwrDrawn = false;
        if (drawACWR) {
            // With load shown, ACWR prefers the right rail; otherwise the left one.
            acwrRightSide = hasAnyLoad ? rail2Free : (!rail1Free && rail2Free);
            acwrLeftSide = !acwrRightSide && rail1Free;
            if (acwrRightSide || acwrLeftSide) {
                // Six ticks, 0.0 to 2.5 in steps of 0.5, always formatted with a dot as the
                // decimal mark.
                for (int i = 0; i <= (int) (2.5 / 0.5); i++) {
                    double value = 0.5 * i;
                    float y = secondBandTop - (float) (acuteBandHeight * value / 2.5);
                    drawYLabel(c, String.format(Locale.US, "%.1f", value), y + labelTextSize / 3f, acwrLeftSide);
                }
                drawSideLabel(c, "ACWR", plotTop, acwrLeftSide);
                acwrDrawn = true;
                if (acwrRightSide) rail2Free = false;
                if (acwrLeftSide) rail1Free = false;
            }
        }

        boolean loadLabelDrawn = false;
        // Load gets a scale only if a rail is still free; its top is trimpScale when TRIMP bars
        // are shown, else scoreScale.
        if (hasAnyLoad && (rail1Free || rail2Free)) {
            // Load takes the left rail while it is free, else the right one.
            String name = loadType == 4 ? TrimpModeSelector.describeMethod(loadType) : "TRIMP";
            String label = "Load · ".concat(name);
            double labelMax = hasLoadData ? trimpScale : scoreScale;
            drawScaleLabels(c, 0, labelMax, rail1Free);
            drawSideLabel(c, label, plotTop, rail1Free);
            loadLabelDrawn = true;
        }

        // Series that got no axis are named in a note above the plot.
        String fallback = (hasAnyLoad && !loadLabelDrawn ? "Load" : "")
            + (drawACWR && !acwrDrawn ? (hasAnyLoad && !loadLabelDrawn ? ", ACWR" : "ACWR") : "");
        if (!fallback.isEmpty()) {
            tsize = labelTextSize;
            p.setTextSize(tsize);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(fallback.concat(": no scale"), leftMargin + plotWidth / 2f, plotTop - labelTextSize, p);
            p.setTextAlign(Paint.Align.LEFT);
        }
    }

    public void drawSeriesLine(Canvas c, Map map, int legendIndex,
            int plotTop, int bandHeight, int color,
            int strokeWidth, DashPathEffect dashEffect,
            double min, double max) {
        // Shared line routine: legendIndex chooses which element of each day's array is plotted.
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(strokeWidth);
        p.setStyle(Paint.Style.STROKE);
        if (dashEffect != null) p.setPathEffect(dashEffect);

        float slot = barSlotWidth;
        float sx = spacing / 2f;
        float x = leftMargin + sx + slot / 2f;
        float y = plotTop;
        double range = max - min;
        // The check comes after the paint is built but before any drawing, so a flat or inverted
        // range draws nothing.
        if (range <= 0) return;

        Float px = null;
        Float py = null;
        for (int i = 0; i < labels.size(); i++) {
            double[] points = (double[]) map.get(labels.get(i));
            if (points == null || points.length <= legendIndex) {
                px = null;
                py = null;
                continue;
            }
            double value = points[legendIndex];
            if (value <= 0) {
                px = null;
                py = null;
                continue;
            }
            float cx = x + i * (slot + spacing);
            // min maps to the bottom of the given band and max to its top; out-of-range values are
            // clamped to the band.
            float cy = y + bandHeight - (float) ((value - min) * bandHeight / range);
            float cyc = clamp(cy, plotTop, y + bandHeight);
            if (px != null) {
                c.drawLine(px, py, cx, cyc, p);
            }
            px = cx;
            py = cyc;
        }
    }

    public void drawEmptyMessage(Canvas c, float centerY) {
        float x = leftMargin + plotWidth / 2f;
        // Before any layout has given a width, the text is centred on the canvas instead.
        if (plotWidth <= 0) x = c.getWidth() / 2f;

        float tsize = labelTextSize;
        Paint p = textPaint;
        p.setTextSize(tsize);
        p.setTextAlign(Paint.Align.CENTER);
        // The two lines sit 0.7 label heights above and below centerY.
        c.drawText("iTRIMP needs a laboratory profile", x, centerY - labelTextSize * 0.7f, p);
        c.drawText("Global Settings → Manual Physiological Profile", x, centerY + labelTextSize * 0.7f, p);
        p.setTextAlign(Paint.Align.LEFT);
    }
}
