/*
 * A mutable accumulator for one track. It holds the starting coordinate, a remote flag and an id,
 * along with running elevation and speed extremes, times, distance and the collected samples.
 */
package app.analysis;

import java.util.ArrayList;

public final class SampleStats {
    public final double startLat;
    public final double startLon;
    public final boolean isRemote;
    public final long trackId;
    public double sum;
    /**
     * The extremes start as NaN and firstIndex as -1 until a sample sets them. The times and
     * distance start at zero.
     */
    public double minElevation = Double.NaN;
    public int firstIndex = -1;
    public double maxElevation = Double.NaN;
    public double minSpeed = Double.NaN;
    public long startTime = 0;
    public double maxSpeed = Double.NaN;
    public long lastTime = 0;
    public double elapsed = 0;
    public boolean complete = false;
    public final ArrayList samples = new ArrayList<>();
    public double distance = 0;
    public boolean visible = true;

    public SampleStats(double lat, double lon, boolean isRemote, long trackId) {
        this.startLat = lat;
        this.startLon = lon;
        this.isRemote = isRemote;
        this.trackId = trackId;
    }
}
