/*
 * Runs one of three background jobs chosen by kind, casting the three untyped args to the types
 * that job expects: saving chart files as SVG and PNG and reporting back on the UI thread, setting
 * up an emoji config loader on a supplied executor, or storing a permission token and sending it
 * over a binder. The constructor only records values; all work happens in run, on whichever thread
 * executes it.
 */
package chart;

import app.health.lambda.HealthConnectDataSource;
import app.math.HealthUtils;
import app.tasks.ActionRunnable;
import app.transfer.SyncCallbacks;

import app.log.AppLogger;

import ui.CallbackRunnable;

import sdkservice.HealthSdkService;
import sdkservice.SdkServiceProxy;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runnable that performs one of several background actions, chosen by kind.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;

    public BackgroundTask(Object arg0, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public void run() {
        // Any kind other than 0 or 1 falls to the default token branch, so its args are cast to
        // the token types.
        switch (kind) {
            case 0: // saveChartFiles task
                Context context = (Context) arg0;
                String fileName = (String) arg1;
                SyncCallbacks callback = (SyncCallbacks) arg2;
                try {
                    // One timestamp is taken before both saves and passed to each, so the SVG and
                    // PNG calls receive the same value.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                    // Both saves run before any result is checked, so a failed SVG save still
                    // attempts the PNG.
                    boolean svgSuccess = HealthUtils.saveSvgToPictures(context, fileName, timestamp);
                    boolean pngSuccess = HealthUtils.savePngToPictures(context, fileName, timestamp);

                    if (svgSuccess && pngSuccess) {
                        AppLogger.info("ChartSaveHelper", "Both SVG and PNG saved successfully");
                        if (callback != null) {
                            // Results are posted through callback.activity so they run on the UI
                            // thread rather than this background thread.
                            callback.activity.runOnUiThread(new CallbackRunnable(3, callback));
                        }
                    } else if (svgSuccess) {
                        // A PNG failure alone still posts the success callback; only the warning
                        // log differs.
                        AppLogger.warn("ChartSaveHelper", "SVG saved but PNG generation failed");
                        if (callback != null) {
                            callback.activity.runOnUiThread(new CallbackRunnable(3, callback));
                        }
                    } else {
                        if (callback != null) {
                            callback.activity.runOnUiThread(new ActionRunnable(callback, 3, "Failed to save chart files"));
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("ChartSaveHelper", "Error saving chart files", e);
                    if (callback != null) {
                        callback.activity.runOnUiThread(new ActionRunnable(callback, 3, "Failed to save chart: " + e.getMessage()));
                    }
                }
                break;
            case 1: // load EmojiCompat metadata on the given executor
                HealthConnectDataSource source = (HealthConnectDataSource) arg0;
                HealthUtils listener = (HealthUtils) arg1;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) arg2;
                try {
                    androidx.emoji2.text.f config = HealthUtils.createEmojiConfig(source.appContext);
                    // A null config becomes an exception so it reaches the catch below, which
                    // notifies the listener and shuts the executor down.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.n_2 loader = (androidx.emoji2.text.n_2) config.b;
                    synchronized (loader.d) {
                        loader.f = executor;
                    }
                    config.b.a(new androidx.emoji2.text.j_2(listener, executor));
                } catch (Throwable t) {
                    listener.onFailure(t);
                    executor.shutdown();
                }
                break;
            default: // Permission token update thread
                HealthSdkService tokenManager = (HealthSdkService) arg0;
                String token = (String) arg1;
                SdkServiceProxy sdkService = (SdkServiceProxy) arg2;
                // commit writes the token synchronously before the binder call; its boolean result
                // is ignored.
                tokenManager.context.getSharedPreferences("PermissionTokenManager.healthdata",
                        0).edit().putString("token", token).commit();
                try {
                    android.os.Parcel data = android.os.Parcel.obtain();
                    try {
                        data.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.ISetPermissionTokenCallback");
                        // Transaction code 1 is sent one-way with a null reply parcel, so the call
                        // does not wait and nothing is read back.
                        sdkService.binder.transact(1, data, null, android.os.IBinder.FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (android.os.RemoteException e) {
                    // The token already stored in preferences stays saved even when the binder
                    // call fails.
                    android.util.Log.e("b", "HealthDataSdkService#setPermissionToken failed: " + e.getMessage());
                }
                break;
        }
    }

}
