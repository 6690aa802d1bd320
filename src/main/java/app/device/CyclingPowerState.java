package app.device;

/** Cycling Power (0x1818) state of one device, kept in BleDevice and its JSON ("cyclingPower"). */
public final class CyclingPowerState {
    public boolean attempted;
    public boolean timedOut;
    public int featureBitmap = -1;
    public long lastTimestampMs;
}
