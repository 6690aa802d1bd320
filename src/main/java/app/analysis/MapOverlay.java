package app.analysis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.chat.ZoneSegments;
import app.concurrent.AppExecutors;
import app.healthconnect.AppUtils;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;

/**
 * The offline (mapsforge) map of the analysis screen: the tile layer of the loaded map file at
 * index 0, the zone-coloured track layers above it, and the position marker with its accuracy
 * circle on top. Layer changes happen on the main thread; files and tracks are prepared on the
 * shared executor.
 */
public final class MapOverlay {
    /** One tile cache for every offline map view of the process. */
    public static TileCache sharedRenderer;

    public final MapView mapView;
    public final ArrayList<Layer> trackLayers = new ArrayList<>();
    /** The tile layer of the loaded map file, or null. */
    public TileRendererLayer trackStyle;
    public File loadedFile;
    public final Object fileLock = new Object();
    /** True while a map file is being opened; a second load is ignored meanwhile. */
    public boolean loading;
    public Bitmap recordingIcon;
    public Bitmap idleIcon;
    public Marker positionMarker;
    public Circle accuracyCircle;

    public MapOverlay(MapView mapView) {
        this.mapView = mapView;
        synchronized (MapOverlay.class) {
            if (sharedRenderer == null) {
                sharedRenderer = AndroidUtil.createTileCache(mapView.getContext(), "offline_map", mapView.getModel().displayModel.getTileSize(), 1.0f, mapView.getModel().frameBufferModel.getOverdrawFactor());
            }
        }
    }

    /**
     * One polyline per segment, coloured by zone as on the online map (grey below the lowest
     * threshold, then green, amber, red); segments is the ZoneSegments of AppUtils.buildZoneSegments.
     */
    public static ArrayList<Layer> createLayers(Object segments) {
        ZoneSegments zones = (ZoneSegments) segments;
        ArrayList<Layer> layers = new ArrayList<>();
        addPolylines(layers, zones.subSegments, Color.parseColor("#909090"));
        addPolylines(layers, zones.lowSegments, Color.parseColor("#4CAF50"));
        addPolylines(layers, zones.moderateSegments, Color.parseColor("#FFC107"));
        addPolylines(layers, zones.highSegments, Color.parseColor("#FF5252"));
        return layers;
    }

    private static void addPolylines(ArrayList<Layer> layers, ArrayList segments, int color) {
        for (Object segment : segments) {
            org.mapsforge.core.graphics.Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
            paint.setColor(color);
            paint.setStrokeWidth(8.0f);
            paint.setStyle(Style.STROKE);
            Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
            for (Object point : (List) segment) {
                GeoPoint p = (GeoPoint) point;
                polyline.getLatLongs().add(new LatLong(p.latitude, p.longitude));
            }
            layers.add(polyline);
        }
    }

    /** A round position icon: red while recording, light blue otherwise. */
    public Bitmap createLocationIcon(boolean recording) {
        float density = mapView.getResources().getDisplayMetrics().density;
        int size = Math.round(18.0f * density);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(recording ? Color.parseColor("#F44336") : Color.parseColor("#4FC3F7"));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2.0f * density, paint);
        return AndroidGraphicFactory.convertToBitmap(new android.graphics.drawable.BitmapDrawable(mapView.getResources(), bitmap));
    }

    /** Puts the position marker (idle icon) at pos. */
    public void showPosition(LatLong pos) {
        if (idleIcon == null) {
            idleIcon = createLocationIcon(false);
        }
        if (positionMarker == null) {
            positionMarker = new Marker(pos, idleIcon, 0, -idleIcon.getHeight() / 2);
            mapView.getLayerManager().getLayers().add(positionMarker);
        } else {
            positionMarker.setLatLong(pos);
        }
        mapView.invalidate();
    }

    /** Removes the position marker and the accuracy circle. */
    public void clearPosition() {
        Layers layers = mapView.getLayerManager().getLayers();
        if (positionMarker != null) {
            layers.remove(positionMarker);
            positionMarker = null;
        }
        if (accuracyCircle != null) {
            layers.remove(accuracyCircle);
            accuracyCircle = null;
        }
    }

    /** Removes the track layers. */
    public void clearTracks() {
        Layers layers = mapView.getLayerManager().getLayers();
        for (Layer layer : trackLayers) {
            layers.remove(layer);
        }
        trackLayers.clear();
    }

    /** Removes tracks and position; the map file stays loaded. */
    public void clearAll() {
        clearTracks();
        clearPosition();
        mapView.invalidate();
    }

    /**
     * Opens file on the executor and shows it (MapLoadTask on the main thread), then runs onDone
     * there. An error shows a toast (BackgroundTask 3). Ignored while another load runs.
     */
    public void loadMap(File file, Runnable onDone) {
        synchronized (fileLock) {
            if (loading) return;
            loading = true;
        }
        AppExecutors.getInstance().executor.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                MapFile store = new MapFile(file);
                main.post(new MapLoadTask(this, store, store.getMapFileInfo().zoomLevelMin, store.getMapFileInfo().zoomLevelMax, file, onDone));
            } catch (Exception e) {
                main.post(new BackgroundTask(this, 3, e.getMessage()));
            }
        });
    }

    /** Shows file; when it is already shown, only onDone runs. */
    public void open(File file, Runnable onDone) {
        if (trackStyle != null && file.equals(loadedFile)) {
            if (onDone != null) onDone.run();
            return;
        }
        loadMap(file, onDone);
    }

    /** Takes the map file off the view, with its tracks and position. */
    public void close() {
        clearAll();
        if (trackStyle != null) {
            mapView.getLayerManager().getLayers().remove(trackStyle);
            trackStyle.onDestroy();
            trackStyle = null;
        }
        loadedFile = null;
    }

    /**
     * Builds the zone-coloured track of samples on the executor and swaps it in on the main
     * thread once the view is laid out; center, when given, gets the position marker.
     */
    public void drawTrack(List samples, int low, int mid, int high, LatLong center) {
        AppExecutors.getInstance().executor.execute(() -> {
            ArrayList<Layer> layers = createLayers(AppUtils.buildZoneSegments(samples, low, mid, high));
            new Handler(Looper.getMainLooper()).post(new MapLayerUpdateTask(this, true, layers, center));
        });
    }

    public void loadTracksAsync(List samples, int low, int mid, int high, LatLong center) {
        drawTrack(samples, low, mid, high, center);
    }
}
