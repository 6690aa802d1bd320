package chart;

import android.text.SpannableString;

/**
 * Legend data for chart display.
 */
public final class LegendItem {
    public final SpannableString titleText;
    public final SpannableString subtitleText;
    public final String unit;

    /**
     * The unit is a plain String, kept apart from the styled title and subtitle.
     */
    public LegendItem(SpannableString titleText, SpannableString subtitleText, String unit) {
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.unit = unit;
    }
}
