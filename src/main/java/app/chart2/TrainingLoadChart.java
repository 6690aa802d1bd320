/*
 * Custom view that plots two curves against heart rate for a ZoneChartState. One is a
 * method-specific weight for Banister, iTRIMP, PAI or lactate TRIMP on the left axis. The other is
 * a second curve from loadValues, drawn with its right axis only when config.animate is set. Both
 * sit over green, yellow and red zone bands with marker lines. setConfig and setFitness rerun
 * computeCurves, which samples both curves into arrays and caches their ranges; they and setTestHr
 * then call invalidate so onDraw repaints. onSizeChanged sets plotRect, and onDraw shows a
 * placeholder until both plotRect and config exist.
 */
package app.chart2;

import androidx.appcompat.app.AppCompatActivity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.text.DecimalFormat;

import app.zones.DateUtils2;
import intensity.LactateWeighting;
import app.util.AppUtil;

import org.cydarel.paiesque.R;

public final class TrainingLoadChart extends View {
    /**
     * Fixed pixel margins around plotRect that leave room for tick labels and the rotated axis
     * titles; onSizeChanged subtracts them from the view size.
     */
    public final float leftMargin = 120f;
    public final float rightMargin = 120f;
    public final float topMargin = 40f;
    public final float bottomMargin = 80f;

    public final Paint axisPaint;
    /**
     * Current chart state. Until setConfig is called, computeCurves does nothing and onDraw shows
     * the placeholder message.
     */
    public ZoneChartState config;
    /**
     * Three parallel 200-entry arrays filled by computeCurves: the sampled heart rate, the method
     * weight, and the load value. onDraw walks all three by the same index.
     */
    public float[] heartRates;
    public float[] lactateValues;
    public float[] loadValues;
    public final Paint lactatePaint;
    public final Paint loadPaint;
    public final Paint markerPaint;
    /**
     * Axis extents cached by computeCurves, with 10% headroom added above each maximum.
     */
    public float maxLactate;
    public float maxLoad;
    public float minLoad;
    public final Paint gridPaint;
    public final Paint textPaint;
    public final Paint titlePaint;
    public final DecimalFormat decimalFormat = new DecimalFormat("#0.0");
    private final DecimalFormat integerFormat = new DecimalFormat("#0");
    /**
     * Plot area in view pixels, null until the first onSizeChanged. hrToX reads it directly, so it
     * can only be used after layout.
     */
    public RectF plotRect;
    public final Paint zonePaint;

