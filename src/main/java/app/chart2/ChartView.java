/*
 * Draws a two-panel training-load chart over a list of dates, where both panels share one row of
 * day slots, each barWidth plus barSpacing wide. The data, paints and layout all come from the
 * AcwrChartRenderer held in chartData. onDraw paints in a fixed order so that later layers cover
 * earlier ones: frame and date labels, stacked bars, reference lines, dashed grid, series lines
 * and markers, legend, and last a header caption drawn outside the zoom transform. Horizontal zoom
 * and scroll are held in scaleX and offsetX, which setData, onSizeChanged and clampOffset keep
 * within range.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import intensity.ZoneComparison;
import util.Helpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class ChartView extends View {
    /**
     * Number of day slots shown. It sets the smallest allowed scaleX (view width divided by this
     * count), and clampOffset does nothing while it is zero or negative.
     */
    public int visibleCount;
    /**
     * Horizontal zoom factor that onDraw applies to everything inside its transform, text
     * included, so labels stretch with the bars. Vertical scale is always 1.
     */
    public float scaleX;
    /**
     * Horizontal scroll position. clampOffset keeps it between getWidth() - visibleCount * scaleX
     * and 0.
     */
    public float offsetX;
    public float downX;
    public float downY;
    public float lastTouchX;
    public boolean pinching;
    /**
     * Renderer that supplies dates, values, paints and layout. onDraw draws nothing while it is
     * null.
     */
    public AcwrChartRenderer chartData;
    public ChartController theme;
    public GestureDetector gestureDetector;
    public int activePointer;
    public float lastTouchY;
    public boolean zoomEnabled;
    public boolean scrolling;
    public float groupGap;
    public float dotRadius;
    public int dragIndex;

    /** Distance between the first two pointers, or 0 with fewer than two pointers. */
    public static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0.0f;
        float x = event.getX(0);
        float y = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        double pow = Math.pow(x1 - x, 2.0);
        return (float) Math.sqrt(Math.pow(y1 - y, 2.0) + pow);
    }

    /**
     * Clamps offsetX to the range [width - visibleCount * scaleX, 0]. Example: width 1000, 50
     * slots, scaleX 40 gives a minimum of -1000, so -1500 becomes -1000 and 20 becomes 0. When the
     * content is narrower than the view, the minimum is positive and offsetX ends up equal to it.
     */
    public final void clampOffset() {
        if (visibleCount <= 0) return;
        float min = getWidth() - visibleCount * scaleX;
        offsetX = Math.max(min, Math.min(0, offsetX));
    }
    public ChartView(Context c) { super(c); }
    /**
     * Replaces the renderer and slot count and always triggers a redraw. With reset true, the zoom
     * is set so that all count slots exactly fill the current width, which makes the clamp range
     * collapse to 0. If this runs before layout, getWidth() is 0, so scaleX is 0 until
     * onSizeChanged raises it.
     */
    public final void setData(AcwrChartRenderer data, int count, boolean reset) {
        chartData = data;
        visibleCount = count;
        if (reset) {
            scaleX = (float) getWidth() / count;
            offsetX = 0;
            clampOffset();
        }
        invalidate();
    }
    /**
     * On a resize, keeps the current zoom unless it is now too small to fill the width. Example: w
     * 1080 with 30 slots gives a minimum scale of 36, so a scaleX of 20 becomes 36 while 50 stays
     * 50. The offset is then clamped again for the new width.
     */
    @Override public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (visibleCount > 0 && chartData != null) {
            float minScale = (float) w / visibleCount;
            scaleX = Math.max(minScale, scaleX);
            clampOffset();
            invalidate();
        }
    }
    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chartData == null) return;

        // This save is paired with the final restore after the if/else chain. That restore removes
        // the matrix before the header caption is drawn in plain view coordinates.
        canvas.save();
        Matrix m = new Matrix();
        // Because postScale follows postTranslate, a point maps to (x + offsetX) * scaleX.
        // Example: offsetX -10, scaleX 2, x 50 gives 80.
        m.postTranslate(offsetX, 0);
        m.postScale(scaleX, 1f, 0, 0);
        canvas.concat(m);

        AcwrChartRenderer d = chartData;
        float r = d.dotRadius;
        float density = d.density;
        Paint linePaint = d.targetLinePaint;
        Paint gridPaint = d.overlayLinePaint;
        Paint textPaint = d.textPaint;
        Paint greenPaint = d.greenPaint;
        Paint yellowPaint = d.yellowPaint;
        Paint redPaint = d.redPaint;
        float barSpacing = d.barSpacing;
        int pl = d.leftPadding;

        // With no dates, either the renderer's empty message or a centred "No data available" is
        // drawn instead of the chart.
        if (d.dates != null && !d.dates.isEmpty()) {
            // When both bar sets are shown, trimpScale and scoreScale both take the larger of the
            // two maxima so the stacks share one vertical scale. Example: maxTrimp 120 and
            // maxScore 80 set both to 120. Otherwise each keeps its own maximum. The results are
            // stored on the renderer.
            boolean dualAxis = d.options.showTrimp && d.options.showGoals;
            double rightRef = Math.max(d.maxTrimp, d.maxScore);
            d.trimpScale = dualAxis ? rightRef : d.maxTrimp;
            d.scoreScale = dualAxis ? rightRef : d.maxScore;

            // Draw axes (frame)
            Paint axisPaint = d.axisPaint;
            // Math.max(1, 2) is always 2, so the frame stroke width is 2.
            axisPaint.setStrokeWidth(Math.max(1, 2));
            // Vertical frame lines sit at leftPadding - 1 and leftPadding + chartWidth for the top
            // panel and then for the bottom panel.
            canvas.drawLine(pl - 1, d.topChartTop, pl - 1, d.topChartBottom, axisPaint);
            canvas.drawLine(pl + d.chartWidth, d.topChartTop, pl + d.chartWidth, d.topChartBottom, axisPaint);
            canvas.drawLine(pl - 1, d.bottomChartTop, pl - 1, d.bottomChartBottom, axisPaint);
            canvas.drawLine(pl + d.chartWidth, d.bottomChartTop, pl + d.chartWidth, d.bottomChartBottom, axisPaint);
            // x-axis
            canvas.drawLine(pl - 1, d.axisY, pl + d.chartWidth, d.axisY, axisPaint);

            // Date labels rotated 90° below the x-axis
            if (!d.dates.isEmpty()) {
                // Slot i is centred at firstTickCenter + i * (barWidth + barSpacing). Example:
                // leftPadding 60, barSpacing 4, barWidth 10 gives 67 for slot 0 and 109 for slot
                // 3.
                float firstTickCenter = pl + barSpacing / 2f + d.barWidth / 2f;
                int labelTop = d.axisY + 30;
                // Labels only every labelStep-th date, starting with the first one.
                for (int i = 0; i < d.dates.size(); i += d.labelStep) {
                    float labelCenter = firstTickCenter + i * (d.barWidth + barSpacing);
                    String label = d.dates.get(i).format(DateTimeFormatter.ofPattern("E dd.MM.yy"));
                    canvas.save();
                    // Rotates 90 degrees about the label anchor so the text runs downward from 30
                    // px below the x-axis. The restore on the next lines undoes the rotation
                    // before the next label.
                    canvas.rotate(90, labelCenter, labelTop);
                    canvas.drawText(label, labelCenter, labelTop, textPaint);
                    canvas.restore();
                }
            }

            canvas.save();
            // The bars and scores use the transform already applied above. The nested save lets
            // the restore after the bar and score section return to this state.

            if (d.options.showTrimp && d.trimpValues != null && d.maxTrimp > 0) {
                int baseH = d.topChartBottom;
                float left = pl + barSpacing / 2f;
                for (int i = 0; i < d.dates.size(); i++) {
                    DailyScore stackedPoint = d.trimpValues[i];
                    if (stackedPoint != null) {
                        float heightPoint = (float) ((d.topChartHeight * stackedPoint.total) / d.trimpScale);
                        float topPoint = baseH - heightPoint;
                        float totalPoint = (float) (stackedPoint.greenLoad + stackedPoint.yellowLoad + stackedPoint.redLoad);
                        // When all three loads are zero, nothing is drawn for that day, even if
                        // total is positive.
                        if (totalPoint > 0) {
                            float hRed = (float) stackedPoint.redLoad * heightPoint / totalPoint;
                            float hYellow = (float) stackedPoint.yellowLoad * heightPoint / totalPoint;
                            canvas.drawRect(left, topPoint, left + d.barWidth, topPoint + hRed, redPaint);
                            canvas.drawRect(left, topPoint + hRed, left + d.barWidth, topPoint + hRed + hYellow, yellowPaint);
                            canvas.drawRect(left, topPoint + hRed + hYellow, left + d.barWidth, baseH, greenPaint);
                        }
                    }
                    // left advances for null days as well, so every bar stays in its date's slot.
                    left += d.barWidth + barSpacing;
                }
            }

            // Bottom panel in hours. Each zone's seconds are converted to hours and scaled by
            // bottomChartHeight / maxZoneHours, stacked green at the bottom, then yellow, then
            // red. Example: 5400 s is 1.5 h, and with a height of 160 and a maximum of 4 h that is
            // 60 px.
            if (d.options.showGoals && d.timeValues != null && d.timeValues.length > 0 && d.maxZoneHours > 0) {
                float left = pl + barSpacing / 2f;
                for (int i = 0; i < d.dates.size(); i++) {
                    PeriodZoneHours st = d.timeValues[i];
                    if (st != null) {
                        double gH = st.lowSeconds / 3600.0;
                        double yH = st.moderateSeconds / 3600.0;
                        double rH = st.highSeconds / 3600.0;
                        float gPx = (float) (gH * d.bottomChartHeight / d.maxZoneHours);
                        float yPx = (float) (yH * d.bottomChartHeight / d.maxZoneHours);
                        float rPx = (float) (rH * d.bottomChartHeight / d.maxZoneHours);
                        float bot = d.bottomChartBottom;
                        canvas.drawRect(left, bot - gPx, left + d.barWidth, bot, greenPaint);
                        canvas.drawRect(left, bot - gPx - yPx, left + d.barWidth, bot - gPx, yellowPaint);
                        canvas.drawRect(left, bot - gPx - yPx - rPx, left + d.barWidth, bot - gPx - yPx, redPaint);
                    }
                    left += d.barWidth + barSpacing;
                }
                if (d.maxZoneHours > 0) {
                    // Four labels at 1/4 steps of the maximum, placed 15 px below each quarter
                    // line. Example: maxZoneHours 6, height 160, top 300 gives label 1 (truncated
                    // from 1.5) at y 435 and label 6 at y 315. Adding labelTextSize / 3 lowers the
                    // baseline so the text roughly centres on that point.
                    int labels = 4;
                    for (int i = 1; i <= labels; i++) {
                        float yPx = d.bottomChartTop + (float) (labels - i) * d.bottomChartHeight / labels + 15;
                        d.drawRightAlignedLabel(canvas, String.valueOf((int) (d.maxZoneHours * i / labels)), yPx + d.labelTextSize / 3f);
                    }
                    d.drawSideLabel(canvas, "Time in zones · h", d.bottomChartTop, true);
                }
            } else if (d.trimpValues != null) {
                double minutesMax = 0;
                for (DailyScore dayPoint : d.trimpValues) {
                    if (dayPoint == null) continue;
                    double sum = (dayPoint.greenSeconds + dayPoint.yellowSeconds + dayPoint.redSeconds) / 60.0;
                    if (sum > minutesMax) minutesMax = sum;
                }
                if (minutesMax > 0) {
                    int baseH = d.bottomChartBottom;
                    float left = pl + barSpacing / 2f;
                    for (int i = 0; i < d.dates.size(); i++) {
                        DailyScore stackedPoint = d.trimpValues[i];
                        if (stackedPoint != null) {
                            double gMin = stackedPoint.greenSeconds / 60.0;
                            double yMin = stackedPoint.yellowSeconds / 60.0;
                            double rMin = stackedPoint.redSeconds / 60.0;
                            // Example: busiest day 90 min, height 160, and 30 green minutes give
                            // 30 * 160 / 90 = 53.3 px.
                            float gPx = (float) (gMin * d.bottomChartHeight / minutesMax);
                            float yPx = (float) (yMin * d.bottomChartHeight / minutesMax);
                            float rPx = (float) (rMin * d.bottomChartHeight / minutesMax);
                            canvas.drawRect(left, baseH - gPx, left + d.barWidth, baseH, greenPaint);
                            canvas.drawRect(left, baseH - gPx - yPx, left + d.barWidth, baseH - gPx, yellowPaint);
                            canvas.drawRect(left, baseH - gPx - yPx - rPx, left + d.barWidth, baseH - gPx - yPx, redPaint);
                        }
                        left += d.barWidth + barSpacing;
                    }
                    // maxMin is computed the same way as minutesMax, so the top label equals the
                    // tallest bar. Example: 90 gives labels 22, 45, 67 and 90.
                    double maxMin = 0;
                    for (DailyScore st : d.trimpValues) {
                        if (st == null) continue;
                        double m2 = (st.greenSeconds + st.yellowSeconds + st.redSeconds) / 60.0;
                        if (m2 > maxMin) maxMin = m2;
                    }
                    if (maxMin > 0) {
                        int labels = 4;
                        for (int i = 1; i <= labels; i++) {
                            float yPx = d.bottomChartTop + (float) (labels - i) * d.bottomChartHeight / labels + 15;
                            d.drawRightAlignedLabel(canvas, String.valueOf((int) (maxMin * i / labels)), yPx + d.labelTextSize / 3f);
                        }
                        d.drawSideLabel(canvas, "Time in zones · min", d.bottomChartTop, true);
                    }
                }
            }

            // Score stacks in the top panel, drawn over any TRIMP bars already there: low in green
            // at the bottom, moderate in yellow, high in red. Each part is topChartHeight * value
            // / scoreScale, so with height 200 and scale 100 a low value of 25 gives 50 px.
            if (d.options.showGoals && d.scoreValues != null && d.maxScore > 0) {
                int baseH = d.topChartBottom;
                float left = pl + barSpacing / 2f;
                for (int i = 0; i < d.dates.size(); i++) {
                    RollingScoreZone dsPoint = d.scoreValues[i];
                    if (dsPoint != null) {
                        double hScore = d.topChartHeight * dsPoint.lowValue;
                        float heightIntensity = (float) (d.topChartHeight * dsPoint.moderateValue / d.scoreScale);
                        float heightStress = (float) (d.topChartHeight * dsPoint.highValue / d.scoreScale);
                        float bot = baseH;
                        float scorePx = (float) (hScore / d.scoreScale);
                        canvas.drawRect(left, bot - scorePx, left + d.barWidth, bot, greenPaint);
                        canvas.drawRect(left, bot - scorePx - heightIntensity, left + d.barWidth, bot - scorePx, yellowPaint);
                        canvas.drawRect(left, bot - scorePx - heightIntensity - heightStress, left + d.barWidth, bot - scorePx - heightIntensity, redPaint);
                    }
                    left += d.barWidth + barSpacing;
                }

                int target = d.loadType;
                // For loadType 4, a red line marks the value 100. It is drawn only when scoreScale
                // is at least 100; otherwise it would sit above the panel. Example: scale 200, top
                // 40, height 200 gives y = 40 + 0.5 * 200 = 140.
                if (target == 4) {
                    if (!(100.0 > d.scoreScale)) {
                        float yPx = d.topChartTop + (1 - 100f / (float) d.scoreScale) * d.topChartHeight;
                        linePaint.setColor(Color.RED);
                        canvas.drawLine(pl, yPx, pl + d.chartWidth, yPx, linePaint);
                    }
                } else if (d.loadByDate != null && !d.loadByDate.isEmpty()) {
                    // The load line is drawn twice, first wider in outlineColor and then narrower
                    // in lineColor on top, which gives it an outline. With density 2 the widths
                    // are 6 and round(6 + 4.8) = 11. Swapping the order would hide the inner line.
                    int avg42Width = Math.round(3 * density);
                    int acuteWidth = Math.round(avg42Width + 2.4f * density);
                    d.drawSeriesLine(canvas, d.loadByDate, 1, d.topChartTop, d.topChartHeight, d.outlineColor, acuteWidth, null, 0, d.scoreScale);
                    d.drawSeriesLine(canvas, d.loadByDate, 1, d.topChartTop, d.topChartHeight, d.lineColor, avg42Width, null, 0, d.scoreScale);
                }

                // Sums score totals and zone hours only over days where both are positive. The
                // ratio 100 / (totalCt / totalFt) equals 100 * totalFt / totalCt. Example: 500 and
                // 10 give 2.0. It is drawn in the bottom panel only when it lies in (0,
                // maxZoneHours].
                if (d.showRatioLine && target == 4 && d.timeValues != null) {
                    double totalFt = 0, totalCt = 0;
                    int validDays = 0;
                    for (int i = 0; i < d.dates.size(); i++) {
                        RollingScoreZone rel = d.scoreValues[i];
                        PeriodZoneHours abR = d.timeValues[i];
                        if (rel != null && abR != null && rel.totalValue > 0 && abR.totalHours > 0) {
                            totalCt += rel.totalValue;
                            totalFt += abR.totalHours;
                            validDays++;
                        }
                    }
                    double fatPct = (validDays == 0 || totalFt == 0) ? 0 : 100.0 / (totalCt / totalFt);
                    if (fatPct > 0 && fatPct <= d.maxZoneHours) {
                        float yPx = Helpers.interpolate(1.0f, (float) (fatPct / d.maxZoneHours), d.bottomChartHeight, d.bottomChartTop);
                        linePaint.setColor(Color.RED);
                        linePaint.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
                        canvas.drawLine(pl, yPx, pl + d.chartWidth, yPx, linePaint);
                        // Clearing the dash keeps later uses of linePaint solid. Its colour stays
                        // red.
                        linePaint.setPathEffect(null);
                    }
                }
            }
            // Matches the save before the bar section.
            canvas.restore();

            // These grid lines are drawn after the restore, under the same outer transform.
            Paint div = d.dividerPaint;
            // Dashed grid with four lines per panel, at 3/4, 2/4, 1/4 and 0 of the height from the
            // top. Example: top 40, height 200 gives 190, 140, 90 and 40. The dash is cleared
            // afterwards so dividerPaint draws solid lines elsewhere.
            div.setPathEffect(new DashPathEffect(new float[]{5, 3}, 0));
            int xGridLabels = 4;
            for (int i = 1; i <= xGridLabels; i++) {
                float y = d.topChartTop + (float) (xGridLabels - i) * d.topChartHeight / xGridLabels;
                canvas.drawLine(pl, y, pl + d.chartWidth, y, div);
            }
            int yGridLabels = 4;
            for (int i = 1; i <= yGridLabels; i++) {
                float y = d.bottomChartTop + (float) (yGridLabels - i) * d.bottomChartHeight / yGridLabels;
                canvas.drawLine(pl, y, pl + d.chartWidth, y, div);
            }
            div.setPathEffect(null);

            // Paired with the restore after the legend and axis ticks.
            canvas.save();

            if (d.options.showScore && d.loadType != 4) {
                // Without references, a translucent blue band (alpha 76 of 255) is drawn between
                // 48 % and 68 % of the top panel height, measured from its top, with blue lines at
                // 68 %, 48 % and 40 %. Example: top 40, height 200 gives a band from 136 to 176
                // and a line at 120.
                if (!d.showReferences) {
                    float danger = d.topChartTop + 0.68f * d.topChartHeight;
                    float warning = d.topChartTop + 0.39999998f * d.topChartHeight;
                    Paint bandPaint = d.bandPaint;
                    bandPaint.setColor(Color.argb(76, 0, 0, 255));
                    canvas.drawRect(pl, d.topChartTop + 0.48000002f * d.topChartHeight, pl + d.chartWidth, danger, bandPaint);
                    gridPaint.setColor(Color.BLUE);
                    canvas.drawLine(pl, danger, pl + d.chartWidth, danger, gridPaint);
                    canvas.drawLine(pl, d.topChartTop + 0.48000002f * d.topChartHeight, pl + d.chartWidth, d.topChartTop + 0.48000002f * d.topChartHeight, gridPaint);
                    canvas.drawLine(pl, warning, pl + d.chartWidth, warning, gridPaint);
                }

                // Plots column 2 of each day's load record, where yMax = topChartHeight / 2.5 px
                // per unit, so a value of 2.5 reaches the top and higher values are clamped.
                // Example: height 200 gives 80 px per unit, so 1.5 sits 120 px above the bottom. A
                // day without a positive value clears lastXPx, so the line breaks rather than
                // bridging the gap.
                if (d.loadByDate != null && !d.loadByDate.isEmpty() && d.maxTrimp > 0) {
                    Paint dotPaint = d.dotPaint;
                    float xMax = d.topChartHeight;
                    float yMax = xMax / 2.5f;
                    gridPaint.setColor(Color.BLUE);
                    // These colour and width settings stay on gridPaint after this block.
                    gridPaint.setStrokeWidth(4f);
                    float firstTickCenter = pl + barSpacing / 2f + d.barWidth / 2f;
                    Float lastXPx = null, lastYPx = null;
                    for (int i = 0; i < d.dates.size(); i++) {
                        double[] loadRec = d.loadByDate.get(d.dates.get(i));
                        if (loadRec != null && loadRec.length > 2 && loadRec[2] > 0) {
                            float x = firstTickCenter + i * (d.barWidth + barSpacing);
                            float y = AcwrChartRenderer.clamp(d.topChartBottom - (float) (loadRec[2] * yMax), d.topChartTop, d.topChartBottom);
                            if (lastXPx != null) {
                                canvas.drawLine(lastXPx, lastYPx, x, y, gridPaint);
                            }
                            lastXPx = x;
                            lastYPx = y;
                        } else {
                            lastXPx = null;
                        }
                    }
                    // Dots are drawn in a second pass so they sit on top of every segment.
                    dotPaint.setColor(Color.BLUE);
                    for (int i = 0; i < d.dates.size(); i++) {
                        double[] loadRec = d.loadByDate.get(d.dates.get(i));
                        if (loadRec != null && loadRec.length > 2 && loadRec[2] > 0) {
                            float x = firstTickCenter + i * (d.barWidth + barSpacing);
                            float y = AcwrChartRenderer.clamp(d.topChartBottom - (float) (loadRec[2] * yMax), d.topChartTop, d.topChartBottom);
                            canvas.drawCircle(x, y, r, dotPaint);
                        }
                    }
                }
            }

            // ACWR %: three lines as % of target, with zone markers per day
            if (d.options.showTime) {
                // When ACWR percentages exist, the bottom panel's top edge is the 100 % target.
                // Text alignment and size are saved and restored so the shared textPaint is left
                // unchanged.
                final boolean acwrOnTrimp = d.acwrPercentByDate != null && !d.acwrPercentByDate.isEmpty();
                if (acwrOnTrimp) {
                    float oneHundredPctY = d.bottomChartTop;
                    Paint targetPaint = AcwrChartRenderer.createLinePaint(d.targetColor, true);
                    canvas.drawLine(pl, oneHundredPctY, pl + d.chartWidth, oneHundredPctY, targetPaint);
                    Paint.Align prevAlign = textPaint.getTextAlign();
                    float prevSize = textPaint.getTextSize();
                    textPaint.setTextSize(d.smallTextSize * 1f);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("100 % = on target", pl + d.chartWidth / 2f, oneHundredPctY - d.smallTextSize * 0.4f, textPaint);
                    textPaint.setTextAlign(prevAlign);
                    textPaint.setTextSize(prevSize);
                    final double[] thrs = {d.shortTarget, d.mediumTarget, d.longTarget};
                    final int[] colors = {d.shortColor, d.mediumColor, d.longColor};
                    float[] offsetsXPx = {-r, 0, r};

                    ArrayList<ArrayList<DatedValue>> lineSeries = new ArrayList<>();
                    ArrayList<int[]> dotZones = new ArrayList<>();
                    // Builds one list per threshold with exactly one entry per date, null where
                    // compare returns null. This keeps list index i aligned with date i for the
                    // markers below.
                    for (int si = 0; si < 3; si++) lineSeries.add(new ArrayList<>(d.dates.size()));
                    for (LocalDate date : d.dates) {
                        ZoneComparison zc = ZoneComparison.compare(d.acwrPercentByDate.get(date), thrs);
                        dotZones.add(zc != null ? zc.zoneTrends : null);
                        for (int si = 0; si < 3; si++) {
                            lineSeries.get(si).add(zc != null ? new DatedValue(date, zc.zoneSimilarity[si]) : null);
                        }
                    }
                    for (int si = 0; si < 3; si++) {
                        Paint lp = AcwrChartRenderer.createLinePaint(colors[si], false);
                        d.drawLoadLine(canvas, lineSeries.get(si), lp, false, 100.0);
                    }
                    for (int si = 0; si < 3; si++) {
                        ArrayList<DatedValue> series = lineSeries.get(si);
                        for (int i = 0; i < series.size(); i++) {
                            DatedValue pt = series.get(i);
                            if (pt == null) continue;
                            // The three series are shifted by -r, 0 and +r so markers for the same
                            // day do not overlap. cy maps 100 to the panel top. Example: 50 with
                            // height 160 sits 80 px above the bottom.
                            float cx = i * (d.barWidth + barSpacing) + (d.barWidth / 2f + (barSpacing / 2f + pl)) + offsetsXPx[si];
                            float cy = AcwrChartRenderer.clamp(d.bottomChartBottom - (float) (pt.value * d.bottomChartHeight / 100.0), d.bottomChartTop, d.bottomChartBottom);
                            int status = dotZones.get(i)[si];
                            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                            fill.setColor(colors[si]);
                            fill.setStyle(Paint.Style.FILL);
                            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                            stroke.setColor(d.outlineColor);
                            stroke.setStyle(Paint.Style.STROKE);
                            stroke.setStrokeWidth(1.2f * d.density);
                            // Status 0 draws a circle, a positive status an upward triangle, and a
                            // negative status a downward one. Each shape is filled in the series
                            // colour and outlined in outlineColor. The triangle half-size is 1.4
                            // r.
                            if (status == 0) {
                                canvas.drawCircle(cx, cy, r, fill);
                                canvas.drawCircle(cx, cy, r, stroke);
                            } else {
                                float tri = r * 1.4f;
                                Path tp = new Path();
                                if (status > 0) {
                                    tp.moveTo(cx, cy - tri);
                                    tp.lineTo(cx + tri, cy + tri * 0.8f);
                                    tp.lineTo(cx - tri, cy + tri * 0.8f);
                                } else {
                                    tp.moveTo(cx, cy + tri);
                                    tp.lineTo(cx + tri, cy - tri * 0.8f);
                                    tp.lineTo(cx - tri, cy - tri * 0.8f);
                                }
                                tp.close();
                                canvas.drawPath(tp, fill);
                                canvas.drawPath(tp, stroke);
                            }
                        }
                    }
                }
                // Polarization index line, otherwise the combined ACWR % line
                if (d.showPolarization) {
                    if (d.options.showTime && d.showPolarization) {
                        // Needs at least two points. A blue reference line is drawn one third down
                        // the bottom panel, and the PI label further down is drawn at the same
                        // height.
                        if (d.polarizationSeries != null && d.polarizationSeries.size() >= 2) {
                            float yPI2 = d.bottomChartTop + d.bottomChartHeight * 0.33333334f;
                            gridPaint.setColor(Color.BLUE);
                            // This overrides the width of 4 set earlier on gridPaint, if that
                            // block ran.
                            gridPaint.setStrokeWidth(2f);
                            canvas.drawLine(pl, yPI2, pl + d.chartWidth, yPI2, gridPaint);
                            List<DatedValue> piPath = d.polarizationSeries;
                            Paint ltaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            ltaPaint.setColor(Color.BLUE);
                            ltaPaint.setStrokeWidth(2.5f * density);
                            ltaPaint.setStyle(Paint.Style.STROKE);
                            d.drawLoadLine(canvas, piPath, ltaPaint, true, 3.0);
                        }
                    }
                } else if (acwrOnTrimp) {
                    // Without polarization, a single blue line shows each day's averageSimilarity
                    // against the same three thresholds, with null days kept so positions match
                    // the dates.
                    final double[] thrs = {d.shortTarget, d.mediumTarget, d.longTarget};
                    ArrayList<DatedValue> pts2 = new ArrayList<>(d.dates.size());
                    for (LocalDate dj : d.dates) {
                        ZoneComparison zc2 = ZoneComparison.compare(d.acwrPercentByDate.get(dj), thrs);
                        pts2.add(zc2 != null ? new DatedValue(dj, zc2.averageSimilarity) : null);
                    }
                    Paint ltaPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                    ltaPaint2.setColor(Color.BLUE);
                    ltaPaint2.setStrokeWidth(2.5f * density);
                    ltaPaint2.setStyle(Paint.Style.STROKE);
                    d.drawLoadLine(canvas, pts2, ltaPaint2, true, 100.0);
                }
            }

            // Resting heart rate line and dots
            if (d.options.showTrendLine && d.restingHrByDate != null && !d.restingHrByDate.isEmpty() && d.restingHrRange != null) {
                int color = d.restingHrColor;
                float firstTickCenter = pl + barSpacing / 2f + d.barWidth / 2f;
                int yBase = d.topChartBottom;
                double minM = d.restingHrRange[0], range = d.restingHrRange[1] - minM;
                if (!(range <= 0)) {
                    Paint linePaint2 = new Paint();
                    linePaint2.setColor(color);
                    linePaint2.setStyle(Paint.Style.STROKE);
                    linePaint2.setStrokeWidth(2);
                    Float lastXPx = null, lastYPx = null;
                    for (int i = 0; i < d.dates.size(); i++) {
                        double[] rec = d.restingHrByDate.get(d.dates.get(i));
                        // Only days whose first value is positive are plotted. Any other day
                        // breaks the line, as in the load line above.
                        if (rec != null && rec.length > 0 && rec[0] > 0) {
                            float x2 = firstTickCenter + i * (d.barWidth + barSpacing);
                            float y2 = AcwrChartRenderer.clamp(yBase - (float) ((rec[0] - minM) * d.topChartHeight / range), d.topChartTop, yBase);
                            if (lastXPx != null) canvas.drawLine(lastXPx, lastYPx, x2, y2, linePaint2);
                            lastXPx = x2;
                            lastYPx = y2;
                        } else {
                            lastXPx = null;
                        }
                    }
                    // Dots
                    Paint dp = new Paint();
                    dp.setColor(color);
                    dp.setStyle(Paint.Style.FILL);
                    dp.setAntiAlias(true);
                    for (int i = 0; i < d.dates.size(); i++) {
                        double[] rec = d.restingHrByDate.get(d.dates.get(i));
                        if (rec != null && rec.length > 0 && rec[0] > 0) {
                            float x2 = firstTickCenter + i * (d.barWidth + barSpacing);
                            float y2 = AcwrChartRenderer.clamp(yBase - (float) ((rec[0] - minM) * d.topChartHeight / range), d.topChartTop, yBase);
                            canvas.drawCircle(x2, y2, r, dp);
                        }
                    }
                }
            }

            // Band and two series lines on resting heart rate
            if (d.options.showLabelsFlag && !(d.restingHrByDate == null || d.restingHrByDate.isEmpty() || d.restingHrRange == null)
                    && !(d.restingHrRange[1] <= d.restingHrRange[0])) {
                d.drawBand(canvas, d.restingHrByDate, d.topChartTop, d.topChartHeight, d.restingHrColor, d.restingHrRange[0], d.restingHrRange[1]);
                d.drawSeriesLine(canvas, d.restingHrByDate, 1, d.topChartTop, d.topChartHeight, d.restingHrColor, 5, new DashPathEffect(new float[]{8, 6}, 0), d.restingHrRange[0], d.restingHrRange[1]);
                d.drawSeriesLine(canvas, d.restingHrByDate, 2, d.topChartTop, d.topChartHeight, d.restingHrColor, 5, null, d.restingHrRange[0], d.restingHrRange[1]);
            }
            // Heart rate variability
            if (d.options.showGrid && !(d.hrvByDate == null || d.hrvByDate.isEmpty() || d.hrvRange == null)) {
                d.drawHrvSeries(canvas);
            }
            // Band and two series lines on heart rate variability
            if (d.options.showLegendFlag && !(d.hrvByDate == null || d.hrvByDate.isEmpty() || d.hrvRange == null)
                    && !(d.hrvRange[1] <= d.hrvRange[0])) {
                // Same layering as the resting heart rate block, using the variability data and
                // colour.
                d.drawBand(canvas, d.hrvByDate, d.topChartTop, d.topChartHeight, d.hrvColor, d.hrvRange[0], d.hrvRange[1]);
                d.drawSeriesLine(canvas, d.hrvByDate, 1, d.topChartTop, d.topChartHeight, d.hrvColor, 5, new DashPathEffect(new float[]{8, 6}, 0), d.hrvRange[0], d.hrvRange[1]);
                d.drawSeriesLine(canvas, d.hrvByDate, 2, d.topChartTop, d.topChartHeight, d.hrvColor, 5, null, d.hrvRange[0], d.hrvRange[1]);
            }

            // Draw zone labels (only when references are off)
            if (d.options.showScore && d.loadType != 4 && !d.showReferences) {
                // Zone labels are drawn after the lines so they stay readable on top of them.
                d.drawZoneLabels(canvas);
            }

            // PI label on the polarization line
            if (d.options.showTime && d.showPolarization) {
                if (d.polarizationSeries != null && d.polarizationSeries.size() >= 2) {
                    float yPI = d.bottomChartTop + d.bottomChartHeight * 0.33333334f;
                    float prevSize = textPaint.getTextSize();
                    textPaint.setTextSize(d.smallTextSize * 1f);
                    // Placed half a small-text height above the one-third reference line.
                    canvas.drawText("PI > 2: polarized", pl + d.chartWidth / 2f, yPI - d.smallTextSize / 2f, textPaint);
                    textPaint.setTextSize(prevSize);
                }
            }

            // Legend and axis ticks
            d.drawLegend(canvas);
            d.drawAxisTicks(canvas);
            // Matches the save before the score band section.
            canvas.restore();

            if (d.showMessage) {
                // The message sits at the vertical middle of the top panel and is drawn over the
                // chart.
                d.drawEmptyMessage(canvas, d.topChartTop + d.topChartHeight / 2f);
            }

            int focusIdx = d.highlightIndex;
            // The marker is drawn only when highlightIndex points at an existing date.
            if (focusIdx >= 0 && focusIdx < d.dates.size()) {
                d.drawTodayMarker(canvas);
            }
        } else if (d.showMessage) {
            d.drawEmptyMessage(canvas, canvas.getHeight() / 2f);
        } else {
            Paint emptyPaint = d.textPaint;
            emptyPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No data available", canvas.getWidth() / 2f, canvas.getHeight() / 2f, emptyPaint);
            // Alignment is set back to LEFT because textPaint is shared with the other drawing
            // code.
            emptyPaint.setTextAlign(Paint.Align.LEFT);
        }
        // Matches the first save, so the header below is not scrolled or zoomed.
        canvas.restore();

        // Group size caption in the header
        AcwrChartRenderer header = chartData;
        int width = getWidth();
        // With groups of more than one day, a centred caption is drawn in the header. Its baseline
        // is headerHeight / 2 + titleTextSize / 3, so 60 and 30 give 40.
        if (header.groupDays > 1) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(header.targetColor);
            paint.setTextSize(header.titleTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            String groupLabel = Helpers.buildString(new StringBuilder(), header.groupDays, "-day groups");
            float headerMid = header.headerHeight / 2f;
            canvas.drawText(groupLabel, width / 2f, header.titleTextSize / 3f + headerMid, paint);
        }
    }
}
