/*
 * Holds a styled text, a label kept as an Object though the constructor takes a CharSequence, and
 * a string key.
 */
package app.chart2;

import android.text.SpannableString;

public final class SpannedLabel {
    public final SpannableString text;
    public final Object label;
    public final String key;

    public SpannedLabel(SpannableString text, CharSequence label, String key) {
        this.text = text;
        this.label = label;
        this.key = key;
    }
}
