package app.dispatch;

/** Stands for zxing-android-embedded's RawImageData. */
public final class RawImage {
    public byte[] bytes;
    public int width;
    public int height;
}
