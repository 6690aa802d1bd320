package app.dispatch;

import com.journeyapps.barcodescanner.CameraPreview;

/**
 * Camera state listener of the scan screen (kind 1, owner a ScanCaptureController): a camera
 * error shows the camera error dialog, and a closed camera finishes the activity when finishing
 * was asked for while it was still open.
 */
public final class DailyTime implements CameraPreview.StateListener {
    public final int kind;
    public final ScanCaptureController owner;

    public DailyTime(int kind, ScanCaptureController owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void previewSized() {
    }

    @Override
    public void previewStarted() {
    }

    @Override
    public void previewStopped() {
    }

    @Override
    public void cameraError(Exception error) {
        // An empty message shows the camera framework message.
        owner.showError("");
    }

    @Override
    public void cameraClosed() {
        if (owner.finishing) {
            owner.activity.finish();
        }
    }
}
