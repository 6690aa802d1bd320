/*
 * Holds a styled text, a raw ArrayList of spans and a string key. Nothing here checks what the
 * list contains.
 */
package app.chart2;

import android.text.SpannableString;

import java.util.ArrayList;

public final class SpannedLabelList {
    public final SpannableString text;
    public final ArrayList spans;
    public final String key;

    public SpannedLabelList(SpannableString text, ArrayList spans, String key) {
        this.text = text;
        this.spans = spans;
        this.key = key;
    }
}
