/*
 * Receives camera autofocus results and, ignoring the success flag and camera, posts a
 * DispatchRunnable with code 13 and this listener onto the controller's handler.
 */
package app.camera;

import android.hardware.Camera;

import app.runnables.DispatchRunnable;

public final class AutoFocusListener implements Camera.AutoFocusCallback {
    public final ChartRenderer controller;

    public AutoFocusListener(ChartRenderer controller) {
        this.controller = controller;
    }

    @Override
    public final void onAutoFocus(final boolean success, final Camera camera) {
        controller.handler.post(new DispatchRunnable(13, this));
    }
}
