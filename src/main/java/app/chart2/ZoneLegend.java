package app.chart2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.function.Consumer;

/**
 * Shared parts of the zone sections of the main-screen legend: the bold header style and the
 * styler that colours zone names in a finished body text.
 */
public final class ZoneLegend {
    public final Context context;
    public final Consumer<Object> styler;

    public ZoneLegend(Context context, Consumer<Object> styler) {
        this.context = context;
        this.styler = styler;
    }

    /** The text in bold, over its whole length. */
    public static SpannableString header(String text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
