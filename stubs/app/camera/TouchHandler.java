package app.camera;

import android.hardware.Camera;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: CameraManager: the open camera, whether preview runs, and the preview callback. */
public abstract class TouchHandler {
    public Camera camera;
    public boolean previewActive;
    public ChartListener callback;

    public abstract void setPreviewActive(boolean active);
}
