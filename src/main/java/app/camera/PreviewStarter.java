/*
 * Requests one preview frame in two steps. Mode 0 checks that the shared CameraState is open and
 * enqueues a copy of itself with mode 1 on the camera entry. That copy registers the holder's
 * ChartListener as a one-shot preview callback carrying the given ByteBufferPool.
 */
package app.camera;

import android.hardware.Camera;
import android.util.Log;

import app.buffer.ByteBufferPool;

public final class PreviewStarter implements Runnable {
    public final int mode;
    public final CameraState state;
    public final ByteBufferPool callback;

    public PreviewStarter(CameraState state, ByteBufferPool callback, int mode) {
        this.mode = mode;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int currentMode = this.mode;
        ByteBufferPool currentCallback = this.callback;
        CameraState currentState = this.state;
        // Mode 0 hands the request over to the camera thread; any other mode runs on it.
        switch (currentMode) {
            case 0:
                // A closed camera drops the request with only a debug log, and nothing retries it.
                if (!currentState.cameraOpen) {
                    Log.d("g", "Camera is closed, not requesting preview");
                } else {
                    currentState.camera.enqueue(new PreviewStarter(currentState, currentCallback, 1));
                }
                return;
            default:
                TouchHandler previewHolder = currentState.previewHolder;
                Camera mCamera = previewHolder.camera;
                // The callback is installed only while the holder still has a camera and an active
                // preview; otherwise the request is silently dropped.
                if (mCamera != null && previewHolder.previewActive) {
                    ChartListener chartListener = previewHolder.callback;
                    // The pool is set on the shared listener before registration, so a later
                    // request overwrites the buffer of an earlier one.
                    chartListener.buffer = currentCallback;
                    mCamera.setOneShotPreviewCallback(chartListener);
                }
                return;
        }
    }
}
