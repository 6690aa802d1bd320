// Stands for zxing-android-embedded's CameraPreview.rotationChanged: after a display rotation
// the running preview is restarted so it opens with the new orientation.
package app.dispatch;

import com.journeyapps.barcodescanner.BarcodeView;

public final class BarcodeViewUpdater {
    private BarcodeViewUpdater() {
    }

    public static void update(BarcodeView view) {
        if (view.isPreviewActive()) {
            view.pause();
            view.resume();
        }
    }
}
