/*
 * Draws one horizontal scale for a night reading, its average and a normal range. A faint track
 * carries the range as a tinted band with its bounds printed below, the average as a filled dot
 * and the night as a ring, each labelled above. The scale is fitted in onDraw to whichever of the
 * four values are non-null, so any mix of nulls draws; callers only set the fields and invalidate.
 * The height is fixed at the constructor's minimum: the marker band plus two text rows.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

import org.cydarel.paiesque.R;

public final class RangeChartView extends View {
    public final Paint trackPaint = new Paint(1);
    public final Paint rangePaint = new Paint(1);
    public final Paint averagePaint = new Paint(1);
    public final Paint nightPaint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final float markerRadius;
    public final float textHeight;
    public Double average;
    public Double normalHigh;
    public Double normalLow;
    public Double night;

    public RangeChartView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        TypedValue theme = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorOnSurface, theme, true);
        int textColor = theme.data;
        TypedValue theme2 = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorPrimary, theme2, true);
        int primaryColor = theme2.data;
        // Both tints keep the theme colour and replace its alpha: 0x1F for the track and 0x66 for
        // the range band.
        int trackAlphaColor = (textColor & 0x00FFFFFF) | 0x1F000000;
        trackPaint.setColor(trackAlphaColor);
        int rangeAlphaColor = (primaryColor & 0x00FFFFFF) | 0x66000000;
        rangePaint.setColor(rangeAlphaColor);
        averagePaint.setColor(textColor);
        nightPaint.setColor(textColor);
        nightPaint.setStyle(Paint.Style.STROKE);
        nightPaint.setStrokeWidth(2.0f * density);
        textPaint.setColor(textColor);
        textPaint.setTextSize(TypedValue.applyDimension(2, 13.0f, getResources().getDisplayMetrics()));
        // A 22 dp length that onDraw uses as the height of the marker band.
        markerRadius = density * 22.0f;
        // One text row is the font spacing plus 2 dp; one row sits above the band and one below
        // it.
        textHeight = textPaint.getFontSpacing() + (2.0f * density);
        setMinimumHeight(Math.round(markerRadius + (2.0f * textHeight)));
    }

    public static String formatValue(double value) {
        String format = value >= 10.0d ? "%.0f" : "%.1f";
        return String.format(Locale.US, format, Double.valueOf(value));
    }

    /**
     * Keeps text inside the view by clamping x to 0..(width minus text width); text wider than the
     * view starts at 0.
     */
    public final float clampTextX(float desiredX, String text) {
        float textWidth = textPaint.measureText(text);
        float x = Math.max(0.0f, Math.min((float) getWidth() - textWidth, desiredX));
        return x;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float markerDiameter = markerRadius;
        float baseline = textHeight;
        float markerCenterY = baseline + (markerDiameter / 2.0f);
        // Dots are inset from each side by 30 percent of the band height, so markers at the ends
        // of the scale stay inside the view.
        float markerInset = markerDiameter * 0.3f;
        float availableWidth = (float) getWidth() - (2.0f * markerInset);

        // The track covers the middle 60 percent of the band.
        float trackTop = baseline + (markerDiameter * 0.2f);
        float trackBottom = baseline + (markerDiameter * 0.8f);
        canvas.drawRoundRect(0.0f, trackTop, (float) getWidth(), trackBottom, (markerDiameter * 0.2f), (markerDiameter * 0.2f), trackPaint);

        // The bounds start inverted so that any non-null value replaces them. If all four values
        // are null, minBound stays above maxBound and drawing stops after the track.
        double minBound = Double.MAX_VALUE;
        double maxBound = -1.7976931348623157E308d;
        if (normalLow != null) {
            double valueLow = normalLow.doubleValue();
            minBound = Math.min(Double.MAX_VALUE, valueLow);
            double valueLowMax = normalLow.doubleValue();
            maxBound = Math.max(-1.7976931348623157E308d, valueLowMax);
        }
        if (normalHigh != null) {
            double valueHigh = normalHigh.doubleValue();
            minBound = Math.min(minBound, valueHigh);
            double valueHighMax = normalHigh.doubleValue();
            maxBound = Math.max(maxBound, valueHighMax);
        }
        if (average != null) {
            double valueAvg = average.doubleValue();
            minBound = Math.min(minBound, valueAvg);
            double valueAvgMax = average.doubleValue();
            maxBound = Math.max(maxBound, valueAvgMax);
        }
        if (night != null) {
            double valueNight = night.doubleValue();
            minBound = Math.min(minBound, valueNight);
            double valueNightMax = night.doubleValue();
            maxBound = Math.max(maxBound, valueNightMax);
        }
        if (minBound > maxBound) {
            return;
        }

        // Padding is the larger of a quarter of the span and 3 percent of the top value, and at
        // least 1. Example: a range of 55 to 62, average 58 and night 60 give a span of 7 and a
        // quarter of 1.75, while 3 percent of 62 is 1.86. So the padding is 1.86, the scale starts
        // at 53.14, and maxScale holds its width, 10.72. A value v then sits at markerInset + (v -
        // 53.14) * availableWidth / 10.72.
        double padding = Math.max((maxBound - minBound) * 0.25d, Math.max(1.0d, maxBound * 0.03d));
        double minScale = minBound - padding;
        double maxScale = (maxBound + padding) - minScale;

        // Point labels sit above the band; range labels sit below it, offset by the font ascent.
        float textBaseline = baseline - textPaint.descent() - 2.0f;
        float rangeLabelBaseline = baseline + markerDiameter - textPaint.ascent() + 2.0f;
        // The band needs both ends. The low label ends at the band's left edge, and the high label
        // starts at its right edge.
        if (normalLow != null && normalHigh != null) {
            double scaleLowVal = normalLow;
            double scanHighVal = normalHigh;
            double lowPos = (scaleLowVal - minScale) * (double) availableWidth;
            double highPos = (scanHighVal - minScale) * (double) availableWidth;
            canvas.drawRect(markerInset + (float) (lowPos / maxScale), trackTop, markerInset + (float) (highPos / maxScale), trackBottom, rangePaint);

            String lowText = formatValue(normalLow);
            String highText = formatValue(normalHigh);
            float lowX = clampTextX(markerInset + (float) (lowPos / maxScale) - textPaint.measureText(lowText), lowText);
            canvas.drawText(lowText, lowX, rangeLabelBaseline, textPaint);
            float highX = clampTextX(markerInset + (float) (highPos / maxScale), highText);
            canvas.drawText(highText, highX, rangeLabelBaseline, textPaint);
        }

        // Stays -1 when there is no average, which turns off the overlap check below.
        float avgEndX = -1.0f;
        if (average != null) {
            double xPos = (average - minScale) * (double) availableWidth;
            float markerX = (float) (xPos / maxScale) + markerInset;
            canvas.drawCircle(markerX, markerCenterY, markerInset, averagePaint);

            String text = "average " + formatValue(average);
            float textX = clampTextX(markerX - (textPaint.measureText(text) / 2.0f), text);
            canvas.drawText(text, textX, textBaseline, textPaint);
            avgEndX = textX + textPaint.measureText(text);
        }

        if (night != null) {
            double xPos = (night - minScale) * (double) availableWidth;
            float markerX = (float) (xPos / maxScale) + markerInset;
            canvas.drawCircle(markerX, markerCenterY, markerInset * 0.85f, nightPaint);

            String text = "night " + formatValue(night);
            float textWidth = textPaint.measureText(text);
            float textX = clampTextX(markerX - (textWidth / 2.0f), text);
            // Move the night label beside the average label when the two would overlap.
            if (avgEndX >= 0.0f) {
                float avgStartX = avgEndX - textPaint.measureText("average " + formatValue(average));
                // Overlap test with 8 px of slack. On overlap, the night label moves 12 px to the
                // right of the average label if it fits there, otherwise 12 px to its left, and is
                // clamped again.
                if (textX < avgEndX + 8.0f && textX + textWidth > avgStartX - 8.0f) {
                    textX = clampTextX(avgEndX + 12.0f + textWidth <= (float) getWidth() ? avgEndX + 12.0f : avgStartX - 12.0f - textWidth, text);
                }
            }
            canvas.drawText(text, textX, textBaseline, textPaint);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), getSuggestedMinimumHeight());
    }
}
