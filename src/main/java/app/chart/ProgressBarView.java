/*
 * Draws a horizontal rounded bar whose fill shows value as a share of maxValue, with an optional
 * vertical marker line. Callers set the public fields and then call invalidate. The height is
 * fixed at the 20 dp minimum, and the width comes from the parent.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import org.cydarel.paiesque.R;

public final class ProgressBarView extends View {
    public final Paint trackPaint = new Paint(1);
    public final Paint fillPaint = new Paint(1);
    public final Paint markerPaint = new Paint(1);
    public double value;
    public double maxValue = 1.0d;
    public double marker = Double.NaN;

    public ProgressBarView(Context context, int fillColor) {
        super(context);
        TypedValue theme = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorOnSurface, theme, true);
        int textColor = theme.data;
        // The track is the onSurface colour with its alpha replaced by 0x1F, giving a faint tint
        // of the text colour.
        int trackColorFinal = (textColor & 0x00FFFFFF) | 0x1F000000;
        trackPaint.setColor(trackColorFinal);
        fillPaint.setColor(fillColor);
        markerPaint.setColor(textColor);
        markerPaint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        setMinimumHeight(Math.round(20.0f * getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float capsule = (float) getWidth();
        float pillHeight = (float) getHeight();
        float radius = 0.25f * pillHeight;
        canvas.drawRoundRect(0.0f, 0.0f, capsule, pillHeight, radius, radius, trackPaint);
        // The ratio is clamped to 0..1: a value of 45 out of 100 on a 400 px view fills 180 px,
        // and any value above max fills the whole track.
        double ratio = Math.max(0.0d, Math.min(1.0d, value / maxValue));
        float fillWidth = (float) (ratio * (double) capsule);
        if (fillWidth > 0.0f) {
            canvas.drawRoundRect(0.0f, 0.0f, fillWidth, pillHeight, radius, radius, fillPaint);
        }
        if (!Double.isNaN(marker)) {
            // NaN means no marker. The marker position is capped at the right edge but not at the
            // left.
            float markerX = (float) (Math.min(1.0d, marker / maxValue) * (double) capsule);
            canvas.drawLine(markerX, -2.0f, markerX, pillHeight + 2.0f, markerPaint);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), getSuggestedMinimumHeight());
    }
}
