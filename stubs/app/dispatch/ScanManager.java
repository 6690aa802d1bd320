package app.dispatch;

import com.journeyapps.barcodescanner.CaptureActivity;

/** Stands for zxing-android-embedded's CaptureManager. */
public final class ScanManager {
    public CaptureActivity activity;
    public boolean returnBarcodeImagePath;

    /**
     * Finishes at once, whereas the library first pauses the camera.
     */
    public void closeAndFinish() {
        activity.finish();
    }
}
