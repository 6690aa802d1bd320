package app.dispatch;

import decode.DecodeResult;

/** Stands for zxing-android-embedded's BarcodeResult: the decoded result and the camera frame. */
public final class ScanResult {
    public DecodeResult result;
    public SourceFrame sourceFrame;
}
