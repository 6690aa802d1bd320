/*
 * Sets or clears the MapLibre resource transform based on the headers of a tile server. It records
 * that server as pending and then posts BackgroundTask code 6 with the caller's runnable to the
 * main thread.
 */
package app.analysis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.task.LabelFormatter;
import java.util.ArrayList;
import org.maplibre.android.storage.FileSource;

public final class ResourceTransformHelper {
    public TileServer pending = null;
    public boolean transformActive = false;
    public final Context context;
    public final org.maplibre.android.maps.MapLibreMap mapView;

    public ResourceTransformHelper(Context context, org.maplibre.android.maps.MapLibreMap mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    public final void applyTransform(TileServer tileServer, Runnable runnable) {
        // The server is recorded before the transform changes, even when it is null.
        this.pending = tileServer;
        ArrayList list;
        // A null server or an empty header list both end up as null, and that clears any earlier
        // transform.
        if (tileServer == null || (list = tileServer.headers).isEmpty()) {
            list = null;
        }
        Context context = this.context;
        if (list != null && !list.isEmpty()) {
            // The header list is wrapped in LabelFormatter code 17, which is installed as the
            // transform.
            FileSource.getInstance(context).setResourceTransform(new LabelFormatter(17, list));
        } else {
            FileSource.getInstance(context).setResourceTransform(null);
        }
        // The post happens in both branches, so the runnable goes to the main thread whether
        // headers were set or cleared.
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(this, 6, runnable));
    }
}
