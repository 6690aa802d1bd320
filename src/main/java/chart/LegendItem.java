/*
 * Immutable holder for a legend's title, subtitle and unit text, set once by the constructor.
 */
package chart;

/**
 * Legend data for chart display.
 */
public final class LegendItem {
    public final CharSequence titleText;
    public final CharSequence subtitleText;
    public final String unit;

    public LegendItem(CharSequence titleText, CharSequence subtitleText, String unit) {
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.unit = unit;
    }
}
