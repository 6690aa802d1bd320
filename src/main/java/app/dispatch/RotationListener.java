/*
 * Tracks display rotation from orientation events: each event reads the current rotation through
 * the WindowManager held by the preview object. Only when that differs from the rotation saved
 * there does it store the new value and post a DispatchRunnable on the BarcodeView 250 ms later.
 */
package app.dispatch;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.BarcodeView;

import app.runnables.DispatchRunnable;

/**
 * Watches the device orientation and, when the display rotation changes, posts a delayed
 * callback on the barcode view.
 */
public final class RotationListener extends OrientationEventListener {

  public final z1.o_2 preview;

  public RotationListener(final z1.o_2 preview, final Context context) {
    // 3 is SensorManager.SENSOR_DELAY_NORMAL, the sensor rate passed to OrientationEventListener.
    super(context, 3);
    this.preview = preview;
  }

  @Override
  public final void onOrientationChanged(int newOrientation) {
    final z1.o_2 mapper = this.preview;
    final WindowManager windowManager = (WindowManager) mapper.g;
    final a0.a_2 callback = (a0.a_2) mapper.k;
    // If either object is null the event is ignored and no rotation is saved.
    if (windowManager != null && callback != null) {
      final int currentRotation = windowManager.getDefaultDisplay().getRotation();
      if (currentRotation != mapper.d) {
        mapper.d = currentRotation;
        ((BarcodeView) callback.d_2).g.postDelayed(new DispatchRunnable(8, callback), 250L);
      }
    }
  }
}
