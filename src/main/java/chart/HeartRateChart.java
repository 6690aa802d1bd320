/*
 * Builds a custom Android view that plots, against heart rate, a training-load curve and a lactate
 * curve over shaded intensity zones. setConfig or setFitness run computeCurves, which fills three
 * parallel 200-point arrays from the ChartStyle fields and records padded maximum and minimum
 * values. onSizeChanged derives chartRect from fixed margins, and onDraw then maps each point
 * through hrToX and those ranges to draw paths, markers, axis labels and titles. The config object
 * is shared by reference, so setTestHr and setFitness change the caller's ChartStyle in place.
 * onDraw needs both config and chartRect, and shows a placeholder message until they exist.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import resources.ColorResolver;
import util.PathUtils;
import app.math.HealthUtils;
import settings.SettingsHost;
import training.TrainingType;

import java.text.DecimalFormat;

/**
 * Custom Chart View for displaying Heart Rate, Training Load, and Lactate Curves
 */
public final class HeartRateChart extends View {
    
    // Chart configuration
    public ChartStyle config;
    
    // Paint objects
    public Paint gridPaint;
    public Paint labelPaint;
    public Paint titlePaint;
    public Paint markerPaint;
    public Paint borderPaint;
    public final Paint loadPaint;
    public final Paint lactatePaint;
    public final Paint zonePaint;
    
    // Chart dimensions
    public RectF chartRect;
    /**
     * Pixel insets between the view edges and chartRect; the side margins leave room for the axis
     * values and the rotated axis titles drawn outside the plot.
     */
    public final float marginLeft = 120f;
    public final float marginRight = 120f;
    public final float marginTop = 40f;
    public final float marginBottom = 80f;
    
    // Data points
    public float[] heartRates;
    /**
     * Parallel arrays of equal length filled by computeCurves, so index i holds one heart rate
     * with its load and lactate values; they stay null until a config is set.
     */
    public float[] loads;
    public float[] lactates;
    
    // Max and min values for scaling
    public float maxLoad;
    /**
     * Set by computeCurves with padding already applied; onDraw uses them both to scale the curves
     * and to label the two vertical axes.
     */
    public float maxLactate;
    public float minLactate;
    
    // Decimal format
    public final DecimalFormat wholeFormat = new DecimalFormat("#0");
    /**
     * wholeFormat is used only for load labels when config.barWidth is 4; decimalFormat is used
     * for other load labels and for every lactate label.
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#0.0");

    /**
     * initPaints runs right after super so getContext() is valid for colour lookup; the final
     * paints are then assigned here because a final field can only be set in the constructor.
     */
    public HeartRateChart(SettingsHost context) {
        super(context);        
        initPaints();
        
        loadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        loadPaint.setStyle(Paint.Style.STROKE);
        loadPaint.setStrokeWidth(4f);
        loadPaint.setColor(ColorResolver.resolve(context, R.color.hr_chart_title_color));
        
        lactatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lactatePaint.setStyle(Paint.Style.STROKE);
        lactatePaint.setStrokeWidth(3f);
        lactatePaint.setColor(ColorResolver.resolve(context, R.color.hr_chart_line_lactate));
        lactatePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        
        zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zonePaint.setStyle(Paint.Style.FILL);

        new Paint(Paint.ANTI_ALIAS_FLAG).setStyle(Paint.Style.FILL);
    }

