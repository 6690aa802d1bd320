package chart;

import android.graphics.Color;

/**
 * Mutable chart style settings.
 */
public final class ChartStyle {

    public int gridCount;
    public int barHeight;
    public int lineWidth;
    public int lineHeight;
    public float alpha;
    public boolean showLabels;
    public double maxValue;
    public double minValue;
    public double scale;
    public int barWidth;
    /**
     * Starts at -1, which no list index can be, so no item counts as selected at first.
     */
    public int selectedIndex = -1;

    /**
     * Constructor that creates an empty chart style.
     */
    public ChartStyle() {
        // Colour values are computed but not kept
        Color.argb(64, 0, 255, 0);
        Color.argb(64, 255, 255, 0);
        Color.argb(64, 255, 0, 0);
        Color.rgb(255, 165, 0);
    }
}
