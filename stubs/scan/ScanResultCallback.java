package scan;

/** Stands for zxing-android-embedded CaptureManager's BarcodeCallback; manager is its CaptureManager. */
public final class ScanResultCallback {
    public Object manager;
}
