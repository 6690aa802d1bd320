/*
 * Draws a three-part stacked bar: each of values[0..2] gets a width proportional to its share of
 * the total, in fixed colours and in order. Each part's number is centred inside it when it fits.
 * Callers set values, showPercent and showDivider and then invalidate, and values must hold at
 * least three entries. The view takes the given width and its 28 dp minimum height.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

import org.cydarel.paiesque.R;

import d0.b_2;

public final class SegmentBarView extends View {
    public final int[] segmentColors;
    public final Paint fillPaint = new Paint(1);
    public final Paint labelPaint = new Paint(1);
    public final Paint dividerPaint = new Paint(1);
    public final RectF segmentRect = new RectF();
    public double[] values;
    public boolean showPercent;
    public boolean showDivider;

    public SegmentBarView(Context context) {
        super(context);
        // One colour per segment, in the same order as values.
        this.segmentColors = new int[]{b_2.a(context, R.color.green), b_2.a(context, R.color.average_yellow), b_2.a(context, R.color.high_red)};
        this.labelPaint.setColor(-15000805);
        this.labelPaint.setTextSize(TypedValue.applyDimension(2, 13.0f, getResources().getDisplayMetrics()));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.dividerPaint.setStyle(Paint.Style.STROKE);
        this.dividerPaint.setColor(-15000805);
        this.dividerPaint.setStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
        this.dividerPaint.setPathEffect(new DashPathEffect(new float[]{12.0f, 8.0f}, 0.0f));
        setMinimumHeight(Math.round(28.0f * getResources().getDisplayMetrics().density));
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        // A null array, or a total of zero or less, draws nothing, which also keeps the width
        // division below from dividing by zero.
        if (this.values == null) {
            return;
        }
        double dj = this.values[0] + this.values[1] + this.values[2];
        if (dj <= 0.0d) {
            return;
        }
        float viewWidth = getWidth();
        float yb = getHeight();
        float left = 0.0f;
        for (int i = 0; i < 3; i++) {
            // Example: values {30, 50, 20} on a 400 px view give widths of 120, 200 and 80.
            float segWidth = (float) ((this.values[i] * ((double) viewWidth)) / dj);
            // Parts of zero or less are skipped without advancing left, so the next part starts
            // where the last drawn one ended.
            if (!(segWidth <= 0.0f)) {
                this.fillPaint.setColor(this.segmentColors[i]);
                float right = left + segWidth;
                this.segmentRect.set(left, 0.0f, right, yb);
                canvas.drawRect(this.segmentRect, this.fillPaint);
                if (this.showDivider) {
                    // A dashed outline, inset by 1 px on each side, marks every drawn segment.
                    canvas.drawRect(this.segmentRect.left + 1.0f, 1.0f, this.segmentRect.right - 1.0f, yb - 1.0f, this.dividerPaint);
                }
                // The value prints as stored: showPercent only appends a percent sign and does not
                // divide by the total.
                String str = this.showPercent ? String.format(Locale.US, "%.0f %%", Double.valueOf(this.values[i])) : String.format(Locale.US, "%.0f", Double.valueOf(this.values[i]));
                // A label is drawn only if the segment is wider than the text plus 8 px, so narrow
                // segments stay unlabelled.
                if (this.labelPaint.measureText(str) + 8.0f < segWidth) {
                    float centerX = left + (segWidth / 2.0f);
                    // Subtracting half of ascent plus descent centres the text vertically on the
                    // middle of the bar.
                    float centerY = (yb / 2.0f) - ((this.labelPaint.ascent() + this.labelPaint.descent()) / 2.0f);
                    canvas.drawText(str, centerX, centerY, this.labelPaint);
                }
                left = right;
            }
        }
    }

    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumHeight());
    }
}
