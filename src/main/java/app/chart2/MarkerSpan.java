/*
 * Replaces a span of text with a drawn legend marker: a horizontal line, circle or square. It uses
 * a private copy of the given paint. getSize reserves a fixed width, and draw paints the shape
 * centred in that width.
 */
package app.chart2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class MarkerSpan extends ReplacementSpan {
    public final Paint paint;
    public final MarkerShape shape;
    public final float scale;
    public final float markerWidth;

    public MarkerSpan(Paint paint, MarkerShape shape, float density) {
        // Copies the paint so that changing its style and antialiasing doesn't change the caller's
        // paint.
        Paint p = new Paint(paint);
        this.paint = p;
        p.setAntiAlias(true);
        p.setStyle(shape == MarkerShape.LINE ? Paint.Style.STROKE : Paint.Style.FILL);
        this.shape = shape;
        this.scale = density;
        // The marker width scales with density. For example, at density 2 a LINE takes 140 px and
        // the other shapes take 40 px.
        this.markerWidth = shape == MarkerShape.LINE ? 70.0f * density : 20.0f * density;
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Only the width is reported; fm is left unchanged, so line height comes from the
        // surrounding text.
        return (int) this.markerWidth;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float cy = (top + bottom) / 2.0f;
        // Branches on the ordinal, so the cases depend on MarkerShape's declaration order: LINE,
        // CIRCLE_MARKER, SQUARE_MARKER.
        switch (this.shape.ordinal()) {
            case 0:
                // The line is inset 4 units at each end. At density 2 it runs from x+8 to x+132.
                canvas.drawLine(x + (4.0f * this.scale), cy, (x + this.markerWidth) - (4.0f * this.scale), cy, this.paint);
                return;
            case 1:
                canvas.drawCircle((this.markerWidth / 2.0f) + x, cy, 5.0f * this.scale, this.paint);
                return;
            case 2:
                float half = 5.0f * this.scale;
                float cx = x + (this.markerWidth / 2.0f);
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, this.paint);
                return;
            default:
                return;
        }
    }
}
