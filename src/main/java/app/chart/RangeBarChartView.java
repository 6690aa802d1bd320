/*
 * Draws the inherited heart-rate chart, then shades a span of minutes on the day that begins at
 * dayStartMs. Setting rangeStartMinute, rangeEndMinute and dayStartMs does not trigger a redraw by
 * itself. onDraw splits a span that wraps past midnight in two and passes each part to drawRange,
 * which clamps it to the plot. onTouchEvent only tracks gestures to tell the parent when to stop
 * intercepting, then hands every event on to the chart.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.Collections;

import app.analysis.MetricType;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.analysis.SessionChartView;

/**
 * Heart-rate chart that shades a span of minutes of the day (wrapping past midnight) and keeps
 * the parent from intercepting horizontal drags and multi-finger gestures.
 */
public final class RangeBarChartView extends SessionChartView {

    public int rangeStartMinute;
    public int rangeEndMinute;
    /** Epoch millis of minute 0 of the shaded day; nothing is shaded while it is 0. */
    public long dayStartMs;
    public final Paint shadePaint = new Paint();
    public final int touchSlop;
    public float downX;
    public float downY;
    public boolean dragging;

    public RangeBarChartView(Context context) {
        super(context, null);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // primary colour at ~20 % alpha
        TypedValue primary = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        shadePaint.setColor((primary.data & 0x00FFFFFF) | 0x33000000);
        setActiveMetrics(Collections.singletonList(MetricType.HR));
        setCompressGaps(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dayStartMs == 0L) {
            return;
        }
        // The horizontal margin around the centred content is reused as the top margin, and
        // another 28 dp, scaled by screen density, is kept free at the bottom.
        float plotLeft = (getWidth() - getContentWidth()) / 2f;
        float plotRight = plotLeft + getContentWidth();
        float plotBottom = getHeight() - plotLeft - 28f
                * getResources().getDisplayMetrics().density;
        // Equal start and end lands here and shades nothing, because drawRange then gets x1 equal
        // to x0.
        if (rangeStartMinute <= rangeEndMinute) {
            drawRange(canvas, rangeStartMinute, rangeEndMinute, plotLeft, plotRight, plotBottom);
        } else { // crosses midnight: two shaded spans
            // Example: 1320 to 420 (22:00 to 07:00) shades minutes 0 to 420 and 1320 to 1440 of
            // the same day.
            drawRange(canvas, 0, rangeEndMinute, plotLeft, plotRight, plotBottom);
            drawRange(canvas, rangeStartMinute, 1440, plotLeft, plotRight, plotBottom);
        }
    }

    public final void drawRange(Canvas canvas, int start, int end,
                                float plotLeft, float plotRight, float plotBottom) {
        // clamp the span to the plot area
        float x0 = Math.max(plotLeft, timeToX(start * 60_000L + dayStartMs));
        float x1 = Math.min(plotRight, timeToX(end * 60_000L + dayStartMs));
        // False when, after clamping, the span lies wholly outside the visible plot, so nothing is
        // drawn.
        if (x1 > x0) {
            canvas.drawRect(x0, plotLeft, x1, plotBottom, shadePaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // keep the parent from taking over horizontal drags and multi-finger gestures
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Decides once per gesture, only for one finger, and only after moving past the
                // touch slop; a mostly vertical move leaves the parent free to intercept.
                if (!dragging && event.getPointerCount() == 1) {
                    float dx = Math.abs(event.getX() - downX);
                    float dy = Math.abs(event.getY() - downY);
                    if (Math.max(dx, dy) > touchSlop) {
                        dragging = true;
                        if (dx > dy && getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger always claims the gesture, whatever direction it moves.
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Always forwarded, so the inherited chart receives every event, claimed or not.
        return super.onTouchEvent(event);
    }
}
