package app.camera;

import android.os.Handler;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: AutoFocusManager, which posts its focus steps on handler. */
public abstract class ChartRenderer extends AutoFocusManager {
    public Handler handler;
}
