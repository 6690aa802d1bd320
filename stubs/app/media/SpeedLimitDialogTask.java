package app.media;

/** Stands for Media3's sequence-loader restart callback: its loader and the summed duration. */
public final class SpeedLimitDialogTask {
    public DeviceListTask sequence;
    public long totalDuration;
}
