/*
 * Builds an SVG string for a two-panel daily training chart and parses it into an SvgDocument. The
 * constructor fixes every layout measure and color once, from the screen width, the zoom factor
 * and the activity theme, and the drawing methods then read those fields as shared, read-only
 * state. generateChart is the entry point: it gives each date one bar slot and appends borders,
 * stacked zone bars, grid lines, ratio layers, resting heart rate and HRV layers, then date
 * labels, all to one StringBuilder, and keeps the markup in lastSvg. Each series helper maps
 * values to y on a linear scale clamped to its panel, and breaks its line wherever a day has no
 * usable value.
 */
package chart;

import android.content.res.TypedArray;
import android.graphics.Color;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.log.AppLogger;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import svg.SvgDocument;
import text.PathUtils;
import theme.ColorResolver;

/**
 * Generates SVG charts for TRIMP (Training Impulse) data visualization.
 * Creates bar charts showing training load with acute:chronic workload ratio (ACWR).
 */
public final class TrimpChartGenerator {

    /** Last generated SVG markup */
    public String lastSvg;

    /** Zoom factor for scaling chart elements (0.6 to 1.8) */
    public final float zoom;
    
    /** Chart dimensions */
    public final int width;
    /**
     * Canvas width written into the svg element; the right-hand labels and borders are placed
     * relative to it.
     */
    public final int chartWidth;
    /**
     * Canvas height, always 1.3 times the width, so the whole chart keeps one aspect ratio.
     */
    public final int svgHeight;
    
    public final int leftMargin;
    public final int rightMargin;
    /**
     * Height in px of the upper panel; the lower panel gets the same value.
     */
    public final int topChartHeight;
    public final int bottomChartHeight;
    public final int topMargin;
    /**
     * Baseline y of the upper panel (topMargin + topChartHeight); bars grow upward from here and
     * the lower panel begins one gap below.
     */
    public final int middleY;
    public final int lowerChartTop;
    public final int lowerChartBottom;
    /**
     * Equal to lowerChartBottom; the bottom x axis is drawn here and the date labels hang below
     * it.
     */
    public final int axisY;
    /**
     * Horizontal room between the margins; generateChart splits it evenly into one slot per date.
     */
    public final int plotWidth;
    
    /** Color scheme for the chart - loaded from theme-aware XML colors */
    public final String lowColor;
    /**
     * Zone colors as "rgb(r,g,b)" strings, ready to drop into SVG fill and stroke attributes.
     */
    public final String moderateColor;
    public final String highColor;
    public final String textColor;
    public final String gridColor;
    public final String axisColor;
    public final String scoreColor;
    public final String orangeColor; // Orange color for the score line
    public final String strokeColor; // Stroke color for circles
    
    /**
     * Creates a new TRIMP chart generator with the specified zoom factor.
     * @param context Android context for resource access
     * @param zoom Scaling factor for chart elements (0.6 to 1.8)
     */
    public TrimpChartGenerator(MainActivity context, float zoom) {
        /** Constrain zoom factor to reasonable bounds */
        this.zoom = Math.max(0.6f, Math.min(1.8f, zoom));
        
        /** Calculate chart dimensions based on screen width */
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Layout is based on the pixel width of the display, capped so large screens still produce
        // a chart at most 1350 px wide.
        this.width = Math.min(screenWidth, 1350); // Cap maximum width at 1350px
        
        /** SVG canvas dimensions */
        this.chartWidth = width;
        // For a 1000 px width the canvas is 1300 px tall; the cast truncates any fraction.
        this.svgHeight = (int) (width * 1.3); // Fixed aspect ratio for SVG height
        
        /** Define chart margins and dimensions - applying zoom */
        this.leftMargin = (int) (width * 0.075 * this.zoom); // Left margin for Y-axis labels
        // Margins grow with zoom so larger labels still fit: at width 1000 and zoom 1, left is 75,
        // right 50 and top 25; at zoom 1.8 the left margin becomes 135.
        this.rightMargin = (int) (width * 0.05 * this.zoom); // Right margin
        this.topMargin = (int) (width * 0.025 * this.zoom); // Top margin
        
        // Standard gap between chart elements
        int gapSize = (int)(20 * 2 * this.zoom);
        
        // Space reserved under the lower panel for the rotated date labels; it enters the
        // panel-height formula below, scaled by zoom.
        int bottomAxisOffset = (int) (width * 0.075);
        
        // Heights of the top and bottom charts
        this.topChartHeight = (svgHeight - topMargin - (int) ((svgHeight - chartWidth + bottomAxisOffset) * this.zoom) - gapSize) / 2;
        // Both panels share one height. Worked through for width 1000 and zoom 1: svgHeight 1300,
        // topMargin 25, reserved bottom (1300 - 1000 + 75) * 1 = 375, gap 40, so each panel is
        // (1300 - 25 - 375 - 40) / 2 = 430 px.
        this.bottomChartHeight = topChartHeight;
        
        // With the example numbers: middleY 455, lowerChartTop 495, lowerChartBottom and axisY
        // 925, leaving 375 px below the axis for date labels.
        this.middleY = topMargin + topChartHeight;
        this.lowerChartTop = middleY + gapSize;
        this.lowerChartBottom = lowerChartTop + bottomChartHeight;
        this.axisY = lowerChartBottom;
        
        // With the example margins, plotWidth is 1000 - 75 - 50 = 875.
        this.plotWidth = chartWidth - leftMargin - rightMargin;
        
        /** Load colors from theme-aware XML resources */
        int[] attrs = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, 
                       R.attr.chartGridColor, R.attr.chartAxisColor, R.attr.graphStrokeColor};
        // Reads the listed attributes from the activity theme; getColor index i refers to
        // attrs[i], and each call falls back to the given resource color when the theme does not
        // define that attribute.
        TypedArray a = context.obtainStyledAttributes(attrs);
        int primaryColor = a.getColor(0, ColorResolver.getColor(context, R.color.grey_900));
        int secondaryColor = a.getColor(1, ColorResolver.getColor(context, R.color.grey_700));
        a.getColor(2, ColorResolver.getColor(context, R.color.grey_300));
        int axisColor = a.getColor(3, ColorResolver.getColor(context, R.color.grey_300));
        int strokeColor = a.getColor(4, ColorResolver.getColor(context, android.R.color.white));
        int tertiaryColor = ColorResolver.getColor(context, 2131100443);
        // The TypedArray is returned to the system here, so every read from it has to happen
        // before this call.
        a.recycle();
        
        // Fixed color values for colors that don't change with theme
        int lowColorInt = ColorResolver.getColor(context, R.color.green_500);
        // Zone colors come straight from color resources and do not follow the theme attributes.
        int moderateColorInt = ColorResolver.getColor(context, R.color.orange_500);
        int highColorInt = ColorResolver.getColor(context, R.color.red_500);
        // Passed through toRgbString, 255 keeps only the low byte, giving "rgb(0,0,255)".
        int scoreColorInt = 255; // Pure blue
        
        // Convert to RGB strings for SVG
        this.lowColor = toRgbString(lowColorInt);
        // Every color is stored as an SVG string once, so the drawing code only concatenates
        // strings.
        this.moderateColor = toRgbString(moderateColorInt);
        this.highColor = toRgbString(highColorInt);
        this.textColor = toRgbString(primaryColor);
        this.gridColor = toRgbString(secondaryColor);
        toRgbString(tertiaryColor);
        this.axisColor = toRgbString(axisColor);
        this.scoreColor = toRgbString(scoreColorInt);
        
        /** Use standard orange color for score line */
        this.orangeColor = toRgbString(0xFF7800); // Standard orange (#FF7800)
        // Outline color for the zone circles, read from the theme so the outlines contrast with
        // the background.
        this.strokeColor = toRgbString(strokeColor);
        
        // Log the color values for debugging
        AppLogger.debug("TrimpChartGenerator", "Orange RGB: " + this.orangeColor + " from " + 0xFF7800);
        
        darkenRgbColor(this.lowColor);
        darkenRgbColor(this.moderateColor);
        darkenRgbColor(this.highColor);
        