    /**
     * Creates the mutable paints; onDraw later changes labelPaint and markerPaint size, colour,
     * alignment, shadow and dash effect from step to step, so each drawing step sets what it needs
     * rather than relying on these defaults.
     */
    private void initPaints() {
        // Grid paint
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(ColorResolver.resolve(getContext(), R.color.hr_chart_grid_color));
        
        // Label paint
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(ColorResolver.resolve(getContext(), R.color.hr_chart_label_color));
        labelPaint.setTextSize(30f);
        labelPaint.setShadowLayer(3, 1, 1, Color.BLACK);
        
        // Title paint
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(ColorResolver.resolve(getContext(), R.color.hr_chart_title_color));
        titlePaint.setTextSize(35f);
        titlePaint.setFakeBoldText(true);
        
        // Border paint
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        borderPaint.setColor(ColorResolver.resolve(getContext(), R.color.hr_chart_label_color));
        
        // Marker paint
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f);
        // This initial dash is replaced by a solid stroke in onDraw before either marker is drawn.
        markerPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
    }
        
    /**
     * Set the configuration and calculate curves
     */
    public void setConfig(ChartStyle config) {
        // Curves are computed before invalidate so the redraw already sees the new arrays; a null
        // config makes computeCurves return early, leaving the previous arrays in place.
        this.config = config;
        computeCurves();
        invalidate();
    }
    
    /**
     * Calculate heart rate, load, and lactate curves
     */
    public final void computeCurves() {
        // Without a config, the arrays and scale values keep their previous contents, or null and
        // zero if never computed.
        if (config == null) return;
        
        // 200 samples give a smooth path; the first sample lands on config.barHeight and the last
        // on config.lineWidth.
        int points = 200;
        heartRates = new float[points];
        loads = new float[points];
        lactates = new float[points];
        
        // The code treats config.barHeight as the lowest heart rate (LT1) and config.lineWidth as
        // the highest. Example: 120 to 180 gives a range of 60 and a step of 60 / 199 ≈ 0.3015
        // bpm.
        float hrRange = config.lineWidth - config.barHeight;
        float hrStep = hrRange / (points - 1);
        
        maxLoad = 0;
        maxLactate = 0;
        minLactate = Float.MAX_VALUE;
        
        for (int i = 0; i < points; i++) {
            // Rounding makes each sample an integer bpm, so neighbouring samples can repeat a
            // heart rate; in the example, i = 199 gives round(60) + 120 = 180.
            int hr = Math.round(i * hrStep) + config.barHeight;
            heartRates[i] = hr;
            
            // Calculate load based on training type
            double load = 0;
            int lt1Hr = config.barHeight;
            int lt2Hr = config.lineHeight;
            int maxHr = config.lineWidth;
            // Fraction of the way from LT1 to the top heart rate: 0 at barHeight and 1 at
            // lineWidth, negative below LT1.
            double intensity = (hr - lt1Hr) / (double) (maxHr - lt1Hr);
            // config.showLabels selects the high-load exponents in type 0.
            boolean isHighLoad = config.showLabels;
            
            // A type index outside the listed cases leaves load at 0 for every sample.
            switch (TrainingType.getTypeIndex(config.barWidth)) {
                case 0: { 
                    double zone = 0.5;
                    double e1 = isHighLoad ? 0.86 : 0.64;
                    double e2 = isHighLoad ? 1.67 : 1.92;
                    // Up to LT2 (config.lineHeight) the load rises linearly from 0 at LT1 to zone
                    // (0.5) at LT2; if LT2 is not above LT1 this part stays 0, which also avoids
                    // dividing by zero.
                    if (hr <= lt2Hr) {
                        if (lt2Hr - lt1Hr > 0) {
                            load = zone * (hr - lt1Hr) / (lt2Hr - lt1Hr);
                        }
                    } else {
                        // Above LT2, x runs from 0 at LT2 to 1 at the top heart rate, so the curve
                        // joins the linear part at 0.5. At x = 1 the high-load case gives 0.5 +
                        // 0.86·e^1.67 ≈ 5.07, and the other case gives 0.5 + 0.64·e^1.92 ≈ 4.86.
                        double x = (hr - lt2Hr) / (double) (maxHr - lt2Hr);
                        load = (zone + x * e1 * Math.exp(e2 * x));
                    }
                    break;
                }
                    
                // Load is config.minValue × intensity × e^(config.maxValue × intensity), so it is
                // 0 at LT1 and grows exponentially toward the top heart rate.
                case 1: { // Banister
                    double stretch = config.minValue;
                    double pressure = config.maxValue;
                    double factor = Math.exp(pressure * intensity);
                    load = stretch * intensity * factor;
                    break;
                }
                    
                // Same exponential form as the previous case, with config.scale as the exponent
                // and no multiplier.
                case 2: { // iTRIMP
                    double factor = Math.exp(config.scale * intensity);
                    load = intensity * factor;
                    break;
                }
                    
                case 3: { // PAI
                    throw new NullPointerException();
                }
            }
            
            // maxLoad starts at 0, so it only grows from positive loads.
            loads[i] = (float) load;
            if (load > maxLoad) maxLoad = (float) load;
            
            // Calculate lactate value
            double lactateValue = HealthUtils.interpolateLoadFactor(
                hr, config.barHeight, config.lineHeight, 
                config.lineWidth, config.alpha);
            // The lactate value comes from HealthUtils using LT1, LT2, the top heart rate and
            // config.alpha, the value that setFitness changes.
            lactates[i] = (float) lactateValue;
            
            // minLactate starts at Float.MAX_VALUE, so the first sample always sets it.
            if (lactateValue > maxLactate) maxLactate = (float) lactateValue;
            if (lactateValue < minLactate) minLactate = (float) lactateValue;
        }
        
        // Add some padding to max and min values
        maxLoad *= 1.1f;
        // Both maxima get 10% headroom so the curves' peaks sit below the top grid line.
        maxLactate *= 1.1f;
        // The minimum is lowered by 10% only when it is positive; a zero or negative minimum stays
        // unchanged.
        if (minLactate > 0) minLactate *= 0.9f;
    }
    
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1080×800 view gives chartRect (120, 40, 960, 720). chartRect is null until
        // the first layout, which onDraw checks.
        chartRect = new RectF(marginLeft, marginTop, w - marginRight, h - marginBottom);
    }
    
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The placeholder changes labelPaint's size and alignment, and those settings persist
        // until later steps reset them.
        if (config == null || chartRect == null) {
            labelPaint.setTextSize(40f);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available", getWidth() / 2f, getHeight() / 2f, labelPaint);
            return;
        }

        // Draw title
        String title = "";
        // The title depends on the same type index that chose the load formula in computeCurves.
        switch (TrainingType.getTypeIndex(config.barWidth)) {
            case 0: title = "LT-TRIMP Load & Lactate Curves"; break;
            case 1: title = "Banister TRIMP & Lactate Curves"; break;
            case 2: title = "iTRIMP & Lactate Curves"; break;
            case 3: title = "PAI Score Curve (based on " + getBaseMethodName() + ")"; break;
            default: title = "Training Load Curve"; break;
        }
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // Using the text size as the baseline y places the title's baseline 35 px from the top of
        // the view.
        canvas.drawText(title, getWidth() / 2f, titlePaint.getTextSize(), titlePaint);

        // Draw training zones
        float lt1Line = hrToX(0.85f * config.lineHeight);
        // Zone boundaries are placed at 85% and 105% of config.lineHeight and mapped through hrToX
        // like the curves.
        float lt2Line = hrToX(config.lineHeight * 1.05f);

        // Each zone colour keeps its RGB bits and has its alpha byte replaced by 0x33, so the fill
        // is translucent and the grid and curves drawn later stay visible on top of it.
        int colorLow = ColorResolver.resolve(getContext(), R.color.hr_chart_zone_low);
        int colorModerate = ColorResolver.resolve(getContext(), R.color.hr_chart_zone_moderate);
        int colorHigh = ColorResolver.resolve(getContext(), R.color.hr_chart_line_lactate);

        // Draw zones with alpha
        zonePaint.setColor((colorLow & 0x00FFFFFF) | 0x33000000);
        canvas.drawRect(chartRect.left, chartRect.top, lt1Line, chartRect.bottom, zonePaint);
        zonePaint.setColor((colorModerate & 0x00FFFFFF) | 0x33000000);
        canvas.drawRect(lt1Line, chartRect.top, lt2Line, chartRect.bottom, zonePaint);
        zonePaint.setColor((colorHigh & 0x00FFFFFF) | 0x33000000);
        canvas.drawRect(lt2Line, chartRect.top, chartRect.right, chartRect.bottom, zonePaint);

        // Zone labels
        labelPaint.setTextSize(25f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Zone labels are drawn without the shadow set in initPaints, and a later step turns the
        // shadow back on.
        labelPaint.setShadowLayer(0, 0, 0, 0);
        float zoneLabelY = chartRect.top + 30f;

        labelPaint.setColor(colorLow);
        canvas.drawText("LOW", (chartRect.left + lt1Line) / 2f, zoneLabelY, labelPaint);
        labelPaint.setColor(colorModerate);
        canvas.drawText("MODERATE", (lt1Line + lt2Line) / 2f, zoneLabelY, labelPaint);
        labelPaint.setColor(colorHigh);
        canvas.drawText("HIGH", (lt2Line + chartRect.right) / 2f, zoneLabelY, labelPaint);

        // Draw grid lines
        int horizontalLines = 5;
        // The loop includes i = horizontalLines, so six lines are drawn, including the top and
        // bottom edges. For a plot 680 px tall they fall 136 px apart, matching the axis values
        // drawn later.
        for (int i = 0; i <= horizontalLines; i++) {
            float y = chartRect.top + (chartRect.bottom - chartRect.top) * i / horizontalLines;
            canvas.drawLine(chartRect.left, y, chartRect.right, y, gridPaint);
        }

        // Draw chart borders
        canvas.drawLine(chartRect.left, chartRect.top, chartRect.left, chartRect.bottom, borderPaint);
        canvas.drawLine(chartRect.right, chartRect.top, chartRect.right, chartRect.bottom, borderPaint);
        canvas.drawLine(chartRect.left, chartRect.bottom, chartRect.right, chartRect.bottom, borderPaint);

        // The arrays are null until computeCurves has run with a config.
        if (heartRates != null && loads != null && lactates != null) {
            Path loadPath = new Path();
            Path lactatePath = new Path();
            boolean firstPoint = true;
            boolean firstLactatePoint = true;

            for (int i = 0; i < heartRates.length; i++) {
                float x = hrToX(heartRates[i]);
                // Load is scaled against the padded maxLoad, so a load equal to the raw maximum
                // reaches about 91% of the plot height.
                float loadY = chartRect.bottom - (loads[i] / maxLoad) * chartRect.height();
                // Lactate is normalised into the padded min to max range, so minLactate maps to
                // the bottom edge and maxLactate to the top edge.
                float lactateY = chartRect.bottom - ((lactates[i] - minLactate) / (maxLactate - minLactate)) * chartRect.height();

                // The first sample starts each path with moveTo, and every later sample extends it
                // with lineTo.
                if (firstPoint) {
                    loadPath.moveTo(x, loadY);
                    firstPoint = false;
                } else {
                    loadPath.lineTo(x, loadY);
                }

                if (firstLactatePoint) {
                    lactatePath.moveTo(x, lactateY);
                    firstLactatePoint = false;
                } else {
                    lactatePath.lineTo(x, lactateY);
                }
            }

            canvas.drawPath(loadPath, loadPaint);
            canvas.drawPath(lactatePath, lactatePaint);
        }

        // Draw LT1 marker
        int labelValueColor = ColorResolver.resolve(getContext(), R.color.hr_chart_label_color);
        
        // The solid magenta marker sits at config.lineHeight, the LT2 value used in computeCurves,
        // and its bpm value is drawn near the top of the plot.
        float lt1X = hrToX(config.lineHeight);
        markerPaint.setColor(Color.MAGENTA);
        markerPaint.setStrokeWidth(5f);
        // Removing the dash makes this marker solid; the test heart rate marker drawn next shares
        // markerPaint and is solid too.
        markerPaint.setPathEffect(null);
        canvas.drawLine(lt1X, chartRect.top, lt1X, chartRect.bottom, markerPaint);
        labelPaint.setColor(labelValueColor);
        labelPaint.setTextSize(45f);
        labelPaint.setFakeBoldText(true);
        labelPaint.setShadowLayer(8, 3, 3, Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(config.lineHeight + " bpm", lt1X + 15, chartRect.top + 55, labelPaint);

        // Draw test HR marker
        float testHrX = hrToX(config.gridCount);
        // config.gridCount holds the test heart rate set by setTestHr; its label goes near the
        // bottom so it does not overlap the other marker's label.
        markerPaint.setColor(Color.rgb(255, 165, 0));  // Orange for test HR
        markerPaint.setStrokeWidth(3f);
        canvas.drawLine(testHrX, chartRect.top, testHrX, chartRect.bottom, markerPaint);
        labelPaint.setColor(labelValueColor);
        labelPaint.setTextSize(45f);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(config.gridCount + " bpm", testHrX + 15, chartRect.bottom - 30, labelPaint);
        labelPaint.setFakeBoldText(false);

        // Draw axis labels and values
        labelPaint.setTextSize(30f);
        labelPaint.setShadowLayer(3, 1, 1, Color.BLACK);
        labelPaint.setColor(labelValueColor);

        // Restores the dash pattern that initPaints gave markerPaint.
        markerPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));     
        // LEFT side: Training Load
        labelPaint.setColor(ColorResolver.resolve(getContext(), R.color.hr_chart_label_color));
        labelPaint.setTextSize(30f);
        labelPaint.setShadowLayer(3, 1, 1, Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        for (int i = 0; i <= horizontalLines; i++) {
            float y = chartRect.top + (chartRect.bottom - chartRect.top) * i / horizontalLines;
            // Values run from maxLoad on the top line down to 0 on the bottom line, matching the
            // scaling of loadY. The +10 on y roughly centres the 30 px text on each grid line.
            float value = maxLoad * (horizontalLines - i) / horizontalLines;
            String valueStr = (config.barWidth==4)
                    ? wholeFormat.format(value) 
                    : decimalFormat.format(value);
            canvas.drawText(valueStr, chartRect.left - 10, y + 10, labelPaint);
        }

        // RIGHT side: Lactate
        labelPaint.setTextAlign(Paint.Align.LEFT);

        for (int i = 0; i <= horizontalLines; i++) {
            float y = chartRect.top + (chartRect.bottom - chartRect.top) * i / horizontalLines;
            // Values run from maxLactate on the top line to minLactate on the bottom line, the
            // same mapping used for lactateY.
            float value = minLactate + (maxLactate - minLactate) * (horizontalLines - i) / horizontalLines;
            canvas.drawText(decimalFormat.format(value) + " mM", 
                          chartRect.right + 10, y + 10, labelPaint);      
        }

        // X-axis labels (Heart Rate in bpm)
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The lower heart rate bound is config.defaultColor when it is positive, and
        // config.barHeight otherwise, the same rule hrToX uses, so labels line up with the plotted
        // points.
        float minHrTest = config.defaultColor>0 ?  config.defaultColor : config.barHeight;
        int hrValuesCount = 5;
        for (int i = 0; i < hrValuesCount; i++) {
            // Five evenly spaced labels from the lower bound to config.lineWidth; for 120 to 180
            // they are 120, 135, 150, 165 and 180, truncated to int.
            int hr = (int) (minHrTest + (config.lineWidth - minHrTest) * i / (hrValuesCount - 1));
            float x = hrToX(hr);
            canvas.drawText(String.valueOf(hr), x, chartRect.bottom + 35, labelPaint);
        }
        
        // Y-axis title (Training Load) - Draw on left edge
        labelPaint.setTextSize(35f);
        labelPaint.setColor(ColorResolver.resolve(
            getContext(), R.color.hr_chart_title_color));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        // The canvas is rotated about the text anchor so the title reads bottom to top along the
        // left axis; restore undoes the rotation before anything else is drawn.
        canvas.rotate(-90, chartRect.left - 60, (chartRect.top + chartRect.bottom) / 2);
        canvas.drawText(getLoadAxisTitle(), chartRect.left - 60, (chartRect.top + chartRect.bottom) / 2, labelPaint);
        canvas.restore();
        
        // Y-axis title (Lactate) - Draw on right edge       
        labelPaint.setColor(ColorResolver.resolve(
            getContext(), R.color.hr_chart_line_lactate));
        canvas.save();
        // A +90° rotation makes the lactate title read top to bottom beside the right axis.
        canvas.rotate(90, chartRect.right + 60, (chartRect.top + chartRect.bottom) / 2);
        canvas.drawText("Lactate (mmol/L)", chartRect.right + 60, (chartRect.top + chartRect.bottom) / 2, labelPaint);
        canvas.restore();
        
        // X-axis title (Heart Rate)
        labelPaint.setColor(ColorResolver.resolve( 
            getContext(), R.color.hr_chart_label_color));
        canvas.drawText("Heart Rate (bpm)", getWidth() / 2f, 
            chartRect.bottom + 70, labelPaint);
    }
    
    /**
     * Name of the base method shown in the PAI title; always empty
     */
    private String getBaseMethodName() {
        // The PAI title therefore ends with an empty "(based on )" suffix.
        return "";
    }

    /**
     * Get appropriate axis title based on training load method type
     */
    private String getLoadAxisTitle() {
        // Return descriptive title based on training method
        switch (TrainingType.getTypeIndex(config.barWidth)) {
            case 0: return "LT-TRIMP Load";
            case 1: return "Banister TRIMP";
            case 2: return "iTRIMP";
            case 3: return "PAI Score";
            default: return "Training Load";
        }
    }
    
    /**
     * Convert heart rate to X coordinate
     */
    public final float hrToX(float hr) {        
        // Uses the same lower-bound rule as the x-axis labels in onDraw; needs config and
        // chartRect to be non-null.
        int ltTest = config.defaultColor>0 ?  config.defaultColor : config.barHeight;
        // The fraction is clamped to 0..1, so heart rates outside the range are drawn on the plot
        // edges. Example: range 120 to 180 and hr 150 gives 0.5.
        float hrFraction = Math.max(0, 
            Math.min(1, (hr - ltTest) / (config.lineWidth - ltTest)));
        
        // Left to right from low to high HR
        return PathUtils.lerp(chartRect.right, chartRect.left, hrFraction, 
          chartRect.left);
    }    
    
    // Public methods for interaction
    
    /**
     * Update test heart rate
     */
    public void setTestHr(int testHr) {
        if (config != null) {
            // Writes straight into the shared config and only redraws, because none of the
            // computed curves depend on gridCount; with no config the call does nothing.
            config.gridCount = testHr;
            invalidate();
        }
    }
    
    /**
     * Update fitness level
     */
    public void setFitness(float fitnessLevel) {
        if (config != null) {
            // config.alpha feeds the lactate interpolation, so the curves are recomputed before
            // the redraw; with no config the call does nothing.
            config.alpha = fitnessLevel;
            computeCurves();
            invalidate();
        }
    }
    
}
