/*
 * Builds the colours, text colour and screen density that chart legends use, and offers helpers
 * for legend text. The constructor resolves everything once from the activity's resources and
 * theme. appendWithMarker uses the stored density, so it needs a constructed instance. createPaint
 * and bold are static helpers.
 */
package app.chart2;

import android.content.res.TypedArray;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import app.color.ColorResolver;
import app.listeners2.ResultConsumer;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

public final class ChartStyles {
    public final int greenColor;
    public final int yellowColor;
    public final int redColor;
    public final int textColor;
    public final float density;
    public final ResultConsumer labelFactory;

    public ChartStyles(MainActivity activity, ResultConsumer labelFactory) {
        this.greenColor = ColorResolver.getColor(activity, R.color.green);
        this.yellowColor = ColorResolver.getColor(activity, R.color.average_yellow);
        this.redColor = ColorResolver.getColor(activity, R.color.high_red);
        // Reads one theme attribute into a TypedArray. The default below is used when the theme
        // doesn't set it.
        TypedArray a = activity.obtainStyledAttributes(new int[]{16842806});
        this.textColor = a.getColor(0, -16777216);
        // Recycle the TypedArray only after getColor, because reading it after recycle is not
        // allowed.
        a.recycle();
        // Pixels per density unit, passed to MarkerSpan to scale marker sizes.
        this.density = activity.getResources().getDisplayMetrics().density;
        this.labelFactory = labelFactory;
    }

    public final void appendWithMarker(SpannableStringBuilder spannableStringBuilder, Paint markerPaint, String text) {
        spannableStringBuilder.append(" ");
        // Points at the single space just appended, so the marker span replaces exactly that one
        // character in front of the text.
        int start = spannableStringBuilder.length() - 1;
        spannableStringBuilder.setSpan(new MarkerSpan(markerPaint, MarkerShape.LINE, this.density), start, spannableStringBuilder.length(), 33);
        spannableStringBuilder.append(text);
    }

    /**
     * A null dashEffect gives a solid line, since setPathEffect(null) clears any path effect.
     */
    public static Paint createPaint(int color, float strokeWidth, DashPathEffect dashEffect) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setPathEffect(dashEffect);
        paint.setAntiAlias(true);
        return paint;
    }

    public static SpannableString bold(String text) {
        SpannableString spanned = new SpannableString(text);
        // The style span runs over the whole string, from 0 to its length.
        spanned.setSpan(new StyleSpan(1), 0, text.length(), 33);
        return spanned;
    }
}
