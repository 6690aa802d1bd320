/*
 * Replaces the overlay's base map with a tile renderer over the given map data, then sets the zoom
 * limits and records the loaded file. The old base layer, track layers and position marker are
 * removed first. The new layer goes in at index 0, beneath everything else. The finally block
 * always clears the loading flag under fileLock and runs onDone, whether the load worked or
 * failed, so anything waiting on the flag is released.
 */
package app.analysis;

import android.widget.Toast;

import java.io.File;

import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public final class MapLoadTask implements Runnable {
    public final MapOverlay overlay;
    public final MapDataStore tileSrc;
    public final byte tileMin;
    public final byte tileMax;
    public final File tileFile;
    public final Runnable onDone;

    public MapLoadTask(MapOverlay overlay, MapDataStore tileSrc, byte tileMin, byte tileMax, File tileFile, Runnable onDone) {
        this.overlay = overlay;
        this.tileSrc = tileSrc;
        this.tileMin = tileMin;
        this.tileMax = tileMax;
        this.tileFile = tileFile;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        try {
            if (this.overlay.trackStyle != null) {
                this.overlay.mapView.getLayerManager().getLayers().remove(this.overlay.trackStyle);
            }
            this.overlay.clearTracks();
            this.overlay.clearPosition();
            TileRendererLayer layer = new TileRendererLayer(MapOverlay.sharedRenderer, this.tileSrc, this.overlay.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
            this.overlay.trackStyle = layer;
            // The render theme is prepared on its own thread, started before the layer is added,
            // so the layer can be drawn before its theme is ready.
            layer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
            Layers layers = this.overlay.mapView.getLayerManager().getLayers();
            synchronized (layers) {
                // Index 0 keeps the map below the track layers that MapLayerUpdateTask inserts
                // from index 1 upward.
                layers.add(0, this.overlay.trackStyle);
            }
            // The zoom limits and the loaded file are set only after the layer is added. If
            // anything before them throws, they keep their old values.
            this.overlay.mapView.setZoomLevelMin(this.tileMin);
            this.overlay.mapView.setZoomLevelMax(this.tileMax);
            this.overlay.loadedFile = this.tileFile;
            this.overlay.mapView.invalidate();
        } catch (Exception e) {
            // On failure every layer is removed, leaving an empty map, and the exception message
            // is shown in a long toast.
            Layers layers = this.overlay.mapView.getLayerManager().getLayers();
            synchronized (layers) {
                layers.clear();
            }
            e.printStackTrace();
            Toast.makeText(this.overlay.mapView.getContext(), "Error loading map: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            synchronized (this.overlay.fileLock) {
                this.overlay.loading = false;
            }
            if (this.onDone != null) {
                this.onDone.run();
            }
        }
    }
}
