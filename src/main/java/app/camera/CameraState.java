/*
 * Holds mutable camera session state shared between runnables: open and preview flags, handlers
 * for posting work, the preview holder, a pending tile task and three layers.
 */
package app.camera;

import android.os.Handler;

import app.display.DisplayConfig;
import app.entry.EntryMeta;
import app.core.SettingsStore;

public final class CameraState {
    public static final int UNSET = 0;
    public EntryMeta camera;
    public SettingsStore locationSource;
    public TouchHandler previewHolder;
    public Handler handler;
    public DisplayConfig displayConfig;
    public boolean cameraOpen;
    public boolean previewActive;
    public Handler uiHandler;
    public TileTask pendingTask;
    public DailyTime overlayLayer;
    public DailyTime trackLayer;
    public DailyTime routeLayer;
}
