package app.camera;

import android.hardware.Camera;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: CameraManager's preview callback; buffer is the receiver of the next frame. */
public abstract class ChartListener implements Camera.PreviewCallback {
    public Object buffer;
}
