/*
 * Mutable set of public fields holding one zone chart's data, scaling, visible range, selection
 * and TRIMP method; it has no logic, so callers must keep the fields consistent themselves.
 */
package app.chart2;

import android.graphics.Color;

import app.device.ExpFit;
import app.trimp.TrimpModel;

public final class ZoneChartState {
    public double[] values;
    public double baseline;
    public TrimpModel renderer;

    public double scale;
    public double offset;
    /**
     * -1 means no index has been set yet; touchedIndex uses the same convention.
     */
    public int firstIndex = -1;
    public int lastIndex = -1;

    public int zoneCount;
    public float zoneHeight;

    public int visibleStartOffset;
    public int visibleEndOffset;

    public boolean dirty;
    public boolean animate = true;

    public int selectedIndex;
    public int touchedIndex = -1;

    public TrimpMethod method;

    public int dayCount;

    public ExpFit dataSeries;

    /** PAI calibration factor that scales the PAI curve. */
    public double paiScale;

    public ZoneChartState() {
        Color.argb(64, 0, 255, 0);
        Color.argb(64, 255, 255, 0);
        Color.argb(64, 255, 0, 0);
        Color.rgb(255, 165, 0);
    }
}
