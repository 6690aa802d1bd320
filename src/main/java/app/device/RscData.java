package app.device;

/**
 * Running Speed and Cadence (0x1814) state of one device, kept in BleDevice and its JSON ("rsc").
 * active/paused/cancelled belong to the info sheet's subscription attempt; the rest is the last
 * RSC measurement. NaN marks a value never received.
 */
public final class RscData {
    public boolean active;
    public boolean paused;
    public boolean cancelled;
    public boolean attempted;
    public boolean timedOut;
    public int featureBitmap = -1;
    public int cadence = -1;
    public boolean running;
    public boolean contact;
    public boolean calibrating;
    public float speedMps = Float.NaN;
    public float strideMetres = Float.NaN;
    public long totalDistanceMetres = -1L;
    public long lastTimestampMs;
}
