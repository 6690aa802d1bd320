package app.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.cydarel.paiesque.R;

/**
 * A custom view that renders a horizontal 3-segment colored zone bar
 * (green / yellow / red) with a triangle marker at the current value.
 *
 * <p>The bar is divided into three segments whose widths are proportional
 * to the configured thresholds.  A filled triangle marks
 * the current marker value.
 */
public final class ZoneBarView extends View {

    /**
     * Thresholds are expected in ascending order, min ≤ midLow ≤ midHigh ≤ max. With the defaults
     * the range is 130, so green, yellow and red take 60/130 ≈ 46%, 30/130 ≈ 23% and 40/130 ≈ 31%
     * of the width.
     */
    public float min   = 60f;

    public float midLow   = 120f;

    public float midHigh  = 150f;

    public float max = 190f;

    public float markerValue = 60f;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int barHeight = 20;
    public final int greenColor;
    public final int yellowColor;
    public final int redColor;
    public final int lineColor;
    public final int textColor;
    public final int markerColor;

    /**
     * Instantiates a new zone bar view.
     *
     * @param context the context
     */
    public ZoneBarView(Context context) {
        super(context);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Resolve theme colors
        greenColor   = ContextCompat.getColor(context, R.color.green);
        yellowColor  = ContextCompat.getColor(context, R.color.average_yellow);
        redColor     = ContextCompat.getColor(context, R.color.high_red);
        lineColor    = Color.argb(180, 255, 255, 255);
        textColor    = ContextCompat.getColor(context, R.color.text_secondary);
        markerColor  = Color.WHITE;

        // Convert sizes using context
        barHeight = dpToPx(context, 20);
        textPaint.setColor(textColor);
        textPaint.setTextSize(dpToPx(context, 10));
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(context, 2));
        linePaint.setColor(lineColor);

        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(dpToPx(context, 8));
        markerPaint.setColor(markerColor);
    }

    /**
     * Dp to px.
     *
     * @param context the context
     * @param dp      the dp
     * @return the int
     */
    public static int dpToPx(Context context, int dp) {
        // The result is rounded, e.g. 20 dp at density 2.75 gives 55 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int left = getPaddingLeft();
        // Leaves 14 dp above the bar for the triangle marker.
        int top = getPaddingTop() + dpToPx(getContext(), 14);
        int bottom = top + barHeight;

        float range = max - min;
        // A zero or negative range would divide by zero or flip the segments, so nothing is drawn.
        if (range <= 0) return;

        float leftX   = left;
        // Example with a width of 260 px and the defaults: splitX = left + 60/130·260 = left +
        // 120, and splitX2 = left + 180.
        float splitX  = left + (midLow - min) / range * w;
        float splitX2 = left + (midHigh - min) / range * w;
        float rightX  = left + w;

        // Filled segments
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(greenColor);
        canvas.drawRect(leftX, top, splitX, bottom, fillPaint);

        fillPaint.setColor(yellowColor);
        canvas.drawRect(splitX, top, splitX2, bottom, fillPaint);

        fillPaint.setColor(redColor);
        canvas.drawRect(splitX2, top, rightX, bottom, fillPaint);

        // Separator lines
        canvas.drawLine(splitX, top, splitX, bottom, linePaint);
        canvas.drawLine(splitX2, top, splitX2, bottom, linePaint);

        // White vertical line at the marker position
        float lineX = left + (markerValue - min) / range * w;
        // The marker is clamped to the bar, so 200 with max 190 sits on the right edge and 40 sits
        // on the left edge.
        lineX = Math.max(left, Math.min(left + w, lineX));
        markerPaint.setStyle(Paint.Style.STROKE);
        // The style and stroke are set again on every draw because the same paint is switched to
        // FILL for the triangle below.
        markerPaint.setStrokeWidth(dpToPx(getContext(), 8));
        canvas.drawLine(lineX, top, lineX, bottom, markerPaint);

        // White filled triangle above the bar, its base on the bar's top edge
        markerPaint.setStyle(Paint.Style.FILL);
        float markerSize = dpToPx(getContext(), 14);
        float tipY  = top - markerSize;
        // baseY equals top, so the triangle's base lies on the bar's top edge. The triangle is 14
        // dp tall and 28 dp wide.
        float baseY = tipY + markerSize;
        Path triangle = new Path();
        triangle.moveTo(lineX, tipY);
        triangle.lineTo(lineX - markerSize, baseY);
        triangle.lineTo(lineX + markerSize, baseY);
        triangle.close();
        canvas.drawPath(triangle, markerPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always the bar plus 30 dp. The width takes the spec size whatever its
        // mode.
        int heightPx = barHeight + dpToPx(getContext(), 30);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightPx);
    }
}
