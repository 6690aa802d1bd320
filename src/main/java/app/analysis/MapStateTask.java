/*
 * A Runnable whose mode picks one MapHelper action. Modes 0, 2 and 4 re-plot after a style change.
 * Mode 1 switches to the offline map. Mode 3 clears a pending refit. Mode 5 saves the map
 * position. Any other value resets centering and reloads the tracks.
 */
package app.analysis;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class MapStateTask implements Runnable {
    public final int mode;
    public final MapHelper helper;

    public MapStateTask(MapHelper mapHelper, int i) {
        this.mode = i;
        this.helper = mapHelper;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MapHelper mapHelper = this.helper;
        switch (mode) {
            case 0:
                mapHelper.rePlotAfterStyleChange();
                break;
            case 1:
                // Switching to offline marks the map state offline and the transform active. It
                // then posts BackgroundTask code 6 with no callback to the main thread, hides the
                // online view (8 is GONE), and shows the offline one (0 is VISIBLE). The offline
                // preference is saved only after all this.
                mapHelper.offlineMode = true;
                ResourceTransformHelper resourceTransformHelper = mapHelper.controller;
                resourceTransformHelper.transformActive = true;
                new Handler(Looper.getMainLooper()).post(new BackgroundTask(resourceTransformHelper, 6, null));
                mapHelper.onlineView.setVisibility(8);
                mapHelper.offlineMapView.setVisibility(0);
                mapHelper.flushPendingCenter();
                List list = mapHelper.samples;
                if (list != null) {
                    int[] iArr = mapHelper.zoneThresholds;
                    if (iArr != null) {
                        // Tracks are reloaded only when samples and thresholds both exist. Only
                        // the first three threshold entries are used.
                        mapHelper.offlineHelper.loadTracksAsync(list, iArr[0], iArr[1], iArr[2], null);
                    }
                }
                mapHelper.preferences.putGeneralBoolean("offline_mode", true);
                break;
            case 2:
                mapHelper.rePlotAfterStyleChange();
                break;
            case 3:
                // Clearing both fields lets a later refit be scheduled again.
                mapHelper.refitPending = false;
                mapHelper.refitRunnable = null;
                break;
            case 4:
                mapHelper.rePlotAfterStyleChange();
                break;
            case 5:
                mapHelper.saveMapPosition();
                break;
            default:
                // Setting hasCentered to false first makes flushPendingCenter recenter. The track
                // reload is skipped while a location fix is wanted.
                mapHelper.hasCentered = false;
                mapHelper.flushPendingCenter();
                if (mapHelper.samples != null && mapHelper.zoneThresholds != null && !mapHelper.locationWanted) {
                    MapOverlay mapOverlay = mapHelper.offlineHelper;
                    List list2 = mapHelper.samples;
                    int[] iArr2 = mapHelper.zoneThresholds;
                    mapOverlay.loadTracksAsync(list2, iArr2[0], iArr2[1], iArr2[2], null);
                }
                break;
        }
    }
}
