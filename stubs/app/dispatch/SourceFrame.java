package app.dispatch;

/** Stands for zxing-android-embedded's SourceData: the frame, its rotation and image format. */
public final class SourceFrame {
    public RawImage data;
    public int rotation;
    public int imageFormat;
}