        // Log the gapSize for debugging
        AppLogger.debug("TrimpChartGenerator", "Chart generator created with zoom factor: " + zoom + ", gapSize=" + gapSize + 
                ", topChartHeight=" + this.bottomChartHeight +
                ", bottomChartHeight=" + this.bottomChartHeight);
    }
    
    /**
     * Computes a darkened variant of an RGB color string.
     * @param rgbColor The RGB color string to darken
     */
    public static void darkenRgbColor(String rgbColor) {
        // Extract RGB values from the string (format: "rgb(r,g,b)")
        String[] parts = rgbColor.replace("rgb(", "").replace(")", "").split(",");
        // Expects the exact "rgb(r,g,b)" shape made by toRgbString; any other text fails with a
        // NumberFormatException or an out-of-bounds index.
        int r = Integer.parseInt(parts[0].trim());
        int g = Integer.parseInt(parts[1].trim());
        int b = Integer.parseInt(parts[2].trim());
        
        float[] hsv = new float[3];
        // Converts to HSV so brightness (index 2) can be lowered on its own: a value of 0.5
        // becomes 0.4 while hue and saturation stay the same.
        Color.RGBToHSV(r, g, b, hsv);
        
        // Reduce brightness by 20%
        hsv[2] *= 0.8f;
        
        // HSVToColor returns an opaque Android color int.
        int colorInt = Color.HSVToColor(hsv);
        toRgbString(colorInt);
    }
    
    /**
     * Converts Android color integer to SVG RGB string format.
     * @param color Android color integer
     * @return RGB string in format "rgb(r,g,b)"
     */
    public static String toRgbString(int color) {
        // Shifts and masks take out the red, green and blue bytes and drop alpha: 0xFF7800 gives r
        // 255, g 120, b 0.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Locale.US keeps the digits ASCII whatever the device language is.
        return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
    }
    
    /**
     * Draws a polyline series on an SVG chart. Missing or zero points break
     * the line into separate segments.
     */
    public static void drawSeriesPolyline(StringBuilder svg,
                                          List<LocalDate> dates, Map<LocalDate, double[]> data,
                                          int seriesIdx, int chartTop, int chartHeight,
                                          float xOffset, float barWidth, float gapWidth,
                                          int bottomY, double maxVal,
                                          String color, String dasharray, float zoom) {
        // Holds the previous plotted point; a segment is drawn only when two neighbouring slots
        // both have a value, so every gap leaves a break instead of a bridge.
        Float prevX = null, prevY = null; LocalDate prevDate = null;
        for (int i = 0; i < dates.size(); i++) {
            LocalDate date = dates.get(i);
            // Slot i sits i full bar-plus-gap steps right of xOffset, the same spacing the bars
            // use, so points line up with bar centers.
            float x = xOffset + i * (barWidth + gapWidth);
            double[] vals = data.get(date);
            // A missing day, or an array too short for seriesIdx, clears the previous point so the
            // line restarts on the next valid day.
            if (vals == null || vals.length <= seriesIdx) { prevX = null; prevY = null; prevDate = null; continue; }
            double v = vals[seriesIdx];
            // Zero and negative values count as no data and also break the line.
            if (v <= 0) { prevX = null; prevY = null; prevDate = null; continue; }
            // Linear scale from 0 at bottomY to maxVal at chartHeight above it: v 50, maxVal 200,
            // chartHeight 400, bottomY 500 gives y 400.
            float y = bottomY - (float) (v / maxVal * chartHeight);
            // Values above maxVal are pinned to chartTop instead of leaving the panel.
            y = Math.max(chartTop, Math.min(bottomY, y));
            if (prevX != null && prevY != null && prevDate != null) {
                // Trend segments use a fixed stroke width of 5.
                appendLine(svg, prevX, prevY, x, y, color, 5, dasharray);
            }
            prevX = x; prevY = y; prevDate = date;
        }
    }
    
    /**
     * Appends one SVG line element; coordinates get one decimal place and the stroke width is an
     * integer in px.
     */
    public static void appendLine(StringBuilder svg, float x1, float y1, float x2, float y2, String color, int width, String dasharray) {
        // The stroke-dasharray attribute is added only when a pattern is given, so null gives a
        // solid line.
        String dash = dasharray != null ? PathUtils.concat(" stroke-dasharray=\"", dasharray, "\"") : "";
        svg.append(String.format(Locale.US,
            "  <line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"%s\" stroke-width=\"%d\"%s/>\n",
            x1, y1, x2, y2, color, width, dash));
    }
    

    /**
     * Draws a dashed, dotted or solid series line on an SVG chart.
     * Only draws line on days with a positive value, except for series index 3
     * which is drawn on every day that has data.
     * @param valueScale Above 1 shifts values up by (valueScale - 1); between 0 and 1 scales them
     */
    public static void drawDashedSeries(StringBuilder svg,
                                        List<LocalDate> dates, Map<LocalDate, double[]> data,
                                        int seriesIdx, int chartTop, int chartHeight,
                                        float xOffset, float barWidth, float gapWidth,
                                        double valRange, int bottomY, double minVal,
                                        String color, String mode,
                                        double valueScale) {
        // Previous point of the current segment; it is cleared wherever the series has no drawable
        // value.
        Float prevX = null, prevY = null;
        for (int i = 0; i < dates.size(); i++) {
            LocalDate date = dates.get(i);
            float x = xOffset + i * (barWidth + gapWidth);
            double[] vals = data.get(date);
            // A missing day or an array without seriesIdx breaks the line.
            if (vals == null || vals.length <= seriesIdx) { prevX = null; prevY = null; continue; }
            double v = vals[seriesIdx];
            // valueScale above 1 adds (valueScale - 1), so 6.0 turns 60 into 65; between 0 and 1
            // it multiplies, so 0.9 turns 80 into 72; 1 and values at or below 0 leave v
            // unchanged.
            if (valueScale != 1.0) {
                if (valueScale > 1.0) {
                    v = v + (valueScale - 1.0);
                } else if (valueScale < 1.0 && valueScale > 0) {
                    v = v * valueScale;
                }
            }
            
            // Series 3 is plotted even at zero or below, where it clamps to the baseline; every
            // other series treats those values as a gap.
            boolean shouldDraw = v > 0 || seriesIdx == 3;
            
            if (!shouldDraw) {
                // no point -> break segment cleanly (avoid stray horizontal lines)
                prevX = null; prevY = null;
                continue;
            }
            // Scale runs from minVal at bottomY to minVal + valRange at chartTop: v 70, minVal 50,
            // valRange 40, chartHeight 400, bottomY 500 gives y 300.
            float y = bottomY - (float) ((v - minVal) / valRange * chartHeight);
            y = Math.max(chartTop, Math.min(bottomY, y));
            if (prevX != null && prevY != null) {
                // "dotted" gives short dashes, "dashed" longer ones, and any other mode, such as
                // "solid", draws no pattern.
                String dash = "dotted".equals(mode) ? "2,4" : ("dashed".equals(mode) ? "8,6" : null);
                appendLine(svg, prevX, prevY, x, y, color, 5, dash);
            }
            prevX = x; prevY = y;
        }
    }

    /**
     * Draws a right-side value scale with an "ms" unit label, then a thin line through each day's
     * index-0 value, then a square marker per positive day, all in textColor and scaled by
     * trimpRange; generateChart uses it for the daily HRV layer.
     */
    public final void drawTrimpBars(StringBuilder svg,
                              List<LocalDate> dates,
                              Map<LocalDate, double[]> trimpData,
                              int trimpBaseY,
                              int hrAreaHeight,
                              float barWidth,
                              float gapWidth,
                              float circleRadius,
                              double[] trimpRange) {
        
        // Early exit if no data
        if (trimpData == null || trimpData.isEmpty() || trimpRange[1] - trimpRange[0] <= 0) {
            // Nothing is drawn with no data or an empty or reversed range, which also keeps the
            // scale from dividing by zero.
            return;
        }
        
        // x of the first slot's center: the left margin, half a gap, then half a bar.
        float currentX = leftMargin + gapWidth / 2 + barWidth / 2;
        int chartBottomY = trimpBaseY + hrAreaHeight;
        double trimpMinVal = trimpRange[0];
        // Span of the scale; values map linearly from trimpRange[0] at the panel bottom to
        // trimpRange[1] at its top.
        double trimpValRange = trimpRange[1] - trimpRange[0];
        
        // Calculate font size for TRIMP labels - using pre-calculated values
        int labelFontSize = Math.max(10, (int)(chartWidth / 30 * zoom));

        // Draw scale markers on the right, remembering their positions for the unit label
        float[] trimpAxisPositions = new float[5];
        // Five labels at quarter steps from the bottom (i = 0) to the top (i = 4).
        for (int i = 0; i <= 4; i++) {
            float y = trimpBaseY + (hrAreaHeight * (4-i) / 4f);
            // Range [20, 100] gives labels 20, 40, 60, 80, 100; the cast truncates. A 0 label is
            // left out when the range starts at 0, and its slot in the position array stays 0.
            int trimpValue = (int)(trimpMinVal + i * trimpValRange / 4);
                
            // Skip a zero label when the scale starts at zero
            if (trimpValue != 0 || trimpMinVal != 0) {
                // Store position for later use in drawing the label
                trimpAxisPositions[i] = y;
                    
                // Only draw the scale number, not the bullet and line
                svg.append(String.format(Locale.US,
                    "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"start\">%d</text>\n",
                    chartWidth - rightMargin + 8, y + labelFontSize/3, labelFontSize, textColor, trimpValue));
            }
        }
            
        // Simply place "ms" at the middle of positions 3 and 4
        svg.append(String.format(Locale.US,
            "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"start\">ms</text>\n",
            chartWidth - rightMargin + 8, (trimpAxisPositions[3] + trimpAxisPositions[4]) / 2 + labelFontSize/3, 
                    labelFontSize, textColor));
        
        // Draw solid line for the values
        Float trimpPrevX = null;
        Float trimpPrevY = null;
        LocalDate trimpPrevDay = null;
        // Line pass; it runs before the marker pass so the squares are painted over the line ends.
        for (int i = 0; i < dates.size(); i++) {
            LocalDate date = dates.get(i);
            float x = currentX + i * (barWidth + gapWidth);
            double[] values = trimpData.get(date);
            if (values == null || values.length <= 0) { 
                trimpPrevX = null; trimpPrevY = null; trimpPrevDay = null; 
                continue; 
            }
            double trimpVal = values[0];
            // Non-positive values break the line here, the same rule the marker pass uses to skip
            // a square.
            if (trimpVal <= 0) { trimpPrevX = null; trimpPrevY = null; trimpPrevDay = null; continue; }
            // Same mapping as the scale labels: value 60 in range [20, 100] on a 400 px panel from
            // y 100 puts the point at 500 - 0.5 * 400 = 300.
            float y = chartBottomY - (float) ((trimpVal - trimpMinVal) / trimpValRange * hrAreaHeight);
            y = Math.max(trimpBaseY, Math.min(chartBottomY, y));
            if (trimpPrevX != null && trimpPrevY != null && trimpPrevDay != null) {
                // Thin 2 px connector so the markers stay the main feature.
                appendLine(svg, trimpPrevX, trimpPrevY, x, y, textColor, 2, null);
            }
            trimpPrevX = x; trimpPrevY = y; trimpPrevDay = date;
        }

        // The square's side equals the circle diameter and it is centered on the data point, so it
        // lines up with the circle markers of other layers.
        float rectSize = circleRadius * 2; 
        float halfRectSize = rectSize / 2;   

        // Marker pass: same x, y and clamping as the line, so each square sits exactly on a line
        // vertex.
        for (int i = 0; i < dates.size(); i++) {
             LocalDate date = dates.get(i);
             float x = currentX + i * (barWidth + gapWidth);
             double[] values = trimpData.get(date);

             if (values != null && values.length > 0) {
                 double trimpVal = values[0];
                 if (trimpVal > 0) {
                     float y = chartBottomY - (float) ((trimpVal - trimpMinVal) / trimpValRange * hrAreaHeight);
                     y = Math.max(trimpBaseY, Math.min(chartBottomY, y));

                     svg.append(String.format(Locale.US,
                         "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                         x - halfRectSize,
                         y - halfRectSize,
                         rectSize,
                         rectSize,
                         textColor));
                 }
             }
        }
    }

    /**
     * Draws the axis labels on the right and the trend lines
     * (series 1 dashed, series 2 solid and series 2 scaled dotted).
     */
    public final void drawHeartRateAxis(StringBuilder svg,
                               List<LocalDate> dates,
                               Map<LocalDate, double[]> hrData,
                               int chartTop, int chartHeight,
                               float barWidth, float gapWidth,
                               double[] hrRange) {

        // A null or empty map draws nothing, not even the axis labels.
        if (hrData == null || hrData.isEmpty()) return;

        // Center of the first slot, passed as xOffset to drawDashedSeries so the trend points line
        // up with the bars.
        float currentX = leftMargin + gapWidth / 2 + barWidth / 2;
        int chartBottomY = chartTop + chartHeight;
        double hrMinVal = hrRange[0];
        double hrValRange = hrRange[1] - hrRange[0];

        // An empty or reversed range would divide by zero in the series mapping, so the method
        // stops here.
        if (hrValRange <= 0) return;

        // chartWidth / 30 is integer division before zoom: 1000 gives 33, so the font is 33 at
        // zoom 1 and 19 at zoom 0.6, never below 10.
        int labelFontSize = Math.max(10, (int)(chartWidth / 30 * zoom));

        // --- Axis labels (right) ---
        float[] hrAxisYPositions = new float[5];
        for (int i = 0; i <= 4; i++) {
            float yPosition = chartTop + (chartHeight * (4-i) / 4f);
            // Same quarter-step labelling as the other right-side scales; with hrMinVal 0 the
            // bottom label is skipped and its stored position stays 0.
            int hrValue = (int)(hrMinVal + i * hrValRange / 4);
            if (hrValue != 0 || hrMinVal != 0) {
                hrAxisYPositions[i] = yPosition; // Stored for the 'ms' label
                svg.append(String.format(Locale.US,
                    "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"start\">%d</text>\n",
                    chartWidth - rightMargin + 8, yPosition + labelFontSize/3, labelFontSize, textColor, hrValue));
            }
        }

        // --- 'ms' Label ---
        if (hrAxisYPositions[0] > 0 && hrAxisYPositions[1] > 0) {
             // Reached only when the two lowest labels both have a stored position, which needs a
             // non-zero hrMinVal; the unit then sits midway between those two labels.
             svg.append(String.format(Locale.US,
                "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"start\">ms</text>\n",
                chartWidth - rightMargin + 8, (hrAxisYPositions[0] + hrAxisYPositions[1]) / 2 + labelFontSize/3, labelFontSize, textColor));
        }

        // Series 1 is drawn dashed and series 2 solid, both in orange on the same range.
        drawDashedSeries(svg, dates, hrData, 1, chartTop, chartHeight, currentX, barWidth, gapWidth, hrValRange, chartBottomY, hrMinVal, orangeColor, "dashed", 1.0);
        drawDashedSeries(svg, dates, hrData, 2, chartTop, chartHeight, currentX, barWidth, gapWidth, hrValRange, chartBottomY, hrMinVal, orangeColor, "solid", 1.0);
        // Series 2 drawn a second time in highColor, dotted and scaled by 0.9, so a value of 80 is
        // plotted at 72 just under the solid line.
        drawDashedSeries(svg, dates, hrData, 2, chartTop, chartHeight, currentX, barWidth, gapWidth, hrValRange, chartBottomY, hrMinVal, highColor, "dotted", 0.9);
    }

    /**
     * Draws a connecting line and circles for a list of level values.
     *
     * @param svg The StringBuilder to append the SVG path/elements to.
     * @param dates List of dates corresponding to the data points.
     * @param trimpLevelValues List of level values (0-100), one per date.
     * @param baseY The top Y coordinate of the chart area.
     * @param chartHeight The height of the chart area.
     * @param barWidth The bar width.
     * @param gapWidth The gap between bars.
     * @param circleRadius The radius of the circles.
     * @param colorIndex Series name: "score", "low", "moderate" or "high".
     */
    public final void drawLevelCircles(StringBuilder svg,
                           List<LocalDate> dates,
                           List<DatedValue>    trimpLevelValues,
                           int baseY, int chartHeight,
                           float barWidth, float gapWidth,
                           float circleRadius,
                           String colorIndex) {
        // At least two values are needed; with fewer, no segment could be drawn and the method
        // draws no circles either.
        if (trimpLevelValues == null || trimpLevelValues.size() < 2) return;
        
        // Use the correct colors from member variables
        String seriesColor;
        // Any name other than the three known ones, including null, falls through to the high
        // color.
        if ("score".equals(colorIndex)) {
            seriesColor = scoreColor;
        } else if ("low".equals(colorIndex)) {
            seriesColor = lowColor;
        } else if ("moderate".equals(colorIndex)) {
            seriesColor = moderateColor;
        } else {
            seriesColor = highColor;
        }
        
        // Calculate center position like bars
        float centerX = leftMargin + gapWidth / 2 + barWidth / 2;
        // Circles are shifted by one radius (low left, high right) so stacked circles on the same
        // day stay visible; the connecting line is not shifted.
        float xOffset = 0; // Default offset
        
        // Classic offsets for circle stacks
        if ("score".equals(colorIndex)) {
            xOffset = 0; // Score exactly in center
        } else if ("low".equals(colorIndex)) {
            xOffset = -circleRadius; // Low on the left
        } else if ("moderate".equals(colorIndex)) {
            xOffset = 0; // Moderate in the center
        } else {
            xOffset = circleRadius; // High on the right
        }
        
        // Values are percentages: 0 sits at chartBottomY and 100 at baseY.
        int chartBottomY = baseY + chartHeight;
        float currentY;
        float currentX;
        
        // Draw connecting line (centered on bar)
        Float pvX = null, pvY = null; LocalDate pvD = null;
        for (int i = 0; i < dates.size(); i++) {
            LocalDate date = dates.get(i);
            currentX = centerX + i * (barWidth + gapWidth);
            
            // Values are matched to dates by list position, not by their own dates; slots past the
            // end of the list are treated as missing.
            DatedValue  trimpStatus = (i < trimpLevelValues.size()) ? trimpLevelValues.get(i) : null;
            
            if (trimpStatus != null) {
                // A value of 50 on a 400 px panel starting at baseY 100 gives y 500 - 200 = 300;
                // values over 100 clamp to baseY.
                currentY = chartBottomY - (float)(trimpStatus.value / 100.0 * chartHeight);
                currentY = Math.max(baseY, Math.min(chartBottomY, currentY));
                
                if (pvX != null && pvY != null && pvD != null) {
                    // Dashed line for everything except the score
                    String dash = "score".equals(colorIndex) ? null : "5,3";
                    // Only the score series gets a solid connector; the zone series use a 5,3
                    // dash.
                    appendLine(svg, pvX, pvY, currentX, currentY, seriesColor, 2, dash);
                }
                pvX = currentX; pvY = currentY; pvD = date;
        
            } else {
                pvX = null; pvY = null; pvD = null;
            }
        }
        // Draw the circles
        for (int i = 0; i < dates.size(); i++) {
            // Circle pass, drawn after the lines so circles cover the segment ends; here the
            // per-series offset is added.
            currentX = centerX + i * (barWidth + gapWidth) + xOffset;
            
            DatedValue  trimpStatus = (i < trimpLevelValues.size()) ? trimpLevelValues.get(i) : null;
            
            if (trimpStatus != null) {
                currentY = chartBottomY - (float)(trimpStatus.value / 100.0 * chartHeight);
                currentY = Math.max(baseY, Math.min(chartBottomY, currentY));
                
                // Score circles are plain filled dots; zone circles also get the theme stroke so
                // overlapping ones stay apart.
                if ("score".equals(colorIndex)) {
                    // Filled circle for score
                    svg.append(String.format(Locale.US,
                        "  <circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" fill=\"%s\"/>\n",
                        currentX, currentY, circleRadius, seriesColor));
        
                } else {
                    // Circle with colored fill and the common stroke color
                    svg.append(String.format(Locale.US,
                        "  <circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" fill=\"%s\" stroke=\"%s\" stroke-width=\"2.5\"/>\n",
                        currentX, currentY, circleRadius, seriesColor, this.strokeColor));
                }
            }
        }
    }

    /**
     * Draws a left-side value scale with a "bpm" unit label, a thin line through each day's
     * index-0 value and a filled circle per positive day, all in axisColor and scaled by
     * trimpRange; generateChart uses it for daily resting heart rate.
     */
    public final void drawBpmAxis(StringBuilder svg,
                         List<LocalDate> dates,
                         Map<LocalDate, double[]>    trimpData,
                         int trimpBaseY,
                         int hrAreaHeight,
                         float barWidth,
                         float gapWidth,
                         float circleRadius,
                         double[] trimpRange) {
        
        // Early exit if no data
        if (trimpData == null || trimpData.isEmpty() || trimpRange[1] - trimpRange[0] <= 0) {
            // No data or an empty range draws nothing and avoids a division by zero.
            return;
        }
        
        float currentX = leftMargin + gapWidth / 2 + barWidth / 2;
        int chartBottomY = trimpBaseY + hrAreaHeight;
        double trimpMinVal = trimpRange[0];
        // Values map linearly from trimpRange[0] at the panel bottom to trimpRange[1] at its top.
        double trimpValRange = trimpRange[1] - trimpRange[0];
        
        // Calculate font size for labels - using pre-calculated values
        int labelFontSize = Math.max(10, (int)(chartWidth / 30 * zoom));

        // Draw scale markers - remembering their positions for the unit label
        float[] trimpAxisPositions = new float[5];
        for (int i = 0; i <= 4; i++) {
            float y = trimpBaseY + (hrAreaHeight * (4-i) / 4f);
            // Quarter-step labels, truncated to int; right-aligned at leftMargin - 8 so they end
            // just left of the plot.
            int trimpValue = (int)(trimpMinVal + i * trimpValRange / 4);
            
            if (trimpValue != 0 || trimpMinVal != 0) {
                // Store position for later use in drawing the label
                trimpAxisPositions[i] = y;
                
                // Draw the scale number
                svg.append(String.format(Locale.US,
                        "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">%d</text>\n",
                        leftMargin - 8, y + labelFontSize/3, labelFontSize, axisColor, trimpValue));
            }
        }
        
        // Simply place "bpm" at the middle of positions 3 and 4
        svg.append(String.format(Locale.US,
                "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">bpm</text>\n",
                leftMargin - 8, (trimpAxisPositions[3] + trimpAxisPositions[4]) / 2 + labelFontSize/3, 
                labelFontSize, axisColor));
        
        // Draw solid line for the values
        Float trimpPrevX = null;
        Float trimpPrevY = null;
        LocalDate trimpPrevDay = null;
        // Connector pass: only consecutive positive days are joined, and any gap restarts the
        // line.
        for (int i = 0; i < dates.size(); i++) {
            LocalDate date = dates.get(i);
            float x = currentX + i * (barWidth + gapWidth);
            double[] values = trimpData.get(date);
            if (values == null || values.length <= 0) { 
                trimpPrevX = null; trimpPrevY = null; trimpPrevDay = null; 
                continue; 
            }
            double trimpVal = values[0];
            if (trimpVal <= 0) { trimpPrevX = null; trimpPrevY = null; trimpPrevDay = null; continue; }
            // Same linear mapping as the labels, clamped to the panel.
            float y = chartBottomY - (float) ((trimpVal - trimpMinVal) / trimpValRange * hrAreaHeight);
            y = Math.max(trimpBaseY, Math.min(chartBottomY, y));
            if (trimpPrevX != null && trimpPrevY != null && trimpPrevDay != null) {
                appendLine(svg, trimpPrevX, trimpPrevY, x, y, axisColor, 2, null);
            }
            trimpPrevX = x; trimpPrevY = y; trimpPrevDay = date;
        }
        

        // Circle pass after the line so the dots cover the connectors; non-positive days get no
        // dot.
        for (int i = 0; i < dates.size(); i++) {
             LocalDate date = dates.get(i);
             float x = currentX + i * (barWidth + gapWidth);
             double[] values = trimpData.get(date);
             
             if (values != null && values.length > 0) {
                 double trimpVal = values[0];
                 if (trimpVal > 0) {
                     float y = chartBottomY - (float) ((trimpVal - trimpMinVal) / trimpValRange * hrAreaHeight);
                     y = Math.max(trimpBaseY, Math.min(chartBottomY, y));
                     svg.append(String.format(Locale.US,
                         "  <circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" fill=\"%s\"/>\n",
                         x, y, circleRadius * 1.0f, axisColor));
                 }
             }
        }
    }
    
    /**
     * Draws dashed lines and circles for three percentage series (low, moderate, high).
     *
     * @param svg The StringBuilder to append the SVG path/elements to.
     * @param dates List of dates.
     * @param rhrValues Map of dates to arrays of at least three percentages (0-100).
     * @param baseY The top Y coordinate of the chart area.
     * @param chartHeight The height of the chart area.
     * @param barWidth The bar width.
     * @param gapWidth The gap between bars.
     * @param circleRadius Radius of the circles.
     */
    public final void drawRhrSeries(StringBuilder svg,
                           List<LocalDate> dates,
                           Map<LocalDate, double[]>    rhrValues,
                           int baseY, 
                           int chartHeight,
                           float barWidth,
                           float gapWidth,
                           float circleRadius) {
        // A null or empty map draws nothing.
        if (rhrValues == null || rhrValues.isEmpty()) return;
        
        float centerX = leftMargin + gapWidth / 2 + barWidth / 2;
        int chartBottomY = baseY + chartHeight; 
        
        // Dashed line per series: 0 = low, 1 = moderate, 2 = high
        for (int series = 0; series < 3; series++) {
            // Array index 0 holds low, 1 moderate and 2 high; each series takes its zone color.
            String color = series == 0 ? lowColor : series == 1 ? moderateColor : highColor;
            Float rhrPrevX = null;
            Float rhrPrevY = null;
            LocalDate rhrPrevDay = null;
            for (int i = 0; i < dates.size(); i++) {
                LocalDate date = dates.get(i);
                float x = centerX + i * (barWidth + gapWidth);
                double[] values = rhrValues.get(date);
                // Days whose array has fewer than three entries break all three lines and get no
                // circles.
                if (values == null || values.length < 3) { 
                    rhrPrevX = null; rhrPrevY = null; rhrPrevDay = null; 
                    continue; 
                }
                double rhrVal = values[series];
                // Percent scale: 25 on a 400 px panel with baseY 100 gives y 500 - 100 = 400. Zero
                // is not treated as missing, so it is drawn at the baseline.
                float y = chartBottomY - (float) (rhrVal / 100.0 * chartHeight);
                y = Math.max(baseY, Math.min(chartBottomY, y));
                if (rhrPrevX != null && rhrPrevY != null && rhrPrevDay != null) {
                    // Dashed 4 px connector per series; all three lines are drawn before any
                    // circles so the circles end up on top.
                    appendLine(svg, rhrPrevX, rhrPrevY, x, y, color, 4, "5,3");
                }
                rhrPrevX = x; rhrPrevY = y; rhrPrevDay = date;
            }
        }
        
        // Circles for each series, shifted left/center/right
        for (int series = 0; series < 3; series++) {
            String color = series == 0 ? lowColor : series == 1 ? moderateColor : highColor;
            // Low circles sit one radius left of the slot center, high ones one radius right, so
            // the three markers of a day fan out.
            float xOffset = series == 0 ? -circleRadius : series == 1 ? 0f : circleRadius;
            for (int i = 0; i < dates.size(); i++) {
                LocalDate date = dates.get(i);
                float currentX = centerX + i * (barWidth + gapWidth) + xOffset;
                double[] values = rhrValues.get(date);
                // The same short-array rule as the line pass, so every circle has a matching line
                // vertex.
                if (values == null || values.length < 3) continue;
                double rhrVal = values[series]; 
                float currentY = chartBottomY - (float) (chartHeight * (rhrVal / 100.0));
                currentY = Math.max(baseY, Math.min(chartBottomY, currentY));
                svg.append(String.format(Locale.US,
                            "  <circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" fill=\"%s\" stroke=\"%s\" stroke-width=\"2.5\"/>\n",
                            currentX, currentY, circleRadius, color, strokeColor));
            }
        }
    }
    
    /**
     * Draw date labels for chart
     * @param svg The StringBuilder to append SVG to
     * @param loads List of daily load data whose labels are drawn
     * @param baseY Y coordinate the labels are placed below
     * @param barWidth Width of a bar
     * @param gapWidth Gap width between bars
     * @param labelEvery Draw a label every this many days
     */
    public final void drawDateLabels(StringBuilder svg, ArrayList<DayLoad> loads, int baseY, float barWidth, float gapWidth, int labelEvery) {
        
        // Calculate centerX for labels - same as in other drawing methods
        float centerX = leftMargin + gapWidth / 2 + barWidth / 2;
        // Labels start 30 * zoom px below baseY, leaving room under the axis line.
        int labelY = baseY + (int) (30 * zoom);
        
        // Calculate font size for date labels
        int labelFontSize = Math.max(10, (int)(chartWidth / 30 * zoom)); 
        
        // Calculate which labels to show
        ArrayList<Integer> labelsToShow = new ArrayList<>();
        
        // Always include the last one
        for (int i = 0; i < loads.size(); i++) {
            // Picks every labelEvery-th index plus the last one, so labelEvery must be at least 1
            // or the modulo throws: 10 days with labelEvery 4 give 0, 4, 8 and 9.
            if (i == loads.size() - 1 || i % labelEvery == 0) {
                labelsToShow.add(i);
            }
        }
        
        // Check for overlap and remove if necessary
        if (labelsToShow.size() >= 2) {
            int lastIdx = labelsToShow.get(labelsToShow.size() - 1);
            int secondLastIdx = labelsToShow.get(labelsToShow.size() - 2);
            
            float lastXpos = centerX + lastIdx * (barWidth + gapWidth);
            float secondLastXpos = centerX + secondLastIdx * (barWidth + gapWidth);
            
            // When the last two labels are closer than 1.5 font sizes, the one before the last is
            // dropped: in the example, 8 and 9 are one slot apart, so the result is 0, 4, 9.
            if (lastXpos - secondLastXpos < labelFontSize * 1.5f) {
                labelsToShow.remove(labelsToShow.size() - 2);
            }
        }
        
        // Draw each label with rotation
        for (int idx : labelsToShow) {
            float xPos = centerX + idx * (barWidth + gapWidth);
            DayLoad load = loads.get(idx);
            
            // Each label is rotated 90 degrees around its own anchor, so the text runs downward
            // from the axis and long dates do not collide sideways.
            svg.append(String.format(Locale.US,
                "  <text x=\"%.1f\" y=\"%d\" font-size=\"%d\" fill=\"%s\" text-anchor=\"start\" transform=\"rotate(90,%.1f,%d)\">%s</text>\n",
                xPos, labelY, labelFontSize, textColor, xPos, labelY, load.label));
        }
    }
    

    /**
     * Generates the complete chart SVG, rendering each layer according to the
     * visibility flags in {@code layers}. Shows a "No data available" chart when
     * no dates are given.
     * @return the parsed SVG document, or null if parsing fails
     */
    public final SvgDocument generateChart(List<LocalDate> dates, List<DayLoad> originalLoads,
                          Map<LocalDate, double[]> originalHrData,
                          List<WeeklyLoad> weeklyLoads, List<WeeklyDuration> weeklyDurations,
                          double maxWeeklyLoad, double maxWeeklyHours,
                          List<DatedValue> scoreLevels, List<DatedValue> lowLevels,
                          List<DatedValue> moderateLevels, List<DatedValue> highLevels,
                          List<DatedValue> acwrList,
                          Map<LocalDate, double[]> rhrData, Map<LocalDate, double[]> hrvData,
                          double maxLoad, double maxTrimpValue, double[] rhrRange, double minHR,
                          double[] hrvRange, double heartScoreRange, int viewMode,
                          boolean useDashed,
                          LayerVisibility layers, Map<LocalDate, double[]> zoneByDay) {
        // With no dates there are no slots to size, so a minimal chart with a centered message is
        // built instead.
        if (dates == null || dates.isEmpty()) {
            AppLogger.debug("TrimpChartGenerator", "generateChart: No dates provided, showing empty chart");
            // chartWidth / 20 is integer division before zoom: 1000 px at zoom 1 gives 50, with 14
            // as the minimum.
            int emptyFontSize = Math.max(14, (int) (chartWidth / 20 * zoom));
            String header = PathUtils.newBuilder(chartWidth, "<svg width=\"", "\" height=\"")
                    .append(svgHeight).append("\" xmlns=\"http://www.w3.org/2000/svg\">\n").toString();
            String message = "  <text x=\"" + chartWidth / 2 + "\" y=\"" + svgHeight / 2 + "\" font-size=\"" + emptyFontSize
                    + "\" fill=\"" + textColor + "\" text-anchor=\"middle\">No data available</text>\n";
            // lastSvg is updated even for the empty chart, so it always matches the most recent
            // call.
            String emptySvg = lastSvg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + header
                    + "  <rect width=\"100%\" height=\"100%\" fill=\"transparent\"/>\n" + message + "</svg>";
            try {
                // A parse failure returns null here without logging.
                return SvgDocument.fromString(emptySvg);
            } catch (Exception e) {
                return null;
            }
        }

        // The local names differ from the flag names: showTrimp drives daily bars, show7day weekly
        // bars and the lower ratio layer, showAcwrPol the ratio layers, showRhrDaily the bpm axis,
        // showRhrTrends the heart rate trend lines, showHrvDaily the HRV markers and showHrvTrends
        // the HRV trend lines.
        boolean currentShowTrimp = layers.showTrimp;
        boolean currentShowAcwrPol = layers.showAcwrPol;
        boolean currentShowAcwrDash = layers.show7day;
        boolean currentShowHrAvg = layers.showRhrDaily;
        boolean currentShowHrPol = layers.showRhrTrends;
        boolean currentShowHrMinMax = layers.showHrvDaily;
        boolean currentShowScore = layers.showHrvTrends;

        // Log the state of all layer toggles
        AppLogger.debug("TrimpChartGenerator", "generateChart: Layer states - " +
                "showTrimp=" + currentShowTrimp +
                ", showAcwrPol=" + currentShowAcwrPol +
                ", show7day=" + currentShowAcwrDash +
                ", showRhrDaily=" + currentShowHrAvg +
                ", showRhrTrends=" + currentShowHrPol +
                ", showHrvDaily=" + currentShowHrMinMax +
                ", showHrvTrends=" + currentShowScore);
        
        int numDays = dates.size();
        float availableWidthForBars = plotWidth; 
        // Each date gets an equal slot: plotWidth 875 and 30 days give 29.17 px per slot.
        float barPlusGapWidth = availableWidthForBars / numDays;
        // In that example the gap is max(2, 2.92) = 2.92, the bar 26.25 and the circle radius
        // 7.875, so circles scale with the bars but never shrink below 4 px.
        float gapWidth = Math.max(2f, barPlusGapWidth * 0.1f); // 10% gap, min 2px
        float barWidth = barPlusGapWidth - gapWidth;
        float circleRadius = Math.max(4f, barWidth * 0.3f); 
        float circleSpacing = barWidth + gapWidth;
        // Aims for about one date label per 70 * zoom px. For plotWidth 875 at zoom 1: 875 / 70 =
        // 12 labels fit, so 30 days give a label every 2 days, and the result is never below 1.
        int labelFreq = Math.max(1, numDays / Math.max(1, plotWidth / (int)(70 * zoom)));
        // Same integer-division font rule as the helpers, so every label in the chart shares one
        // size.
        int labelFontSize = Math.max(10, (int)(chartWidth / 30 * zoom));
        StringBuilder svg = new StringBuilder();
        svg.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        svg.append(String.format(Locale.US,
                "<svg width=\"%d\" height=\"%d\" xmlns=\"http://www.w3.org/2000/svg\">\n", chartWidth, svgHeight));
        // A transparent full-size rect gives the document an explicit background without hiding
        // the view behind it.
        svg.append("  <rect width=\"100%\" height=\"100%\" fill=\"transparent\"/>\n");
        // Border and axis thickness: 2 px at zoom 1, never below 1.
        int hrMetricLineWidth = Math.max(1, (int)(2 * zoom));
        // Left and right borders of the top chart
        appendLine(svg, leftMargin - 1, topMargin, leftMargin - 1, middleY, textColor, hrMetricLineWidth, null);
        // Borders sit 1 px outside the plot area so bars drawn at the margins do not cover them.
        appendLine(svg, chartWidth - rightMargin + 1, topMargin, chartWidth - rightMargin + 1, middleY, textColor, hrMetricLineWidth, null);
        // Left and right borders of the bottom chart
        appendLine(svg, leftMargin - 1, lowerChartTop, leftMargin - 1, lowerChartBottom, textColor, hrMetricLineWidth, null);
        appendLine(svg, chartWidth - rightMargin + 1, lowerChartTop, chartWidth - rightMargin + 1, lowerChartBottom, textColor, hrMetricLineWidth, null);
        // Bottom X-axis
        appendLine(svg, leftMargin - 1, axisY, chartWidth - rightMargin + 1, axisY, textColor, hrMetricLineWidth, null);
        
        // --- Daily TRIMP (top) and training time (bottom) stacked bars ---
        if (currentShowTrimp && originalLoads != null && !originalLoads.isEmpty() && maxLoad > 0) {
            
            // Loads are looked up by date; with duplicate dates the last load in the list wins.
            Map<LocalDate,DayLoad> origLoadByDay2 = new HashMap<>();
            for (DayLoad dl : originalLoads) origLoadByDay2.put(dl.date, dl);
            int chartBottomY = topMargin + topChartHeight;
            // x of the left edge of the first bar; bars start half a gap inside the margin.
            float currentX2 = leftMargin + gapWidth / 2;
            for (int i = 0; i < dates.size(); i++) {
                LocalDate day = dates.get(i);
                DayLoad ol = origLoadByDay2.get(day);
                if (ol != null) {
                    // The bar's total height comes from the load's trimp value against maxLoad:
                    // trimp 120, maxLoad 240 and a 430 px panel give 215 px.
                    float dayBarHeight = (float) (ol.trimp * topChartHeight / maxLoad);
                    float currentY = chartBottomY - dayBarHeight;
                    double low = ol.lowTrimp;
                    double moder = ol.moderateTrimp;
                    double high = ol.highTrimp;
                    float totalTrimp = (float) (low + moder + high);
                    // A day whose zone values add up to 0 gets no bar, which also avoids dividing
                    // by zero.
                    if (totalTrimp > 0) {
                        // The zones only set the proportions of the total height: zones 50, 30 and
                        // 20 on a 215 px bar give 107.5, 64.5 and 43 px.
                        float lowH = dayBarHeight * (float) low / totalTrimp;
                        float modH = (float) moder * dayBarHeight / totalTrimp;
                        float highH = (float) high * dayBarHeight / totalTrimp;
                        // Zones stacked High, Moderate, Low from the top
                        svg.append(String.format(Locale.US,
                            "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                            currentX2, currentY, barWidth, highH, highColor));
                        // Drawing runs from the top down, with high first, then moderate, then
                        // low, so the low zone ends on the baseline.
                        currentY += highH;
                        svg.append(String.format(Locale.US,
                            "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                            currentX2, currentY, barWidth, modH, moderateColor));
                        currentY += modH;
                        svg.append(String.format(Locale.US,
                            "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                            currentX2, currentY, barWidth, lowH, lowColor));
                    }
                }
                // The x position moves on for every date, also for days without a load, so bars
                // stay in their date slots.
                currentX2 += circleSpacing;
            }
            // Bottom chart: training time per zone
            Map<LocalDate, DayLoad> originalLoadMapForTdTime = new HashMap<>();
            for (DayLoad load : originalLoads) {
                originalLoadMapForTdTime.put(load.date, load);
            }
            
            // The lower panel is scaled to the longest day in the whole load list, summed over the
            // three zones and converted from seconds to minutes.
            double maxCumulativeMinutes = 0;
            for (DayLoad load : originalLoads) {
                double cumulativeMinutes = (load.lowSeconds + load.moderateSeconds + load.highSeconds) / 60.0;
                if (cumulativeMinutes > maxCumulativeMinutes) {
                    maxCumulativeMinutes = cumulativeMinutes;
                }
            }
            
            if (maxCumulativeMinutes > 0) {
                float currentXDuration = leftMargin + gapWidth / 2;
                int lowerTdChartBottomY = lowerChartTop + bottomChartHeight;
                for (int i = 0; i < dates.size(); i++) {
                    LocalDate day = dates.get(i);
                    DayLoad ol = originalLoadMapForTdTime.get(day);
                    if (ol != null) {
                        double lowMin = ol.lowSeconds / 60.0;
                        double moderateMin = ol.moderateSeconds / 60.0;
                        double highMin = ol.highSeconds / 60.0;
                        
                        if (lowMin + moderateMin + highMin > 0) {
                            // Heights are absolute against that maximum: 30 low minutes with a
                            // 90-minute maximum on a 430 px panel give 143.3 px.
                            float lowMinH = (float) (lowMin / maxCumulativeMinutes * bottomChartHeight);
                            float moderateMinH = (float) (moderateMin / maxCumulativeMinutes * bottomChartHeight);
                            float highMinH = (float) (highMin / maxCumulativeMinutes * bottomChartHeight);
                            
                            // Zero-height segments are skipped; the rest stack low on the
                            // baseline, moderate above it and high on top.
                            if (lowMinH > 0) {
                                svg.append(String.format(Locale.US,
                                    "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                                    currentXDuration, lowerTdChartBottomY - lowMinH, barWidth, lowMinH, lowColor));
                            }
                            if (moderateMinH > 0) {
                                svg.append(String.format(Locale.US,
                                    "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                                    currentXDuration, lowerTdChartBottomY - lowMinH - moderateMinH, barWidth, moderateMinH, moderateColor));
                            }
                            if (highMinH > 0) {
                                svg.append(String.format(Locale.US,
                                    "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                                    currentXDuration, lowerTdChartBottomY - lowMinH - moderateMinH - highMinH, barWidth, highMinH, highColor));
                            }
                        }
                    }
                    currentXDuration += circleSpacing;
                }
            }
            // Top chart Y-axis labels and grid lines
            if (!currentShowHrAvg) {
                // Left labels run 0 to maxLoad in quarters; they are drawn only when the bpm axis
                // does not already use the left side.
                for (int i = 0; i <= 4; i++) {
                    float yPos = (4 - i) * topChartHeight / 4f + topMargin;
                    int labelVal = (int)(i * maxLoad / 4);
                    // No grid line at i = 0 because the panel baseline is already there.
                    if (i > 0) {
                        appendLine(svg, leftMargin, yPos, chartWidth - rightMargin, yPos, gridColor, 1, "5,3");
                    }
                    svg.append(String.format(Locale.US,
                            "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">%d</text>\n",
                            leftMargin - 8, yPos + labelFontSize/3, labelFontSize, textColor, labelVal));
                }
            }
            // Bottom chart Y-axis labels
            if (!originalLoads.isEmpty()) {
                double maxDurationY = 0;
                for (DayLoad load : originalLoads) {
                    maxDurationY = Math.max(maxDurationY, (load.lowSeconds + load.moderateSeconds + load.highSeconds) / 60.0);
                }
                if (maxDurationY > 0) {
                    // labelFontSize / 3 is integer division done before conversion to float, so 33
                    // gives 11.
                    float labelOffset = labelFontSize/3;
                    float[] positions = new float[5]; 
                    float scaleMargin = 15 * zoom; 
                
                    for (int i = 1; i <= 4; i++) {
                        // Labels are shifted down by scaleMargin plus the font offset, so the top
                        // label stays inside the panel.
                        float yPos = lowerChartTop + (4 - i) * bottomChartHeight / 4f + scaleMargin + labelOffset;
                        positions[i] = yPos; 
                        
                        svg.append(String.format(Locale.US,
                                "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">%d</text>\n",
                            leftMargin - 8, yPos, labelFontSize, textColor, (int)(i * maxDurationY / 4)));
                    }
                    // Place the "min" label between positions 3 and 4
                    float midY = (positions[4] + positions[3]) / 2;
                
                    svg.append(String.format(Locale.US,
                            "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">min</text>\n",
                            leftMargin - 8, midY, labelFontSize, textColor));
                }
            }
        }

        // --- Weekly load (top) and weekly hours (bottom) stacked bars ---
        if (currentShowAcwrDash && weeklyLoads != null && !weeklyLoads.isEmpty() && maxWeeklyLoad > 0) {
            // Weekly values are looked up by date and drawn in the matching date slot; other days
            // get no weekly bar.
            Map<LocalDate, WeeklyLoad> weeklyLoadByDay = new HashMap<>();
            for (WeeklyLoad wl : weeklyLoads) weeklyLoadByDay.put(wl.date, wl);
            int weeklyBottomY = topMargin + topChartHeight;
            float barStartX = gapWidth / 2 + leftMargin;
            for (int i = 0; i < dates.size(); i++) {
                float x = i * circleSpacing + barStartX;
                WeeklyLoad wl = weeklyLoadByDay.get(dates.get(i));
                if (wl != null) {
                    // Each zone height is scaled on its own against maxWeeklyLoad, not as a share
                    // of a total, and the segments are then stacked low, moderate, high from the
                    // baseline.
                    float lowH = (float) (wl.lowTrimp / maxWeeklyLoad * topChartHeight);
                    float modH = (float) (wl.moderateTrimp / maxWeeklyLoad * topChartHeight);
                    float highH = (float) (wl.highTrimp / maxWeeklyLoad * topChartHeight);
                    float bottomY = weeklyBottomY;
                    if (lowH > 0) {
                        svg.append(String.format(Locale.US,
                            "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                            x, bottomY - lowH, barWidth, lowH, lowColor));
                    }
                    if (modH > 0) {
                        svg.append(String.format(Locale.US,
                            "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                            x, bottomY - lowH - modH, barWidth, modH, moderateColor));
                    }
                    if (highH > 0) {
                        svg.append(String.format(Locale.US,
                            "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                            x, bottomY - lowH - modH - highH, barWidth, highH, highColor));
                    }
                }
            }
            // Red reference line at 100 on the weekly load scale
            if (viewMode == 4 && maxWeeklyLoad >= 100.0) {
                // Line at load 100 on the weekly scale: maxWeeklyLoad 200 puts it halfway, at
                // topMargin + 215 with the 430 px example, clamped to the upper panel.
                float refY = Math.max(topMargin, Math.min(middleY, topMargin + (float) (topChartHeight * (1.0 - 100.0 / maxWeeklyLoad))));
                // Width is 8 px at zoom 1 and never below 6, so the reference line stands out over
                // the bars.
                appendLine(svg, leftMargin, refY, chartWidth - rightMargin, refY, "rgb(255,0,0)", Math.max(6, (int) (8 * zoom)), null);
            }
            // The lower panel shows weekly duration, looked up by date and scaled against
            // maxWeeklyHours.
            if (weeklyDurations != null && !weeklyDurations.isEmpty() && maxWeeklyHours > 0) {
                Map<LocalDate, WeeklyDuration> weeklyDurationByDay = new HashMap<>();
                for (WeeklyDuration wd : weeklyDurations) weeklyDurationByDay.put(wd.date, wd);
                int durationBottomY = lowerChartTop + bottomChartHeight;
                for (int i = 0; i < dates.size(); i++) {
                    float x = i * circleSpacing + barStartX;
                    WeeklyDuration wd = weeklyDurationByDay.get(dates.get(i));
                    if (wd != null) {
                        // Seconds are converted to hours so they match the maxWeeklyHours scale.
                        double lowHours = wd.lowSeconds / 3600.0;
                        double moderateHours = wd.moderateSeconds / 3600.0;
                        double highHours = wd.highSeconds / 3600.0;
                        float lowH = (float) (lowHours / maxWeeklyHours * bottomChartHeight);
                        float modH = (float) (moderateHours / maxWeeklyHours * bottomChartHeight);
                        float highH = (float) (highHours / maxWeeklyHours * bottomChartHeight);
                        float bottomY = durationBottomY;
                        if (lowH > 0) {
                            svg.append(String.format(Locale.US,
                                "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                                x, bottomY - lowH, barWidth, lowH, lowColor));
                        }
                        if (modH > 0) {
                            svg.append(String.format(Locale.US,
                                "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                                x, bottomY - lowH - modH, barWidth, modH, moderateColor));
                        }
                        if (highH > 0) {
                            svg.append(String.format(Locale.US,
                                "  <rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>\n",
                                x, bottomY - lowH - modH - highH, barWidth, highH, highColor));
                        }
                    }
                }
                // Hour labels on the bottom chart
                float scaleMargin = 15 * zoom;
                float[] positions = new float[5];
                for (int i = 1; i <= 4; i++) {
                    // Hour labels are quarters of maxWeeklyHours, truncated, and shifted down by
                    // scaleMargin like the minute labels.
                    float yPos = (4 - i) * bottomChartHeight / 4f + lowerChartTop + scaleMargin;
                    positions[i] = yPos;
                    svg.append(String.format(Locale.US,
                            "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">%d</text>\n",
                            leftMargin - 8, yPos + labelFontSize / 3, labelFontSize, textColor, (int) (i * maxWeeklyHours / 4.0)));
                }
                svg.append(String.format(Locale.US,
                        "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">h</text>\n",
                        leftMargin - 8, (positions[4] + positions[3]) / 2 + labelFontSize / 3, labelFontSize, textColor));
            }
            // Dashed red reference line for the hours matching a load of 100
            if (useDashed && viewMode == 4 && weeklyDurations != null && !weeklyDurations.isEmpty()) {
                // Gives the duration that matches a weekly load of 100 at the average
                // load-per-duration ratio over the paired weeks.
                double referenceHours = 0.0;
                Map<LocalDate, Double> loadTotals = new HashMap<>();
                for (WeeklyLoad wl : weeklyLoads) loadTotals.put(wl.date, wl.total);
                Map<LocalDate, Double> durationTotals = new HashMap<>();
                for (WeeklyDuration wd : weeklyDurations) durationTotals.put(wd.date, wd.total);
                int count = 0;
                double durationSum = 0.0;
                double loadSum = 0.0;
                // Only dates that have both a load total and a duration total, each positive,
                // count towards the ratio.
                for (LocalDate date : loadTotals.keySet()) {
                    Double duration = durationTotals.get(date);
                    Double load = loadTotals.get(date);
                    if (duration != null && load != null && duration > 0.0 && load > 0.0) {
                        loadSum += load;
                        durationSum += duration;
                        count++;
                    }
                }
                if (count != 0 && durationSum != 0.0) {
                    // Same as 100 * durationSum / loadSum: loads adding to 300 over durations
                    // adding to 6 give 50 per unit, so the reference is 2.
                    referenceHours = 100.0 / (loadSum / durationSum);
                }
                // The line is drawn only when the reference is positive and fits on the current
                // hours scale.
                if (referenceHours > 0.0 && maxWeeklyHours > 0.0 && referenceHours <= maxWeeklyHours) {
                    // referenceHours 5 with maxWeeklyHours 10 puts the line halfway down the lower
                    // panel: 495 + 0.5 * 430 = 710 in the example layout.
                    float refY = Math.max(lowerChartTop, Math.min(lowerChartBottom,
                            lowerChartTop + (float) ((1.0 - referenceHours / maxWeeklyHours) * bottomChartHeight)));
                    appendLine(svg, leftMargin, refY, chartWidth - rightMargin, refY, "rgb(255,0,0)", Math.max(4, (int) (5 * zoom)), "8,6");
                }
            }
            // Weekly load labels on the top chart
            if (!currentShowHrAvg) {
                // Weekly load labels from 0 to maxWeeklyLoad in quarters, skipped when the bpm
                // axis takes the left side.
                for (int i = 0; i <= 4; i++) {
                    svg.append(String.format(Locale.US,
                            "  <text x=\"%d\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"end\">%d</text>\n",
                            leftMargin - 8, (4 - i) * topChartHeight / 4f + topMargin + labelFontSize / 3, labelFontSize, textColor,
                            (int) (i * maxWeeklyLoad / 4.0)));
                }
            }
        }

        // Grid lines for both charts
        for (int i = 1; i <= 4; i++) {
            // Dashed grid lines at the top three quarter marks of each panel are drawn after the
            // bars, so they show on top of them.
            float yPos = (4 - i) * topChartHeight / 4f + topMargin;
            appendLine(svg, leftMargin, yPos, chartWidth - rightMargin, yPos, gridColor, 1, "5,3");
        }
        for (int i = 1; i <= 4; i++) {
            float yPos = (4 - i) * bottomChartHeight / 4f + lowerChartTop;
            appendLine(svg, leftMargin, yPos, chartWidth - rightMargin, yPos, gridColor, 1, "5,3");
        }

        // --- ACWR layers ---
        if (currentShowAcwrPol) {
            // Band edges sit at 0.32 and 0.52 of the panel height, which are 0.8 / 2.5 and 1.3 /
            // 2.5.
            if (viewMode != 4) {
                // Sweet-spot band (ratio 0.8 to 1.3 on the 0 to 2.5 scale)
                float chartBottomY = topMargin + topChartHeight;
                double bandHeight = topChartHeight;
                // With a 430 px panel and baseline 455, the edges land at 317.4 and 231.4, so the
                // band is 86 px tall.
                float lowerBound = Math.max(topMargin, Math.min(chartBottomY, chartBottomY - (float) (0.32 * bandHeight)));
                float upperBound = Math.max(topMargin, Math.min(chartBottomY, chartBottomY - (float) (bandHeight * 0.52)));
                // Min and max sort the two clamped edges, so bandSize is never negative even when
                // clamping squeezes them.
                float bandTop = Math.min(lowerBound, upperBound);
                float bandBottom = Math.max(lowerBound, upperBound);
                float bandSize = bandBottom - bandTop;
                if (bandSize > 0) {
                    svg.append(String.format(Locale.US,
                            "  <rect x=\"%d\" y=\"%.1f\" width=\"%d\" height=\"%.1f\" fill=\"%s\" fill-opacity=\"%.1f\"/>\n",
                            leftMargin, bandTop, plotWidth, bandSize, scoreColor, 0.3f));
                    appendLine(svg, leftMargin, bandTop, chartWidth - rightMargin, bandTop, scoreColor, 4, null);
                    appendLine(svg, leftMargin, bandBottom, chartWidth - rightMargin, bandBottom, scoreColor, 4, null);
                    // The three zone captions are centered above, inside and below the band, each
                    // at the middle of its own stretch of the panel.
                    float zoneBottomY = (chartBottomY - bandBottom) / 2 + bandBottom;
                    float zoneLabelX = plotWidth / 2 + leftMargin;
                    float textOffset = labelFontSize / 3;
                    svg.append(String.format(Locale.US,
                            "  <text x=\"%.1f\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"middle\">high / injury risk</text>\n",
                            zoneLabelX, (bandTop - topMargin) / 2 + topMargin + textOffset, labelFontSize, textColor));
                    svg.append(String.format(Locale.US,
                            "  <text x=\"%.1f\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"middle\">sweet spot</text>\n",
                            zoneLabelX, bandSize / 2 + bandTop + textOffset, labelFontSize, textColor));
                    svg.append(String.format(Locale.US,
                            "  <text x=\"%.1f\" y=\"%.1f\" font-size=\"%d\" fill=\"%s\" text-anchor=\"middle\">low / under-training</text>\n",
                            zoneLabelX, zoneBottomY + textOffset, labelFontSize, textColor));
                }
            }
            if (viewMode != 4 && originalHrData != null && !originalHrData.isEmpty() && maxLoad > 0) {
                float pointStartX = leftMargin + gapWidth / 2 + barWidth / 2;
                int acwrBottomY = topMargin + topChartHeight;
                // Index 1 is drawn solid and index 0 dashed, both in textColor and on a 0 to
                // maxTrimpValue scale.
                drawSeriesPolyline(svg, dates, originalHrData, 1, topMargin, topChartHeight, pointStartX, barWidth, gapWidth,
                        acwrBottomY, maxTrimpValue, textColor, null, circleRadius);
                drawSeriesPolyline(svg, dates, originalHrData, 0, topMargin, topChartHeight, pointStartX, barWidth, gapWidth,
                        acwrBottomY, maxTrimpValue, textColor, "8,6", circleRadius);
                // Ratio values (index 2), drawn on a 0 to 2.5 scale
                Map<LocalDate, Double> acwrByDay = new HashMap<>();
                // Ratios at index 2 are collected by date; missing, short or non-positive entries
                // leave the date out and cause a break in the line.
                for (Map.Entry<LocalDate, double[]> entry : originalHrData.entrySet()) {
                    double[] value = entry.getValue();
                    if (value != null && value.length > 2) {
                        double ratio = value[2];
                        if (ratio > 0.0) {
                            acwrByDay.put(entry.getKey(), ratio);
                        }
                    }
                }
                if (!acwrByDay.isEmpty()) {
                    Float prevX = null;
                    Float prevY = null;
                    LocalDate prevDate = null;
                    for (int i = 0; i < dates.size(); i++) {
                        LocalDate date = dates.get(i);
                        float x = i * circleSpacing + pointStartX;
                        Double acwr = acwrByDay.get(date);
                        if (acwr != null) {
                            // Ratio scale 0 to 2.5: a ratio of 1.25 on a 430 px panel gives y 455
                            // - 215 = 240, and ratios above 2.5 clamp to topMargin.
                            float y = Math.max(topMargin, Math.min(acwrBottomY, acwrBottomY - (float) (topChartHeight * (acwr / 2.5))));
                            if (prevX != null && prevY != null && prevDate != null) {
                                appendLine(svg, prevX, prevY, x, y, scoreColor, 4, null);
                            }
                            prevX = x; prevY = y; prevDate = date;
                        } else {
                            prevX = null; prevY = null; prevDate = null;
                        }
                    }
                    // Circle pass after the line so the dots cover the segment ends.
                    for (int i = 0; i < dates.size(); i++) {
                        LocalDate date = dates.get(i);
                        float x = i * circleSpacing + pointStartX;
                        Double acwr = acwrByDay.get(date);
                        if (acwr != null) {
                            float y = Math.max(topMargin, Math.min(acwrBottomY, acwrBottomY - (float) (topChartHeight * (acwr / 2.5))));
                            svg.append(String.format(Locale.US,
                                    "  <circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" fill=\"%s\"/>\n", x, y, circleRadius, scoreColor));
                        }
                    }
                }
            }
            if (currentShowAcwrDash) {
                // Lower-panel line of percentage values from acwrList, matched to dates by list
                // position and needing at least two entries.
                if (acwrList != null && acwrList.size() >= 2) {
                    float pointStartX = leftMargin + gapWidth / 2 + barWidth / 2;
                    int lowerBottomY = lowerChartTop + bottomChartHeight;
                    Float prevX = null;
                    Float prevY = null;
                    LocalDate prevDate = null;
                    for (int i = 0; i < dates.size(); i++) {
                        LocalDate date = dates.get(i);
                        float x = (barWidth + gapWidth) * i + pointStartX;
                        DatedValue level = i < acwrList.size() ? acwrList.get(i) : null;
                        if (level != null) {
                            // A value of 75 on the 430 px lower panel gives y 925 - 322.5 = 602.5.
                            float y = Math.max(lowerChartTop, Math.min(lowerBottomY, lowerBottomY - (float) (level.value / 100.0 * bottomChartHeight)));
                            if (prevX != null && prevY != null && prevDate != null) {
                                appendLine(svg, prevX, prevY, x, y, scoreColor, 4, null);
                            }
                            prevX = x; prevY = y; prevDate = date;
                        } else {
                            prevX = null; prevY = null; prevDate = null;
                        }
                    }
                    for (int i = 0; i < dates.size(); i++) {
                        float x = (barWidth + gapWidth) * i + pointStartX;
                        DatedValue level = i < acwrList.size() ? acwrList.get(i) : null;
                        if (level != null) {
                            float y = Math.max(lowerChartTop, Math.min(lowerBottomY, lowerBottomY - (float) (level.value / 100.0 * bottomChartHeight)));
                            svg.append(String.format(Locale.US,
                                    "  <circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" fill=\"%s\"/>\n", x, y, circleRadius, scoreColor));
                        }
                    }
                }
                if (weeklyDurations != null && !weeklyDurations.isEmpty()) {
                    // The three-zone percentage series come from zoneByDay, drawn only when weekly
                    // durations exist.
                    drawRhrSeries(svg, dates, zoneByDay, lowerChartTop, bottomChartHeight, barWidth, gapWidth, circleRadius);
                }
            } else if (scoreLevels != null && !scoreLevels.isEmpty()) {
                // With show7day off, the lower panel shows the score and zone level series
                // instead; each call returns early when its list has fewer than two values.
                drawLevelCircles(svg, dates, scoreLevels, lowerChartTop, bottomChartHeight, barWidth, gapWidth, circleRadius, "score");
                drawLevelCircles(svg, dates, lowLevels, lowerChartTop, bottomChartHeight, barWidth, gapWidth, circleRadius, "low");
                drawLevelCircles(svg, dates, moderateLevels, lowerChartTop, bottomChartHeight, barWidth, gapWidth, circleRadius, "moderate");
                drawLevelCircles(svg, dates, highLevels, lowerChartTop, bottomChartHeight, barWidth, gapWidth, circleRadius, "high");
            }
        }

        // --- Resting heart rate layers (top chart) ---
        if (currentShowHrAvg && rhrData != null && !rhrData.isEmpty()) {
            // The bpm axis is drawn on the left, which is why the load label blocks above are
            // skipped when this layer is on.
            drawBpmAxis(svg, dates, rhrData, topMargin, topChartHeight, barWidth, gapWidth, circleRadius, rhrRange);
        }
        if (currentShowHrPol && rhrData != null && !rhrData.isEmpty()) {
            float pointStartX = leftMargin + gapWidth / 2 + barWidth / 2;
            int rhrBottomY = topMargin + topChartHeight;
            double rhrMin = rhrRange[0];
            double rhrValRange = rhrRange[1] - rhrMin;
            if (rhrValRange > 0) {
                drawDashedSeries(svg, dates, rhrData, 1, topMargin, topChartHeight, pointStartX, barWidth, gapWidth, rhrValRange, rhrBottomY, rhrMin, orangeColor, "dashed", 1.0);
                drawDashedSeries(svg, dates, rhrData, 2, topMargin, topChartHeight, pointStartX, barWidth, gapWidth, rhrValRange, rhrBottomY, rhrMin, orangeColor, "solid", 1.0);
                // The dotted copy of series 2 uses valueScale 6.0, which adds 5 to each value, so
                // it runs slightly above the solid line.
                drawDashedSeries(svg, dates, rhrData, 2, topMargin, topChartHeight, pointStartX, barWidth, gapWidth, rhrValRange, rhrBottomY, rhrMin, highColor, "dotted", 6.0);
            }
        }

        // --- HRV layers (top chart) ---
        if (currentShowHrMinMax && hrvData != null && !hrvData.isEmpty()) {
            // Daily HRV markers with the "ms" scale on the right of the upper panel.
            drawTrimpBars(svg, dates, hrvData, topMargin, topChartHeight, barWidth, gapWidth, circleRadius, hrvRange);
        }
        if (currentShowScore && hrvData != null && !hrvData.isEmpty()) {
            // HRV trend lines; they share the right-side "ms" scale.
            drawHeartRateAxis(svg, dates, hrvData, topMargin, topChartHeight, barWidth, gapWidth, hrvRange);
        }

        // Date labels below the bottom axis
        ArrayList<DayLoad> labelLoads = new ArrayList<>();
        // Placeholder day loads with zero values are built only to carry the label that DayLoad
        // provides for each date.
        for (LocalDate date : dates) {
            labelLoads.add(new DayLoad(date, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
        }
        // Labels hang below the x axis, spaced by labelFreq.
        drawDateLabels(svg, labelLoads, axisY, barWidth, gapWidth, labelFreq);
        
        svg.append("</svg>");
        
        // The markup is kept in lastSvg before parsing, so it is available even when parsing
        // fails.
        lastSvg = svg.toString();
        try {
            return SvgDocument.fromString(lastSvg);
        } catch (Exception e) {
            // Parse errors are logged and reported to the caller as null.
            AppLogger.error("TrimpChartGenerator", "Error creating SVG", e);
            return null;
        }
    }
}