    public TrainingLoadChart(AppCompatActivity activity) {
        super(activity);
        this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1.0f);
        this.gridPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_hint));
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_primary));
        this.textPaint.setTextSize(30.0f);
        this.textPaint.setShadowLayer(3f, 1f, 1f, Color.BLACK);
        this.titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.titlePaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.primaryColor));
        this.titlePaint.setTextSize(35.0f);
        this.titlePaint.setFakeBoldText(true);
        this.axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.axisPaint.setStyle(Paint.Style.STROKE);
        this.axisPaint.setStrokeWidth(2.0f);
        this.axisPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_primary));
        this.loadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.loadPaint.setStyle(Paint.Style.STROKE);
        this.loadPaint.setStrokeWidth(4.0f);
        this.loadPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.primaryColor));
        this.lactatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.lactatePaint.setStyle(Paint.Style.STROKE);
        this.lactatePaint.setStrokeWidth(3.0f);
        this.lactatePaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.high_red));
        this.lactatePaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));
        this.zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.zonePaint.setStyle(Paint.Style.FILL);
        this.markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.markerPaint.setStyle(Paint.Style.STROKE);
        this.markerPaint.setStrokeWidth(3.0f);
        this.markerPaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));
        new Paint(Paint.ANTI_ALIAS_FLAG).setStyle(Paint.Style.FILL);
    }

    /**
     * Text for the rotated left-axis title, chosen from config.method, with a generic label for
     * any other method. It is only reached from onDraw after config has been checked.
     */
    private String getLoadAxisTitle() {
        return switch (this.config.method) {
            case BANISTER -> "Banister TRIMP";
            case ITRIMP -> "iTRIMP";
            case PAI -> "PAI (per minute)";
            case LT_TRIMP -> "Lactate TRIMP Load";
            default -> "Training Load";
        };
    }

    /**
     * Samples 200 evenly spaced heart rates from config.dayCount to config.visibleStartOffset. For
     * each one it stores the method weight and the load value, tracking their maxima and the load
     * minimum for scaling. Example: dayCount 60 and visibleStartOffset 200 give a step of 140/199
     * ≈ 0.70, so samples run 60, 61, 61, 62 … 200. Because the step is below one, neighbouring
     * samples can share a heart rate.
     */
    public final void computeCurves() {
        // Without a config the arrays keep whatever a previous call stored.
        if (this.config == null) {
            return;
        }
        // Sample both curves at 200 heart rates between the start and the maximum
        this.heartRates = new float[200];
        this.lactateValues = new float[200];
        this.loadValues = new float[200];
        float range = (float) (this.config.visibleStartOffset - this.config.dayCount);
        float step = range / 199.0f;
        // The extents are reset on each run so an older config's range is not kept. minLoad starts
        // at Float.MAX_VALUE so the first sample always replaces it.
        this.maxLactate = 0.0f;
        this.maxLoad = 0.0f;
        this.minLoad = Float.MAX_VALUE;
        for (int i = 0; i < 200; i++) {
            // Math.round keeps each sample integral, and the last sample (i = 199) lands on
            // visibleStartOffset.
            int hr = this.config.dayCount + Math.round(i * step);
            this.heartRates[i] = hr;
            // Any method not handled by the switch leaves this weight at 0.
            double lactate = 0.0;
            switch (this.config.method) {
                case LT_TRIMP:
                    if (this.config.renderer != null) {
                        // The lactate TRIMP weight comes from the renderer at this heart rate and
                        // touchedIndex, multiplied by 0.25 and divided by 60. Without a renderer
                        // it stays 0.
                        lactate = this.config.renderer.loadWeight(hr, this.config.touchedIndex) * 0.25 / 60.0d;
                        break;
                    } else {
                        break;
                    }
                case BANISTER:
                    // The cast to double makes the position a fraction from 0 to 1 across the
                    // sampled range rather than an integer division. Example: scale 1, offset 2
                    // and fraction 0.5 give 1 × 0.5 × e^1 ≈ 1.36.
                    double seconds = (double) (hr - this.config.dayCount) / (this.config.visibleStartOffset - this.config.dayCount);
                    lactate = this.config.scale * seconds * Math.exp(this.config.offset * seconds);
                    break;
                case ITRIMP:
                    // Uses the same fraction-based form as Banister, with amplitude and decay rate
                    // taken from dataSeries; it is zero when dataSeries is null.
                    if (this.config.dataSeries != null) {
                        double seconds2 = (double) (hr - this.config.dayCount) / (this.config.visibleStartOffset - this.config.dayCount);
                        lactate = this.config.dataSeries.amplitude * Math.exp(this.config.dataSeries.decayRate * seconds2) * seconds2;
                        break;
                    } else {
                        break;
                    }
                case PAI:
                    // When touchedIndex is positive, heart rates below it contribute 0. Otherwise
                    // the weight is LactateWeighting.excessWeight of the same fraction, scaled by
                    // paiScale and LACTATE_NORMALIZER.
                    if (this.config.touchedIndex > 0 && hr < this.config.touchedIndex) {
                        lactate = 0.0;
                        break;
                    } else {
                        double seconds3 = (double) (hr - this.config.dayCount) / (this.config.visibleStartOffset - this.config.dayCount);
                        double factor = this.config.paiScale * LactateWeighting.LACTATE_NORMALIZER;
                        lactate = LactateWeighting.excessWeight(seconds3) * factor / 60.0d * 60.0d;
                        break;
                    }
            }
            this.lactateValues[i] = (float) lactate;
            if (lactate > this.maxLactate) {
                this.maxLactate = (float) lactate;
            }
            double load = 0.0;
            // The load source is picked in this order: the renderer's lactateAt if present; else a
            // three-segment curve when values has exactly four entries; else a ramp whose three
            // coefficients come from interpolateTrimpCurve(zoneHeight). That ramp is why
            // setFitness recomputes.
            if (this.config.renderer != null) {
                load = this.config.renderer.lactateAt(hr);
            } else if (this.config.values != null) {
                if (this.config.values.length == 4) {
                    load = AppUtil.computeThreeSegmentCurve(hr, this.config.dayCount, this.config.zoneCount, this.config.visibleEndOffset, this.config.visibleStartOffset, this.config.values[0], this.config.values[1], this.config.values[2], this.config.values[3]);
                } else {
                    double[] curve = AppUtil.interpolateTrimpCurve(this.config.zoneHeight);
                    load = AppUtil.computeRampCurve(hr, this.config.dayCount, this.config.visibleEndOffset, this.config.visibleStartOffset, curve[0], curve[1], curve[2]);
                }
            } else {
                double[] curve2 = AppUtil.interpolateTrimpCurve(this.config.zoneHeight);
                load = AppUtil.computeRampCurve(hr, this.config.dayCount, this.config.visibleEndOffset, this.config.visibleStartOffset, curve2[0], curve2[1], curve2[2]);
            }
            this.loadValues[i] = (float) load;
            if (load > this.maxLoad) {
                this.maxLoad = (float) load;
            }
            if (load < this.minLoad) {
                this.minLoad = (float) load;
            }
        }
        // The 10% headroom keeps each peak below the plot's top edge. minLoad is only lowered when
        // positive, because scaling a negative minimum by 0.9 would raise it above the data.
        this.maxLactate *= 1.1f;
        this.maxLoad *= 1.1f;
        if (this.minLoad > 0.0f) {
            this.minLoad *= 0.9f;
        }
    }

    /**
     * Maps a heart rate linearly to an x pixel. The range starts at touchedIndex when that is
     * positive, otherwise at dayCount, and ends at visibleStartOffset. Values outside the range
     * are clamped to the plot edges, so with a positive touchedIndex the lower samples collapse
     * onto the left edge. Example: plotRect 120..960, start 60, end 200 and hr 130 give ratio 0.5
     * and x = 540.
     */
    public final float hrToX(float hr) {
        float startHr = this.config.touchedIndex > 0 ? this.config.touchedIndex : this.config.dayCount;
        float endHr = this.config.visibleStartOffset;
        float ratio = (hr - startHr) / (endHr - startHr);
        ratio = Math.max(0.0f, Math.min(1.0f, ratio));
        return plotRect.left + (plotRect.right - plotRect.left) * ratio;
    }

    /**
     * Draws back to front: title, zone bands and labels, grid and axes, both curves, the
     * visibleEndOffset marker, the optional selectedIndex marker, tick labels, and finally the
     * rotated axis titles. The Paint fields are shared across steps and frames, so each step sets
     * the size, colour, alignment and shadow it needs.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        String title;
        float startX;
        super.onDraw(canvas);
        // Before layout or setConfig there is nothing to scale against, so only a centred message
        // is drawn.
        if (this.config == null || this.plotRect == null) {
            this.textPaint.setTextSize(40.0f);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available", getWidth() / 2.0f, getHeight() / 2.0f, this.textPaint);
            return;
        }
        switch (this.config.method) {
            case BANISTER:
                title = "Banister TRIMP & Lactate Curves";
                break;
            case ITRIMP:
                title = "iTRIMP & Lactate Curves";
                break;
            case PAI:
                title = "PAI-like per minute (Banister form, b = 6.14)";
                break;
            case LT_TRIMP:
                title = "Lactate TRIMP Load & Lactate Curves";
                break;
            default:
                title = "Training Load Curve";
                break;
        }
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, getWidth() / 2.0f, this.titlePaint.getTextSize(), this.titlePaint);
        // Zone boundaries come from DateUtils2.zoneBounds on visibleEndOffset. A positive
        // firstIndex overrides the green boundary and a positive lastIndex overrides the yellow
        // one. hrToX clamps both, so a boundary outside the range produces a zero-width band.
        int[] zoneLimits = DateUtils2.zoneBounds(0, 0, this.config.visibleEndOffset, this.config.dirty);
        float greenStartHR = this.config.firstIndex > 0 ? this.config.firstIndex : zoneLimits[0];
        float yellowStartHR = this.config.lastIndex > 0 ? (float) this.config.lastIndex : zoneLimits[1];
        float greenEndX2 = hrToX(greenStartHR);
        float yellowEndX2 = hrToX(yellowStartHR);
        float greenStartX = this.plotRect.left;
        int greenColor2 = androidx.core.content.ContextCompat.getColor(getContext(), R.color.green);
        int yellowColor2 = androidx.core.content.ContextCompat.getColor(getContext(), R.color.average_yellow);
        int redColor2 = androidx.core.content.ContextCompat.getColor(getContext(), R.color.high_red);
        // Zone backgrounds use the zone colour at 20% opacity
        this.zonePaint.setColor(greenColor2 & 16777215 | 0x33000000);
        canvas.drawRect(this.plotRect.left, this.plotRect.top, greenEndX2, this.plotRect.bottom, this.zonePaint);
        this.zonePaint.setColor(yellowColor2 & 16777215 | 0x33000000);
        canvas.drawRect(greenEndX2, this.plotRect.top, yellowEndX2, this.plotRect.bottom, this.zonePaint);
        this.zonePaint.setColor(redColor2 & 16777215 | 0x33000000);
        canvas.drawRect(yellowEndX2, this.plotRect.top, this.plotRect.right, this.plotRect.bottom, this.zonePaint);
        this.textPaint.setTextSize(25.0f);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // The shadow is cleared so the coloured zone labels draw flat; it is restored before the
        // axis labels are drawn.
        this.textPaint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        float labelY2 = this.plotRect.top + 30.0f;
        this.textPaint.setColor(greenColor2);
        canvas.drawText("LOW", (greenStartX + greenEndX2) / 2.0f, labelY2, this.textPaint);
        this.textPaint.setColor(yellowColor2);
        canvas.drawText("MODERATE", (greenEndX2 + yellowEndX2) / 2.0f, labelY2, this.textPaint);
        this.textPaint.setColor(redColor2);
        canvas.drawText("HIGH", (yellowEndX2 + this.plotRect.right) / 2.0f, labelY2, this.textPaint);
        // Six grid lines at fifths of the plot height line up with the five-step tick labels drawn
        // on both axes below.
        for (int i3 = 0; i3 <= 5; i3++) {
            float y4 = this.plotRect.top + ((this.plotRect.bottom - this.plotRect.top) * i3 / 5.0f);
            canvas.drawLine(this.plotRect.left, y4, this.plotRect.right, y4, this.gridPaint);
        }
        canvas.drawLine(this.plotRect.left, this.plotRect.top, this.plotRect.left, this.plotRect.bottom, this.axisPaint);
        canvas.drawLine(this.plotRect.right, this.plotRect.top, this.plotRect.right, this.plotRect.bottom, this.axisPaint);
        canvas.drawLine(this.plotRect.left, this.plotRect.bottom, this.plotRect.right, this.plotRect.bottom, this.axisPaint);
        // The curves are drawn only once computeCurves has filled all three arrays.
        if (this.heartRates != null && this.lactateValues != null && this.loadValues != null) {
            Path lactatePath = new Path();
            Path loadPath = new Path();
            int lactateStart = 1;
            int loadStart = 1;
            for (int i4 = 0; i4 < this.heartRates.length; i4++) {
                float x = hrToX((int) this.heartRates[i4]);
                // The first curve is scaled from 0 to maxLactate and the second from minLoad to
                // maxLoad, with y measured upward from plotRect.bottom. Example: top 40, bottom
                // 1000, value 5 and maxLactate 10 give y = 1000 − 960 × 0.5 = 520.
                float path3 = this.maxLactate > 0.0f ? this.lactateValues[i4] / this.maxLactate : 0.0f;
                float lactateY2 = this.plotRect.bottom - ((this.plotRect.bottom - this.plotRect.top) * path3);
                float loadRange = this.maxLoad - this.minLoad;
                float loadY2 = (this.plotRect.bottom - ((this.loadValues[i4] - this.minLoad) / loadRange * (this.plotRect.bottom - this.plotRect.top)));
                // The first point of each path starts it with moveTo; every later point extends it
                // with lineTo.
                if (lactateStart != 0) {
                    lactatePath.moveTo(x, lactateY2);
                    lactateStart = 0;
                } else {
                    lactatePath.lineTo(x, lactateY2);
                }
                if (loadStart != 0) {
                    loadPath.moveTo(x, loadY2);
                    loadStart = 0;
                } else {
                    loadPath.lineTo(x, loadY2);
                }
            }
            // lactatePath is stroked solid with loadPaint. loadPath is stroked dashed with
            // lactatePaint, and only when config.animate is set.
            canvas.drawPath(lactatePath, this.loadPaint);
            if (this.config.animate) {
                canvas.drawPath(loadPath, this.lactatePaint);
            }
        }
        int textColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_primary);
        // The visibleEndOffset heart rate gets a solid magenta marker. The path effect is cleared
        // here because markerPaint still carries the dash from construction or from the previous
        // frame.
        float visibleX = hrToX(this.config.visibleEndOffset);
        this.markerPaint.setColor(Color.MAGENTA);
        this.markerPaint.setStrokeWidth(5.0f);
        this.markerPaint.setPathEffect(null);
        canvas.drawLine(visibleX, this.plotRect.top, visibleX, this.plotRect.bottom, this.markerPaint);
        this.textPaint.setColor(textColor);
        this.textPaint.setTextSize(45.0f);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setShadowLayer(8.0f, 3.0f, 3.0f, Color.BLACK);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(this.config.visibleEndOffset + " bpm", visibleX + 15.0f, this.plotRect.top + 55.0f, this.textPaint);
        // A selectedIndex of zero or below draws no second marker; otherwise an orange line and
        // its bpm label go near the bottom. Both branches then return textPaint to size 30,
        // regular weight and the small shadow, and give markerPaint its dash again, which is the
        // state the later steps expect.
        if (this.config.selectedIndex <= 0) {
            this.textPaint.setFakeBoldText(false);
            this.textPaint.setTextSize(30.0f);
            this.textPaint.setShadowLayer(3.0f, 1.0f, 1.0f, Color.BLACK);
            this.textPaint.setColor(textColor);
            this.markerPaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));
        } else {
            float selectedX = hrToX(this.config.selectedIndex);
            this.markerPaint.setColor(Color.rgb(255, 165, 0));
            this.markerPaint.setStrokeWidth(3.0f);
            canvas.drawLine(selectedX, this.plotRect.top, selectedX, this.plotRect.bottom, this.markerPaint);
            this.textPaint.setColor(textColor);
            this.textPaint.setTextSize(45.0f);
            this.textPaint.setFakeBoldText(true);
            this.textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(this.config.selectedIndex + " bpm", 15.0f + selectedX, this.plotRect.bottom - 30.0f, this.textPaint);
            this.textPaint.setFakeBoldText(false);
            this.textPaint.setTextSize(30.0f);
            this.textPaint.setShadowLayer(3.0f, 1.0f, 1.0f, Color.BLACK);
            this.textPaint.setColor(textColor);
            this.markerPaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));
        }
        this.textPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_primary));
        this.textPaint.setTextSize(30.0f);
        this.textPaint.setShadowLayer(3.0f, 1.0f, 1.0f, Color.BLACK);
        this.textPaint.setTextAlign(Paint.Align.RIGHT);
        // Left tick labels run from maxLactate at the top to 0 at the bottom in five steps; with
        // maxLactate 10 they read 10.0, 8.0, 6.0, 4.0, 2.0, 0.0.
        for (int i5 = 0; i5 <= 5; i5++) {
            float y5 = this.plotRect.top + ((this.plotRect.bottom - this.plotRect.top) * i5 / 5.0f);
            float value = (this.maxLactate * (5 - i5)) / 5.0f;
            String leftLabel = this.config.method == TrimpMethod.PAI ? this.decimalFormat.format(value) : this.decimalFormat.format(value);
            canvas.drawText(leftLabel, this.plotRect.left - 10.0f, y5 + 10.0f, this.textPaint);
        }
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        // Right-axis labels appear only when config.animate is set, matching the dashed curve.
        // They span minLoad at the bottom to maxLoad at the top.
        for (int i6 = 0; this.config.animate && i6 <= 5; i6++) {
            float y6 = this.plotRect.top + ((this.plotRect.bottom - this.plotRect.top) * i6 / 5.0f);
            float value2 = this.minLoad + ((this.maxLoad - this.minLoad) * (5 - i6)) / 5.0f;
            String rightLabel = this.decimalFormat.format(value2) + " mM";
            canvas.drawText(rightLabel, this.plotRect.right + 10.0f, y6 + 10.0f, this.textPaint);
        }
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // The x ticks start where hrToX starts, so the first label sits on the left edge.
        if (this.config.touchedIndex > 0) {
            startX = this.config.touchedIndex;
        } else {
            startX = this.config.dayCount;
        }
        // Five heart-rate ticks sit at quarters of the range and are truncated to int; start 60
        // and visibleStartOffset 200 give 60, 95, 130, 165, 200.
        for (int i7 = 0; i7 < 5; i7++) {
            int value3 = (int) ((this.config.visibleStartOffset - startX) * i7 / 4 + startX);
            float x2 = hrToX(value3);
            canvas.drawText(String.valueOf(value3), x2, this.plotRect.bottom + 35.0f, this.textPaint);
        }
        this.textPaint.setTextSize(35.0f);
        this.textPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.primaryColor));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // save and restore bracket the rotation so later text is not drawn rotated. The pivot is
        // the point where the title is drawn, so the title turns in place.
        canvas.save();
        canvas.rotate(-90.0f, this.plotRect.left - 60.0f, (this.plotRect.top + this.plotRect.bottom) / 2.0f);
        String loadAxisTitle = getLoadAxisTitle();
        float centerY = (this.plotRect.top + this.plotRect.bottom) / 2.0f;
        canvas.drawText(loadAxisTitle, this.plotRect.left - 60.0f, centerY, this.textPaint);
        canvas.restore();
        // The right-axis title appears only together with the right-axis curve and labels.
        if (this.config.animate) {
            this.textPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.high_red));
            canvas.save();
            canvas.rotate(90.0f, this.plotRect.right + 60.0f, (this.plotRect.top + this.plotRect.bottom) / 2.0f);
            canvas.drawText("Lactate (mmol/L)", this.plotRect.right + 60.0f, (this.plotRect.top + this.plotRect.bottom) / 2.0f, this.textPaint);
            canvas.restore();
        }
        this.textPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_primary));
        canvas.drawText("Heart Rate (bpm)", getWidth() / 2.0f, this.plotRect.bottom + 70.0f, this.textPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The plot area is rebuilt on every size change. computeCurves does not depend on it, so
        // the sampled arrays stay valid across resizes.
        this.plotRect = new RectF(this.leftMargin, this.topMargin, (w - this.rightMargin), (h - this.bottomMargin));
    }

    /**
     * Replacing the state recomputes both curves before requesting a redraw, so the next onDraw
     * scales against this config's extents.
     */
    public void setConfig(ZoneChartState configIn) {
        this.config = configIn;
        computeCurves();
        invalidate();
    }

    /**
     * Stores the value as config.zoneHeight, which here only feeds the interpolateTrimpCurve ramp,
     * and then recomputes the curves. It is ignored before setConfig.
     */
    public void setFitness(float lactateThreshold) {
        if (this.config != null) {
            this.config.zoneHeight = lactateThreshold;
            computeCurves();
            invalidate();
        }
    }

    /**
     * Only the selected marker changes, so a redraw is enough without recomputing the curves. It
     * is ignored before setConfig.
     */
    public void setTestHr(int hr) {
        if (this.config != null) {
            this.config.selectedIndex = hr;
            invalidate();
        }
    }
}
