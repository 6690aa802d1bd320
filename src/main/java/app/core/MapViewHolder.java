package app.core;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;


/**
 * Draws the track on the online (MapLibre) map as zone-coloured line layers: one GeoJSON source
 * "route-…" and one line layer "route-…-layer" per zone. Holds the map, its view, the samples
 * the route was built from, and a task to run once a prepared route has been applied.
 */
public final class MapViewHolder {
    /** The four zone routes, from below the low zone to the high zone. */
    public static final String[] ROUTE_IDS = {"route-sub", "route-low", "route-moderate", "route-high"};

    public final int kind;
    public Object map;
    public MapView mapView;
    public List samples;
    public Runnable callback;

    public MapViewHolder(int kind) {
        this.kind = kind;
    }

    /** Clears the route from the style (the map's style callback on reset). */
    public final void handle(Style style) {
        removeOldLayers(style);
    }

    /** Removes every route layer and source this renderer added. */
    public final void removeOldLayers(Style style) {
        for (String id : ROUTE_IDS) {
            style.removeLayer(id + "-layer");
            style.removeSource(id);
        }
    }

    /** Removes the old route before a new one is drawn. */
    public final void prepareLayers(Style style) {
        removeOldLayers(style);
    }

    /** Runs the task waiting for the route, once. */
    public final void finishApply() {
        Runnable task = callback;
        callback = null;
        if (task != null) {
            task.run();
        }
    }

    /** Moves the camera to the route's start at street zoom. */
    public final void centerOn(double lat, double lon) {
        MapLibreMap m = (MapLibreMap) map;
        if (m == null) return;
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15.0));
    }

    /** Forgets the samples and the pending task of the route. */
    public final void clearRoute() {
        samples = null;
        callback = null;
    }

    /**
     * Adds one zone as a GeoJSON source and an 8 px line layer in the given colour. Segments are
     * lists of GeoPoint; a zone with no drawable segment adds nothing.
     */
    public static void addRouteLayer(Style style, String sourceId, ArrayList segments, int color) {
        String geojson = GeoJsonWriter.segmentsToGeoJson(segments);
        if (geojson == null) return;
        style.removeLayer(sourceId + "-layer");
        style.removeSource(sourceId);
        style.addSource(new GeoJsonSource(sourceId, geojson));
        LineLayer layer = new LineLayer(sourceId + "-layer", sourceId);
        layer.setProperties(PropertyFactory.lineColor(color), PropertyFactory.lineWidth(8.0f));
        style.addLayer(layer);
    }
}
