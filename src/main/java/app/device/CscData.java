package app.device;

/**
 * Cycling Speed and Cadence (0x1816) state of one device, kept in BleDevice and its JSON ("csc").
 * NaN marks a value never received.
 */
public final class CscData {
    public boolean active;
    public boolean paused;
    public boolean attempted;
    public boolean timedOut;
    public boolean gotFirstNotification;
    public int featureBitmap = -1;
    public double crankRpm = Double.NaN;
    public double speedMps = Double.NaN;
    public long lastTimestampMs;
}
