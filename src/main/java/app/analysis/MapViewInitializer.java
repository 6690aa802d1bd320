/*
 * Wires a MapHelper to a MapLibre map once the map is ready. It stores the map, builds the
 * transform helper and route renderer, and attaches tap, camera-idle and offline touch listeners.
 * Then it applies the analysis tile server if one is set, and either switches to offline mode or
 * restores the saved camera. Finally it fits any loaded samples and requests the style through a
 * MapCallbackDispatcher.
 */
package app.analysis;

import org.mapsforge.core.model.LatLong;
import android.content.Context;
import android.view.GestureDetector;

import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapView;

import app.core.SettingsStore;
import app.core.MapViewHolder;
import app.log.AppLogger;
import gestures.MapTouchListener;

public final class MapViewInitializer implements org.maplibre.android.maps.OnMapReadyCallback {

    public final MapHelper controller;

    public MapViewInitializer(MapHelper controller) {
        this.controller = controller;
    }

    public final void onMapReady(org.maplibre.android.maps.MapLibreMap map) {
        MapHelper ctrl = this.controller;
        ctrl.mapLibreMap = map;
        ctrl.styleLoaded = true;
        Context ctx = ctrl.context;
        org.maplibre.android.maps.MapView onlineView = ctrl.onlineView;
        ctrl.controller = new ResourceTransformHelper(ctx, map);

        MapViewHolder routeRenderer = new MapViewHolder(0);
        routeRenderer.map = map;
        routeRenderer.mapView = onlineView;
        ctrl.locationHelper = routeRenderer;


        org.maplibre.android.maps.MapLibreMap m = ctrl.mapLibreMap;
        MapTapListener tap = new MapTapListener(ctrl);
        m.addOnMapClickListener(tap);
        // Each camera move may take the selected device's point off or onto the map.
        m.addOnCameraIdleListener(() -> ctrl.activity.recentreController.updateButtonVisibility());

        org.mapsforge.map.android.view.MapView offlineView = ctrl.offlineMapView;
        if (offlineView != null) {
            // The gesture detector is created once and reused on later ready callbacks. The touch
            // listener, however, is attached each time.
            if (ctrl.gestureDetector == null) {
                GestureHandler gestureHandler = new GestureHandler(0, ctrl);
                ctrl.gestureDetector = new GestureDetector(ctx, gestureHandler);
            }
            MapTouchListener listener = new MapTouchListener(1, ctrl);
            offlineView.setOnTouchListener(listener);
        }

        TileServer serverConfig = ctrl.getAnalysisServer();
        if (serverConfig != null) {
            ctrl.controller.applyTransform(serverConfig, new MapStateTask(ctrl, 2));
        }

        // In offline mode the saved camera is not restored here.
        if (ctrl.offlineMode) {
            ctrl.setOfflineMode(true);
        } else {
            SettingsStore prefs = ctrl.preferences;
            double savedLat = prefs.getDoubleSetting(0.0, "last_map_lat");
            double savedLon = prefs.getDoubleSetting(0.0, "last_map_lon");
            double savedZoom = prefs.getDoubleSetting(14.0, "last_map_zoom");
            // 0.0 means "nothing saved", so a saved position with latitude or longitude exactly 0
            // is not restored.
            if (savedLat != 0.0 && savedLon != 0.0) {
                org.maplibre.android.maps.MapLibreMap current = ctrl.mapLibreMap;
                if (current != null) {
                    LatLng ll = new LatLng(savedLat, savedLon);
                    org.maplibre.android.camera.CameraUpdate pos = org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(ll, savedZoom);
                    current.moveCamera(pos);
                } else if (offlineView != null) {
                    offlineView.setCenter(new LatLong(savedLat, savedLon));
                    // The cast truncates the zoom, so a saved 14.7 becomes level 14.
                    offlineView.setZoomLevel((byte) savedZoom);
                }
                AppLogger.verbose("MapHelper", String.format("Camera restored: %.4f,%.4f zoom=%.1f", savedLat, savedLon, savedZoom));
            }
        }

        List samples = ctrl.samples;
        // Fitting is skipped when the sample list is null or empty.
        if (samples != null && !samples.isEmpty()) {
            ctrl.fitTrackIfHidden(ctrl.samples);
        }

        // The dispatcher receives the style once it is available. This comes after the setup
        // above.
        ctrl.mapLibreMap.getStyle(new MapCallbackDispatcher(0, ctrl));
    }
}
