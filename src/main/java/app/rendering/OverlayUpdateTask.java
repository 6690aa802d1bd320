package app.rendering;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;

import app.analysis.MapOverlay;
import app.healthconnect.AppUtils;

/**
 * Live mode on the offline map (kind 1): the zone-coloured polylines of one new batch of samples
 * (led by the previous batch's last point, so the lines join) are built here on the executor and
 * then added on the main thread on top of the overlay's earlier track layers.
 */
public final class OverlayUpdateTask implements Runnable {
    public final MapOverlay overlay;
    public final List points;
    public final int low;
    public final int mid;
    public final int high;
    public final int kind;

    public OverlayUpdateTask(MapOverlay overlay, List points, int low, int mid, int high, int kind) {
        this.overlay = overlay;
        this.points = points;
        this.low = low;
        this.mid = mid;
        this.high = high;
        this.kind = kind;
    }

    @Override
    public void run() {
        ArrayList<Layer> added = MapOverlay.createLayers(AppUtils.buildZoneSegments(points, low, mid, high));
        MapOverlay overlay = this.overlay;
        overlay.mapView.post(() -> {
            Layers layers = overlay.mapView.getLayerManager().getLayers();
            synchronized (layers) {
                for (Layer layer : added) {
                    layers.add(layer);
                }
            }
            overlay.trackLayers.addAll(added);
        });
    }
}
