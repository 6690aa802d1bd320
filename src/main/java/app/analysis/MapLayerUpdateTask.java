/*
 * Replaces the track layers drawn on a map overlay with a new snapshot and can also move the
 * position marker. Layers are inserted from index 1 upward, so they sit above the base map that
 * MapLoadTask puts at index 0. The overlay's trackLayers list records the layers added here, so
 * the next run can remove them.
 */
package app.analysis;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.Layer;

public final class MapLayerUpdateTask implements Runnable {
    public final MapOverlay overlay;
    public final boolean retryOnReady;
    public final ArrayList<Layer> layerSnapshot;
    public final LatLong pos;

    public MapLayerUpdateTask(MapOverlay overlay, boolean retryOnReady, ArrayList<Layer> layerSnapshot, LatLong pos) {
        this.overlay = overlay;
        this.retryOnReady = retryOnReady;
        this.layerSnapshot = layerSnapshot;
        this.pos = pos;
    }

    @Override
    public final void run() {
        // Wait until the map view has been laid out
        if (this.retryOnReady && (this.overlay.mapView.getWidth() <= 0 || this.overlay.mapView.getHeight() <= 0)) {
            // Reposts itself every 20 ms until the view has a size. Without retryOnReady it goes
            // ahead even on an unsized view.
            new Handler(Looper.getMainLooper()).postDelayed(this, 20L);
            return;
        }
        for (Layer old : this.overlay.trackLayers) {
            this.overlay.mapView.getLayerManager().getLayers().remove(old);
        }
        this.overlay.trackLayers.clear();
        // The marker is cleared with the old tracks and redrawn only when pos is given, so a null
        // pos leaves no marker.
        this.overlay.clearPosition();
        int idx = 1;
        for (Layer layer : this.layerSnapshot) {
            Layers layers = this.overlay.mapView.getLayerManager().getLayers();
            synchronized (layers) {
                // Math.min keeps the index in range. For example, with only the base layer
                // present, the first track goes at 1 (size 1) and the next at 2 (size 2).
                layers.add(Math.min(idx++, layers.size()), layer);
            }
            this.overlay.trackLayers.add(layer);
        }
        if (this.pos != null) {
            this.overlay.showPosition(this.pos);
        }
    }
}
