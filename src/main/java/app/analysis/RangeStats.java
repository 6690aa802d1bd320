/*
 * Plain mutable holder for a range's samples, time bounds, duration and average heart rate.
 */
package app.analysis;

import java.util.ArrayList;

public final class RangeStats {

    public ArrayList samples;
    public long startMillis;
    public long endMillis;
    public long durationMillis;
    public double avgHr;

}
