// Stand-in for MapLibre's NativeMapView, whose peer (mbgl::Map: camera, style, annotations,
// projection, rendering) is in MapLibre's native renderer library (libmaplibre.so), which can't be
// loaded where the app runs under Robolectric. It replaces the library class of the same name and does
// the native side's plain work in Java, for MapView, MapLibreMap, Transform, Style, Projection and the
// annotation containers, which call it through the NativeMap interface:
// - the camera (centre, zoom, bearing, pitch, padding, limits) with Web Mercator projection maths in
//   logical pixels (512 px tiles), bearing included; the pitch is kept but not applied to projections.
//   Animated moves land at once and report their end on the main looper, as the native transition end
//   would; camera events go to the StateCallback in the native order.
// - the style: JSON is parsed (sources and layers it declares are kept as JSON, with no Java peer);
//   sources, layers and images added from Java are kept in order, and style loading, frame and idle
//   events are reported. A style URL is read only from asset:// and file://; other URLs fail to load,
//   as with no network.
// - annotations (markers, polylines, polygons, icons) and their queries, and rendered-feature queries
//   over GeoJSON sources for symbol, circle and line layers (map taps).
// Nothing is drawn; a snapshot is a blank bitmap of the map's size.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.maplibre.android.MapStrictMode;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.exceptions.CalledFromWorkerThreadException;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.ProjectedMeters;
import org.maplibre.android.log.Logger;
import org.maplibre.android.maps.renderer.MapRenderer;
import org.maplibre.android.storage.FileSource;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.layers.TransitionOptions;
import org.maplibre.android.style.light.Light;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.tile.TileOperation;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;

final class NativeMapView implements NativeMap {
    private static final String TAG = "Mbgl-NativeMapView";
    private static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806604;
    private static final double EARTH_RADIUS_M = 6378137;
    private static final double DEFAULT_MAX_ZOOM = 25.5;
    private static final double DEFAULT_MAX_PITCH = 60;
    private static long nextPtr = 1;

    private final FileSource fileSource;
    private final MapRenderer mapRenderer;
    private final Thread thread;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewCallback viewCallback;
    private StateCallback stateCallback;
    private final float pixelRatio;
    private final boolean crossSourceCollisions;
    private boolean destroyed;
    private double[] edgeInsets;
    /**
     * A per-process counter starting at 1, not the address of a native peer as in the library;
     * here it only tells instances apart.
     */
    private final long nativePtr;

    // Camera, in logical pixels; padding in native order: top, left, bottom, right.
    private int width;
    private int height;
    private double latitude;
    private double longitude;
    private double zoom;
    private double bearing;
    private double pitch;
    private double[] padding = new double[4];
    private double minZoom = 0;
    private double maxZoom = DEFAULT_MAX_ZOOM;
    private double minPitch = 0;
    private double maxPitch = DEFAULT_MAX_PITCH;
    private LatLngBounds latLngBounds;
    private boolean cameraMutated;
    private Runnable transitionEnd;
    private boolean gestureInProgress;

    // Style.
    private String styleUrl = "";
    private String styleJson = "";
    private boolean styleLoaded;
    private final Map<String, Object> sources = new LinkedHashMap<>();
    private final List<Object> layers = new ArrayList<>();
    private final Map<String, Image> images = new LinkedHashMap<>();
    private TransitionOptions transitionOptions = new TransitionOptions(300, 0, true);

    // Rendering and loading state.
    private boolean framePending;
    private boolean renderingMap;
    private boolean loading;
    private boolean fullyLoaded;
    private final Runnable frameTask = this::renderFrame;

    // Settings the native map keeps.
    private boolean debug;
    private boolean reachable = true;
    private boolean prefetchTiles = true;
    private int prefetchZoomDelta = 4;
    private boolean tileCacheEnabled = true;

    // Annotations.
    private long nextAnnotationId;
    private final TreeMap<Long, AnnotationShape> annotations = new TreeMap<>();
    private final Map<String, float[]> annotationIcons = new LinkedHashMap<>();

    private MapLibreMap.SnapshotReadyCallback snapshotReadyCallback;

    interface StyleCallback {
        void onWillStartLoadingMap();

        void onDidFinishLoadingStyle();
    }

    /**
     * In this stub only the camera, style-loading, map-loading, frame and idle callbacks are ever
     * called; the source, image, shader, glyph, tile and sprite events that the native map raises
     * never fire here.
     */
    interface StateCallback extends StyleCallback {
        void onCameraWillChange(boolean animated);

        void onCameraIsChanging();

        void onCameraDidChange(boolean animated);

        void onDidFinishLoadingMap();

        void onDidFailLoadingMap(String error);

        void onWillStartRenderingFrame();

        void onDidFinishRenderingFrame(boolean fully, double frameEncodingTime, double frameRenderingTime);

        void onWillStartRenderingMap();

        void onDidFinishRenderingMap(boolean fully);

        void onDidBecomeIdle();

        void onSourceChanged(String sourceId);

        void onStyleImageMissing(String imageId);

        boolean onCanRemoveUnusedStyleImage(String imageId);

        void onPreCompileShader(int id, int type, String additionalDefines);

        void onPostCompileShader(int id, int type, String additionalDefines);

        void onShaderCompileFailed(int id, int type, String additionalDefines);

        void onGlyphsLoaded(String[] fontStack, int rangeStart, int rangeEnd);

        void onGlyphsError(String[] fontStack, int rangeStart, int rangeEnd);

        void onGlyphsRequested(String[] fontStack, int rangeStart, int rangeEnd);

        void onTileAction(TileOperation op, int x, int y, int z, int wrap, int overscaledZ, String sourceId);

        void onSpriteLoaded(String id, String url);

        void onSpriteError(String id, String url);

        void onSpriteRequested(String id, String url);
    }

    public interface ViewCallback {
        Bitmap getViewContent();
    }

    /** An annotation as the native annotation manager keeps it: a copy of its geometry. */
    private static final class AnnotationShape {
        final int kind; // 0 marker, 1 polyline, 2 polygon
        final List<LatLng> points;
        final String icon;

        AnnotationShape(int kind, List<LatLng> points, String icon) {
            this.kind = kind;
            this.points = points;
            this.icon = icon;
        }
    }

    public NativeMapView(Context context, float pixelRatio, boolean crossSourceCollisions,
                         ViewCallback viewCallback, StateCallback stateCallback, MapRenderer mapRenderer) {
        this.context = context.getApplicationContext();
        this.mapRenderer = mapRenderer;
        this.viewCallback = viewCallback;
        this.fileSource = FileSource.getInstance(context);
        this.pixelRatio = pixelRatio;
        this.thread = Thread.currentThread();
        this.stateCallback = stateCallback;
        this.crossSourceCollisions = crossSourceCollisions;
        synchronized (NativeMapView.class) {
            this.nativePtr = nextPtr++;
        }
    }

    private boolean checkState(String callingMethod) {
        if (thread != Thread.currentThread()) {
            throw new CalledFromWorkerThreadException(String.format(
                    "Map interactions should happen on the UI thread. Method invoked from wrong thread is %s.",
                    callingMethod));
        }
        if (destroyed && !TextUtils.isEmpty(callingMethod)) {
            String message = String.format(
                    "You're calling `%s` after the `MapView` was destroyed, were you invoking it after `onDestroy()`?",
                    callingMethod);
            Logger.e(TAG, message);
            MapStrictMode.strictModeViolation(message);
        }
        return destroyed;
    }

    // ===== Lifecycle and view =====

    @Override
    public void destroy() {
        destroyed = true;
        viewCallback = null;
        handler.removeCallbacksAndMessages(null);
        transitionEnd = null;
        framePending = false;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void resizeView(int width, int height) {
        if (checkState("resizeView")) {
            return;
        }
        width = (int) Math.ceil(width / pixelRatio);
        height = (int) Math.ceil(height / pixelRatio);
        if (width < 0) {
            Logger.e(TAG, String.format("Device returned a negative width size, setting value to 0 instead of %s", width));
            width = 0;
        }
        if (height < 0) {
            Logger.e(TAG, String.format("Device returned a negative height size, setting value to 0 instead of %s", height));
            height = 0;
        }
        if (width > 65535) {
            Logger.e(TAG, String.format("Device returned an out of range width size, capping value at 65535 instead of %s", width));
            width = 65535;
        }
        if (height > 65535) {
            Logger.e(TAG, String.format("Device returned an out of range height size, capping value at 65535 instead of %s", height));
            height = 65535;
        }
        this.width = width;
        this.height = height;
        requestFrame();
    }

    @Override
    public void onLowMemory() {
        if (checkState("onLowMemory")) {
            return;
        }
        // The native map drops its tile caches here; this stand-in loads no tiles, so only the
        // images no layer can use any more would be left, and the style still owns those.
        Logger.d(TAG, "onLowMemory: no tile cache to trim");
    }

    @Override
    public float getPixelRatio() {
        return pixelRatio;
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public RectF getDensityDependantRectangle(RectF rectangle) {
        return new RectF(rectangle.left / pixelRatio, rectangle.top / pixelRatio,
                rectangle.right / pixelRatio, rectangle.bottom / pixelRatio);
    }

    @Override
    public void triggerRepaint() {
        requestFrame();
    }

    @Override
    public void setSwapBehaviorFlush(boolean flush) {
        mapRenderer.setSwapBehaviorFlush(flush);
    }

    @Override
    public void setOnFpsChangedListener(MapLibreMap.OnFpsChangedListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        mapRenderer.queueEvent(() -> mapRenderer.setOnFpsChangedListener(listener == null ? null
                : fps -> main.post(() -> listener.onFpsChanged(fps))));
    }

    @Override
    public void addSnapshotCallback(MapLibreMap.SnapshotReadyCallback callback) {
        if (checkState("addSnapshotCallback")) {
            return;
        }
        snapshotReadyCallback = callback;
        handler.post(() -> {
            if (destroyed || snapshotReadyCallback == null) {
                return;
            }
            Bitmap map = Bitmap.createBitmap(Math.max(1, Math.round(width * pixelRatio)),
                    Math.max(1, Math.round(height * pixelRatio)), Bitmap.Config.ARGB_8888);
            onSnapshotReady(map);
        });
    }

    protected void onSnapshotReady(Bitmap mapContent) {
        if (checkState("OnSnapshotReady")) {
            return;
        }
        try {
            if (snapshotReadyCallback != null && mapContent != null) {
                if (viewCallback == null) {
                    snapshotReadyCallback.onSnapshotReady(mapContent);
                } else {
                    Bitmap viewContent = viewCallback.getViewContent();
                    if (viewContent != null) {
                        snapshotReadyCallback.onSnapshotReady(org.maplibre.android.utils.BitmapUtils.mergeBitmaps(mapContent, viewContent));
                    }
                }
            }
        } catch (Throwable err) {
            Logger.e(TAG, "Exception in onSnapshotReady", err);
            throw err;
        }
    }

    // ===== Settings =====

    @Override
    public void setDebug(boolean debug) {
        if (checkState("setDebug")) {
            return;
        }
        this.debug = debug;
        requestFrame();
    }

    @Override
    public boolean getDebug() {
        if (checkState("getDebug")) {
            return false;
        }
        return debug;
    }

    @Override
    public void setReachability(boolean reachable) {
        if (checkState("setReachability")) {
            return;
        }
        // Only stored; nothing in this stub reads it, while the library passes the state on to the
        // native side.
        this.reachable = reachable;
    }

    @Override
    public void setApiBaseUrl(String baseUrl) {
        if (checkState("setApiBaseUrl")) {
            return;
        }
        fileSource.setApiBaseUrl(baseUrl);
    }

    @Override
    public void setPrefetchTiles(boolean enable) {
        if (checkState("setPrefetchTiles")) {
            return;
        }
        prefetchZoomDelta = enable ? 4 : 0;
        prefetchTiles = enable;
    }

    @Override
    public boolean getPrefetchTiles() {
        if (checkState("getPrefetchTiles")) {
            return false;
        }
        return prefetchTiles;
    }

    @Override
    public void setPrefetchZoomDelta(int delta) {
        if (checkState("setPrefetchZoomDelta")) {
            return;
        }
        prefetchZoomDelta = delta;
        prefetchTiles = delta > 0;
    }

    @Override
    public int getPrefetchZoomDelta() {
        if (checkState("getPrefetchZoomDelta")) {
            return 0;
        }
        return prefetchZoomDelta;
    }

    @Override
    public void setTileCacheEnabled(boolean enabled) {
        if (checkState("setTileCacheEnabled")) {
            return;
        }
        // Only stored and returned; no tile cache exists here, while the library passes the
        // setting on to the native map.
        tileCacheEnabled = enabled;
    }

    @Override
    public boolean getTileCacheEnabled() {
        if (checkState("getTileCacheEnabled")) {
            return false;
        }
        return tileCacheEnabled;
    }

    @Override
    public void setGestureInProgress(boolean inProgress) {
        if (checkState("setGestureInProgress")) {
            return;
        }
        gestureInProgress = inProgress;
        if (!inProgress) {
            requestFrame();
        }
    }

    // ===== Camera =====

    /** Ends a running transition, as the native map does before starting another one. */
    private void finishTransition() {
        Runnable end = transitionEnd;
        if (end != null) {
            handler.removeCallbacks(end);
            end.run();
        }
    }

    private void beginCameraChange(long duration) {
        finishTransition();
        cameraMutated = true;
        stateCallback.onCameraWillChange(duration > 0);
    }

    /** A move without duration ends at once; an animated one reports its end on the main looper. */
    private void endCameraChange(long duration) {
        constrain();
        if (duration > 0) {
            transitionEnd = new Runnable() {
                @Override
                public void run() {
                    transitionEnd = null;
                    if (!destroyed) {
                        stateCallback.onCameraIsChanging();
                        stateCallback.onCameraDidChange(true);
                    }
                }
            };
            handler.post(transitionEnd);
        } else {
            stateCallback.onCameraIsChanging();
            stateCallback.onCameraDidChange(false);
        }
        requestFrame();
    }

    private void constrain() {
        zoom = clamp(zoom, minZoom, maxZoom);
        pitch = clamp(pitch, minPitch, maxPitch);
        latitude = clamp(latitude, -MAX_LATITUDE, MAX_LATITUDE);
        longitude = wrap(longitude);
        if (latLngBounds != null) {
            latitude = clamp(latitude, latLngBounds.latitudeSouth, latLngBounds.latitudeNorth);
            if (latLngBounds.longitudeWest <= latLngBounds.longitudeEast) {
                longitude = clamp(longitude, latLngBounds.longitudeWest, latLngBounds.longitudeEast);
            }
        }
        bearing = wrapBearing(bearing);
    }

    /** Applies padding given in native order (logical pixels); null keeps the current padding. */
    private void applyPadding(double[] nativePadding) {
        if (nativePadding != null) {
            padding = nativePadding.clone();
        }
    }

    private void applyCamera(LatLng target, double zoom, double pitch, double bearing, double[] nativePadding) {
        applyPadding(nativePadding);
        if (target != null) {
            latitude = target.getLatitude();
            longitude = target.getLongitude();
        }
        // -1 leaves a value as it is, as in the native camera options.
        if (zoom != -1 && !Double.isNaN(zoom)) {
            this.zoom = zoom;
        }
        if (pitch != -1 && !Double.isNaN(pitch)) {
            this.pitch = pitch;
        }
        if (bearing != -1 && !Double.isNaN(bearing)) {
            this.bearing = bearing;
        }
    }

    @Override
    public void jumpTo(LatLng target, double zoom, double pitch, double bearing, double[] padding) {
        if (checkState("jumpTo")) {
            return;
        }
        double[] nativePadding = getAnimationPaddingAndClearCachedInsets(padding);
        beginCameraChange(0);
        applyCamera(target, zoom, pitch, bearing, nativePadding);
        endCameraChange(0);
    }

    @Override
    public void easeTo(LatLng target, double zoom, double bearing, double pitch, double[] padding, long duration, boolean easingInterpolator) {
        if (checkState("easeTo")) {
            return;
        }
        // The easing flag is ignored, unlike in the library, which passes it to the native ease;
        // the move lands at once, so no curve is applied.
        double[] nativePadding = getAnimationPaddingAndClearCachedInsets(padding);
        beginCameraChange(duration);
        applyCamera(target, zoom, pitch, bearing, nativePadding);
        endCameraChange(duration);
    }

    @Override
    public void flyTo(LatLng target, double zoom, double bearing, double pitch, double[] padding, long duration) {
        if (checkState("flyTo")) {
            return;
        }
        // Moves just as easeTo does: the native flight's zoom-out arc is not modelled, only its
        // end values and the end callback posted for a positive duration.
        double[] nativePadding = getAnimationPaddingAndClearCachedInsets(padding);
        beginCameraChange(duration);
        applyCamera(target, zoom, pitch, bearing, nativePadding);
        endCameraChange(duration);
    }

    @Override
    public void moveBy(double deltaX, double deltaY, long duration) {
        if (checkState("moveBy")) {
            return;
        }
        double[] centre = screenCentre();
        double[] ll = latLngAt(centre[0] - deltaX / pixelRatio, centre[1] - deltaY / pixelRatio);
        beginCameraChange(duration);
        latitude = ll[0];
        longitude = ll[1];
        endCameraChange(duration);
    }

    @Override
    public CameraPosition getCameraPosition() {
        if (checkState("getCameraValues")) {
            return new CameraPosition.Builder().build();
        }
        CameraPosition position = new CameraPosition(new LatLng(latitude, longitude), zoom, pitch, bearing,
                new double[]{padding[1] * pixelRatio, padding[0] * pixelRatio, padding[3] * pixelRatio, padding[2] * pixelRatio});
        if (edgeInsets != null) {
            return new CameraPosition.Builder(position).padding(edgeInsets).build();
        }
        return position;
    }

    @Override
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        if (checkState("getCameraForLatLngBounds")) {
            return null;
        }
        List<LatLng> corners = new ArrayList<>();
        corners.add(new LatLng(bounds.latitudeNorth, bounds.longitudeEast));
        corners.add(new LatLng(bounds.latitudeSouth, bounds.longitudeWest));
        return cameraForLatLngs(corners, new double[]{padding[1] / pixelRatio, padding[0] / pixelRatio,
                padding[3] / pixelRatio, padding[2] / pixelRatio}, bearing, tilt);
    }

    @Override
    public CameraPosition getCameraForGeometry(Geometry geometry, int[] padding, double bearing, double tilt) {
        if (checkState("getCameraForGeometry")) {
            return null;
        }
        List<LatLng> coordinates = new ArrayList<>();
        collectCoordinates(geometry, coordinates);
        return cameraForLatLngs(coordinates, new double[]{padding[1] / pixelRatio, padding[0] / pixelRatio,
                padding[3] / pixelRatio, padding[2] / pixelRatio}, bearing, tilt);
    }

    /**
     * The camera that shows all coordinates inside the padded view (native order, logical pixels):
     * their box is measured at the current zoom with the given bearing, the zoom scaled to fit, and
     * the centre put in the middle of the box.
     */
    private CameraPosition cameraForLatLngs(List<LatLng> coordinates, double[] nativePadding, double bearing, double tilt) {
        double savedBearing = this.bearing;
        double[] savedPadding = this.padding;
        double useBearing = bearing != -1 && !Double.isNaN(bearing) ? bearing : this.bearing;
        double usePitch = tilt != -1 && !Double.isNaN(tilt) ? tilt : this.pitch;
        this.bearing = useBearing;
        this.padding = new double[4];
        try {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (LatLng ll : coordinates) {
                double[] p = screenPoint(ll.getLatitude(), ll.getLongitude());
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
            double boxWidth = maxX - minX;
            double boxHeight = maxY - minY;
            double fitZoom = zoom;
            if (boxWidth > 0 || boxHeight > 0) {
                double scaleX = width / boxWidth - (nativePadding[1] + nativePadding[3]) / boxWidth;
                double scaleY = height / boxHeight - (nativePadding[0] + nativePadding[2]) / boxHeight;
                double minScale = Math.min(scaleX, scaleY);
                if (minScale > 0) {
                    fitZoom = clamp(zoom + Math.log(minScale) / Math.log(2), minZoom, maxZoom);
                } else {
                    Logger.e(TAG, "Unable to calculate appropriate zoom level for bounds. Vertical or horizontal padding is greater than map's height or width.");
                }
            }
            double[] centre = latLngAt((minX + maxX) / 2, (minY + maxY) / 2);
            return new CameraPosition(new LatLng(centre[0], wrap(centre[1])), fitZoom, usePitch, useBearing,
                    new double[]{nativePadding[1] * pixelRatio, nativePadding[0] * pixelRatio,
                            nativePadding[3] * pixelRatio, nativePadding[2] * pixelRatio});
        } finally {
            this.bearing = savedBearing;
            this.padding = savedPadding;
        }
    }

    private static void collectCoordinates(Geometry geometry, List<LatLng> out) {
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            out.add(new LatLng(p.latitude(), p.longitude()));
        } else if (geometry instanceof LineString) {
            for (Point p : ((LineString) geometry).coordinates()) {
                out.add(new LatLng(p.latitude(), p.longitude()));
            }
        } else if (geometry instanceof MultiPoint) {
            for (Point p : ((MultiPoint) geometry).coordinates()) {
                out.add(new LatLng(p.latitude(), p.longitude()));
            }
        } else if (geometry instanceof org.maplibre.geojson.Polygon) {
            for (List<Point> ring : ((org.maplibre.geojson.Polygon) geometry).coordinates()) {
                for (Point p : ring) {
                    out.add(new LatLng(p.latitude(), p.longitude()));
                }
            }
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                for (Point p : line) {
                    out.add(new LatLng(p.latitude(), p.longitude()));
                }
            }
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                for (List<Point> ring : polygon) {
                    for (Point p : ring) {
                        out.add(new LatLng(p.latitude(), p.longitude()));
                    }
                }
            }
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) geometry).geometries()) {
                collectCoordinates(part, out);
            }
        }
    }

    @Override
    public void resetPosition() {
        if (checkState("resetPosition")) {
            return;
        }
        beginCameraChange(0);
        latitude = 0;
        longitude = 0;
        zoom = 0;
        bearing = 0;
        pitch = 0;
        padding = new double[4];
        endCameraChange(0);
    }

    @Override
    public void setLatLng(LatLng latLng, long duration) {
        if (checkState("setLatLng")) {
            return;
        }
        double[] nativePadding = getAnimationPaddingAndClearCachedInsets(null);
        beginCameraChange(duration);
        applyPadding(nativePadding);
        latitude = latLng.getLatitude();
        longitude = latLng.getLongitude();
        endCameraChange(duration);
    }

    @Override
    public LatLng getLatLng() {
        if (checkState("")) {
            return new LatLng();
        }
        return new LatLng(latitude, longitude);
    }

    @Override
    public void setLatLngBounds(LatLngBounds latLngBounds) {
        if (checkState("setLatLngBounds")) {
            return;
        }
        this.latLngBounds = latLngBounds;
        constrain();
        requestFrame();
    }

    @Override
    public void setVisibleCoordinateBounds(LatLng[] coordinates, RectF padding, double direction, long duration) {
        if (checkState("setVisibleCoordinateBounds")) {
            return;
        }
        List<LatLng> list = new ArrayList<>();
        for (LatLng ll : coordinates) {
            list.add(ll);
        }
        CameraPosition camera = cameraForLatLngs(list,
                new double[]{padding.top, padding.left, padding.bottom, padding.right}, direction, -1);
        beginCameraChange(duration);
        applyCamera(camera.target, camera.zoom, -1, camera.bearing,
                new double[]{padding.top, padding.left, padding.bottom, padding.right});
        endCameraChange(duration);
    }

    @Override
    public void setPitch(double pitch, long duration) {
        if (checkState("setPitch")) {
            return;
        }
        beginCameraChange(duration);
        this.pitch = pitch;
        endCameraChange(duration);
    }

    @Override
    public double getPitch() {
        if (checkState("getPitch")) {
            return 0;
        }
        return pitch;
    }

    /** Zooms about a focal point given in pixels: the place under it stays under it. */
    @Override
    public void setZoom(double zoom, PointF focalPoint, long duration) {
        if (checkState("setZoom")) {
            return;
        }
        double fx = focalPoint.x / pixelRatio;
        double fy = focalPoint.y / pixelRatio;
        double[] anchor = latLngAt(fx, fy);
        beginCameraChange(duration);
        this.zoom = clamp(zoom, minZoom, maxZoom);
        keepAt(anchor, fx, fy);
        endCameraChange(duration);
    }

    @Override
    public double getZoom() {
        if (checkState("getZoom")) {
            return 0;
        }
        return zoom;
    }

    @Override
    public void setMinZoom(double zoom) {
        if (checkState("setMinZoom")) {
            return;
        }
        minZoom = zoom;
        if (this.zoom < zoom) {
            this.zoom = zoom;
        }
    }

    @Override
    public double getMinZoom() {
        if (checkState("getMinZoom")) {
            return 0;
        }
        return minZoom;
    }

    @Override
    public void setMaxZoom(double zoom) {
        if (checkState("setMaxZoom")) {
            return;
        }
        maxZoom = zoom;
        if (this.zoom > zoom) {
            this.zoom = zoom;
        }
    }

    @Override
    public double getMaxZoom() {
        if (checkState("getMaxZoom")) {
            return 0;
        }
        return maxZoom;
    }

    @Override
    public void setMinPitch(double pitch) {
        if (checkState("setMinPitch")) {
            return;
        }
        minPitch = pitch;
        if (this.pitch < pitch) {
            this.pitch = pitch;
        }
    }

    @Override
    public double getMinPitch() {
        if (checkState("getMinPitch")) {
            return 0;
        }
        return minPitch;
    }

    @Override
    public void setMaxPitch(double pitch) {
        if (checkState("setMaxPitch")) {
            return;
        }
        maxPitch = pitch;
        if (this.pitch > pitch) {
            this.pitch = pitch;
        }
    }

    @Override
    public double getMaxPitch() {
        if (checkState("getMaxPitch")) {
            return 0;
        }
        return maxPitch;
    }

    @Override
    public void resetZoom() {
        if (checkState("resetZoom")) {
            return;
        }
        beginCameraChange(0);
        zoom = 0;
        endCameraChange(0);
    }

    /** Turns the map by the angle the drag from start to end sweeps about the view's centre. */
    @Override
    public void rotateBy(double startX, double startY, double endX, double endY, long duration) {
        if (checkState("rotateBy")) {
            return;
        }
        double[] centre = screenCentre();
        double ax = startX / pixelRatio - centre[0];
        double ay = startY / pixelRatio - centre[1];
        double bx = endX / pixelRatio - centre[0];
        double by = endY / pixelRatio - centre[1];
        double angle = Math.toDegrees(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
        beginCameraChange(duration);
        bearing = bearing - angle;
        endCameraChange(duration);
    }

    @Override
    public void setBearing(double degrees, long duration) {
        if (checkState("setBearing")) {
            return;
        }
        beginCameraChange(duration);
        bearing = degrees;
        endCameraChange(duration);
    }

    /** Turns the map about a point given in pixels, which keeps its place. */
    @Override
    public void setBearing(double degrees, double focalX, double focalY, long duration) {
        if (checkState("setBearing")) {
            return;
        }
        double fx = focalX / pixelRatio;
        double fy = focalY / pixelRatio;
        double[] anchor = latLngAt(fx, fy);
        beginCameraChange(duration);
        bearing = degrees;
        keepAt(anchor, fx, fy);
        endCameraChange(duration);
    }

    @Override
    public double getBearing() {
        if (checkState("getBearing")) {
            return 0;
        }
        return bearing;
    }

    @Override
    public void resetNorth() {
        if (checkState("resetNorth")) {
            return;
        }
        beginCameraChange(500);
        bearing = 0;
        endCameraChange(500);
    }

    @Override
    public void cancelTransitions() {
        if (checkState("cancelTransitions")) {
            return;
        }
        finishTransition();
    }

    @Override
    public void setContentPadding(double[] padding) {
        if (checkState("setContentPadding")) {
            return;
        }
        this.edgeInsets = padding;
    }

    @Override
    public double[] getContentPadding() {
        if (checkState("getContentPadding")) {
            return new double[]{0, 0, 0, 0};
        }
        return edgeInsets != null ? edgeInsets : getCameraPosition().padding;
    }

    private double[] getAnimationPaddingAndClearCachedInsets(double[] padding) {
        if (padding == null) {
            padding = this.edgeInsets;
        }
        this.edgeInsets = null;
        return padding == null ? null : new double[]{
                padding[1] / pixelRatio, padding[0] / pixelRatio, padding[3] / pixelRatio, padding[2] / pixelRatio};
    }

    // ===== Projection (logical pixels inside; the NativeMap methods take and give pixels) =====

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double mercatorX(double lon, double worldSize) {
        return (180 + lon) / 360 * worldSize;
    }

    private static double mercatorY(double lat, double worldSize) {
        double l = clamp(lat, -MAX_LATITUDE, MAX_LATITUDE);
        return (180 - Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(l) / 2)))) / 360 * worldSize;
    }

    /** The camera's centre on screen: the middle of the view less its padding. */
    private double[] screenCentre() {
        return new double[]{
                padding[1] + (width - padding[1] - padding[3]) / 2.0,
                padding[0] + (height - padding[0] - padding[2]) / 2.0};
    }

    /** Where a place is on screen; its longitude is taken on the side of the antimeridian nearest the centre. */
    private double[] screenPoint(double lat, double lon) {
        double ws = worldSize();
        double unwrapped = lon;
        while (unwrapped - longitude > 180) {
            unwrapped -= 360;
        }
        while (unwrapped - longitude < -180) {
            unwrapped += 360;
        }
        double dx = mercatorX(unwrapped, ws) - mercatorX(longitude, ws);
        double dy = mercatorY(lat, ws) - mercatorY(latitude, ws);
        double b = Math.toRadians(bearing);
        double[] centre = screenCentre();
        return new double[]{
                centre[0] + dx * Math.cos(b) + dy * Math.sin(b),
                centre[1] - dx * Math.sin(b) + dy * Math.cos(b)};
    }

    /** The place at a screen point, as {latitude, longitude} (longitude not wrapped). */
    private double[] latLngAt(double x, double y) {
        double ws = worldSize();
        double[] centre = screenCentre();
        double sx = x - centre[0];
        double sy = y - centre[1];
        double b = Math.toRadians(bearing);
        double wx = mercatorX(longitude, ws) + sx * Math.cos(b) - sy * Math.sin(b);
        double wy = mercatorY(latitude, ws) + sx * Math.sin(b) + sy * Math.cos(b);
        double lon = wx / ws * 360 - 180;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(180 - wy / ws * 360))) - Math.PI / 2);
        return new double[]{lat, lon};
    }

    /** Moves the centre so that the given place lands on the given screen point. */
    private void keepAt(double[] place, double x, double y) {
        double ws = worldSize();
        double[] centre = screenCentre();
        double sx = x - centre[0];
        double sy = y - centre[1];
        double b = Math.toRadians(bearing);
        double cx = mercatorX(place[1], ws) - (sx * Math.cos(b) - sy * Math.sin(b));
        double cy = mercatorY(place[0], ws) - (sx * Math.sin(b) + sy * Math.cos(b));
        longitude = cx / ws * 360 - 180;
        latitude = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(180 - cy / ws * 360))) - Math.PI / 2);
    }

    @Override
    public double getMetersPerPixelAtLatitude(double lat) {
        if (checkState("getMetersPerPixelAtLatitude")) {
            return 0;
        }
        return Math.cos(Math.toRadians(clamp(lat, -MAX_LATITUDE, MAX_LATITUDE))) * 2 * Math.PI * EARTH_RADIUS_M / worldSize();
    }

    @Override
    public ProjectedMeters projectedMetersForLatLng(LatLng latLng) {
        if (checkState("projectedMetersForLatLng")) {
            return null;
        }
        double lat = clamp(latLng.getLatitude(), -MAX_LATITUDE, MAX_LATITUDE);
        double northing = EARTH_RADIUS_M * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        double easting = Math.toRadians(latLng.getLongitude()) * EARTH_RADIUS_M;
        return new ProjectedMeters(northing, easting);
    }

    @Override
    public LatLng latLngForProjectedMeters(ProjectedMeters projectedMeters) {
        if (checkState("latLngForProjectedMeters")) {
            return new LatLng();
        }
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(projectedMeters.getNorthing() / EARTH_RADIUS_M)) - Math.PI / 2);
        double lon = Math.toDegrees(projectedMeters.getEasting() / EARTH_RADIUS_M);
        return new LatLng(lat, lon);
    }

    @Override
    public PointF pixelForLatLng(LatLng latLng) {
        if (checkState("pixelForLatLng")) {
            return new PointF();
        }
        double[] p = screenPoint(latLng.getLatitude(), latLng.getLongitude());
        return new PointF((float) (p[0] * pixelRatio), (float) (p[1] * pixelRatio));
    }

    @Override
    public void pixelsForLatLngs(double[] input, double[] output) {
        if (checkState("pixelsForLatLngs")) {
            return;
        }
        for (int i = 0; i + 1 < input.length; i += 2) {
            double[] p = screenPoint(input[i], input[i + 1]);
            output[i] = p[0] * pixelRatio;
            output[i + 1] = p[1] * pixelRatio;
        }
    }

    /** North, east, south, west of what the view shows. */
    @Override
    public void getVisibleCoordinateBounds(double[] output) {
        if (checkState("getVisibleCoordinateBounds")) {
            return;
        }
        double north = -90;
        double south = 90;
        double east = Double.NEGATIVE_INFINITY;
        double west = Double.POSITIVE_INFINITY;
        double[][] corners = {{0, 0}, {width, 0}, {0, height}, {width, height}};
        for (double[] corner : corners) {
            double[] ll = latLngAt(corner[0], corner[1]);
            north = Math.max(north, ll[0]);
            south = Math.min(south, ll[0]);
            east = Math.max(east, ll[1]);
            west = Math.min(west, ll[1]);
        }
        output[0] = north;
        output[1] = east;
        output[2] = south;
        output[3] = west;
    }

    @Override
    public LatLng latLngForPixel(PointF pixel) {
        if (checkState("latLngForPixel")) {
            return new LatLng();
        }
        double[] ll = latLngAt(pixel.x / pixelRatio, pixel.y / pixelRatio);
        return new LatLng(ll[0], wrap(ll[1]));
    }

    @Override
    public void latLngsForPixels(double[] input, double[] output) {
        if (checkState("latLngsForPixels")) {
            return;
        }
        for (int i = 0; i + 1 < input.length; i += 2) {
            double[] ll = latLngAt(input[i] / pixelRatio, input[i + 1] / pixelRatio);
            output[i] = ll[0];
            output[i + 1] = wrap(ll[1]);
        }
    }

    // ===== Style =====

    @Override
    public void setStyleUri(String url) {
        if (checkState("setStyleUri")) {
            return;
        }
        styleUrl = url;
        styleJson = "";
        styleLoaded = false;
        stateCallback.onWillStartLoadingMap();
        handler.post(() -> {
            if (destroyed || !url.equals(styleUrl)) {
                return;
            }
            String json;
            try {
                json = readStyle(url);
            } catch (IOException e) {
                stateCallback.onDidFailLoadingMap("Failed to load the style " + url + ": " + e.getMessage());
                return;
            }
            loadStyleJson(json);
        });
    }

    /** Reads a style from the app's assets or a file; any other URL needs the network the stand-in has not got. */
    private String readStyle(String url) throws IOException {
        InputStream in;
        if (url.startsWith("asset://")) {
            in = context.getAssets().open(url.substring("asset://".length()));
        } else if (url.startsWith("file://")) {
            in = new FileInputStream(new File(url.substring("file://".length())));
        } else {
            throw new IOException("no network loader in the MapLibre stand-in");
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    public String getStyleUri() {
        if (checkState("getStyleUri")) {
            return null;
        }
        return styleUrl;
    }

    @Override
    public void setStyleJson(String newStyleJson) {
        if (checkState("setStyleJson")) {
            return;
        }
        styleUrl = "";
        stateCallback.onWillStartLoadingMap();
        loadStyleJson(newStyleJson);
    }

    /**
     * Replaces the style: its sources and layers stay as JSON, the Java ones and the images go, and a
     * camera the style names is taken when nothing has moved the camera yet.
     */
    private void loadStyleJson(String json) {
        styleJson = json;
        styleLoaded = false;
        sources.clear();
        layers.clear();
        images.clear();
        loading = true;
        fullyLoaded = false;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject styleSources = root.optJSONObject("sources");
            if (styleSources != null) {
                Iterator<String> ids = styleSources.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    sources.put(id, styleSources.getJSONObject(id));
                }
            }
            JSONArray styleLayers = root.optJSONArray("layers");
            if (styleLayers != null) {
                for (int i = 0; i < styleLayers.length(); i++) {
                    layers.add(styleLayers.getJSONObject(i));
                }
            }
            if (!cameraMutated) {
                JSONArray centre = root.optJSONArray("center");
                if (centre != null && centre.length() == 2) {
                    longitude = centre.getDouble(0);
                    latitude = centre.getDouble(1);
                }
                zoom = root.optDouble("zoom", zoom);
                bearing = root.optDouble("bearing", bearing);
                pitch = root.optDouble("pitch", pitch);
                constrain();
            }
        } catch (JSONException e) {
            sources.clear();
            layers.clear();
            stateCallback.onDidFailLoadingMap("Failed to parse style: " + e.getMessage());
            return;
        }
        styleLoaded = true;
        stateCallback.onDidFinishLoadingStyle();
        requestFrame();
    }

    @Override
    public String getStyleJson() {
        if (checkState("getStyleJson")) {
            return null;
        }
        return styleJson;
    }

    @Override
    public boolean isFullyLoaded() {
        if (checkState("isFullyLoaded")) {
            return false;
        }
        return fullyLoaded;
    }

    private static String layerId(Object layer) {
        return layer instanceof Layer ? ((Layer) layer).getId() : ((JSONObject) layer).optString("id");
    }

    private int layerIndex(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layerId(layers.get(i)).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void insertLayer(Layer layer, int index) {
        if (layerIndex(layer.getId()) >= 0) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
        requestFrame();
    }

    @Override
    public void addLayer(Layer layer) {
        if (checkState("addLayer")) {
            return;
        }
        insertLayer(layer, layers.size());
    }

    @Override
    public void addLayerBelow(Layer layer, String below) {
        if (checkState("addLayerBelow")) {
            return;
        }
        int index = below != null ? layerIndex(below) : layers.size();
        if (index < 0) {
            throw new CannotAddLayerException("Could not add layer " + layer.getId() + ". Layer " + below + " does not exist");
        }
        insertLayer(layer, index);
    }

    @Override
    public void addLayerAbove(Layer layer, String above) {
        if (checkState("addLayerAbove")) {
            return;
        }
        int index = layerIndex(above);
        if (index < 0) {
            throw new CannotAddLayerException("Could not add layer " + layer.getId() + ". Layer " + above + " does not exist");
        }
        insertLayer(layer, index + 1);
    }

    @Override
    public void addLayerAt(Layer layer, int index) {
        if (checkState("addLayerAt")) {
            return;
        }
        if (index < 0 || index > layers.size()) {
            throw new CannotAddLayerException("Could not add layer " + layer.getId() + ". Index " + index + " out of range");
        }
        insertLayer(layer, index);
    }

    /** The layers added from Java; those declared in the style JSON have no Java peer here. */
    @Override
    public List<Layer> getLayers() {
        if (checkState("getLayers")) {
            return new ArrayList<>();
        }
        List<Layer> list = new ArrayList<>();
        for (Object layer : layers) {
            if (layer instanceof Layer) {
                list.add((Layer) layer);
            }
        }
        return list;
    }

    @Override
    public Layer getLayer(String layerId) {
        if (checkState("getLayer")) {
            return null;
        }
        int index = layerIndex(layerId);
        // A layer declared in the style JSON is found by its id but still gives null here, where
        // the library returns a Java peer for it.
        return index >= 0 && layers.get(index) instanceof Layer ? (Layer) layers.get(index) : null;
    }

    @Override
    public boolean removeLayer(String layerId) {
        if (checkState("removeLayer")) {
            return false;
        }
        int index = layerIndex(layerId);
        return index >= 0 && removeLayerAt(index);
    }

    @Override
    public boolean removeLayer(Layer layer) {
        if (checkState("removeLayer")) {
            return false;
        }
        int index = layers.indexOf(layer);
        return index >= 0 && removeLayerAt(index);
    }

    @Override
    public boolean removeLayerAt(int index) {
        if (checkState("removeLayerAt")) {
            return false;
        }
        if (index < 0 || index >= layers.size()) {
            return false;
        }
        layers.remove(index);
        requestFrame();
        return true;
    }

    private static String sourceIdOf(Object layer) {
        if (layer instanceof SymbolLayer) {
            return ((SymbolLayer) layer).getSourceId();
        } else if (layer instanceof LineLayer) {
            return ((LineLayer) layer).getSourceId();
        } else if (layer instanceof CircleLayer) {
            return ((CircleLayer) layer).getSourceId();
        } else if (layer instanceof JSONObject) {
            return ((JSONObject) layer).optString("source", null);
        }
        return null;
    }

    @Override
    public void addSource(Source source) {
        if (checkState("addSource")) {
            return;
        }
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
        requestFrame();
    }

    /** The sources added from Java; those declared in the style JSON have no Java peer here. */
    @Override
    public List<Source> getSources() {
        if (checkState("getSources")) {
            return new ArrayList<>();
        }
        List<Source> list = new ArrayList<>();
        for (Object source : sources.values()) {
            if (source instanceof Source) {
                list.add((Source) source);
            }
        }
        return list;
    }

    @Override
    public Source getSource(String sourceId) {
        if (checkState("getSource")) {
            return null;
        }
        Object source = sources.get(sourceId);
        // A source declared in the style JSON is kept as a JSONObject and so gives null here,
        // where the library returns a Java peer for it.
        return source instanceof Source ? (Source) source : null;
    }

    /** A source a layer still uses is kept, as natively. */
    @Override
    public boolean removeSource(String sourceId) {
        if (checkState("removeSource")) {
            return false;
        }
        if (!sources.containsKey(sourceId)) {
            return false;
        }
        for (Object layer : layers) {
            if (sourceId.equals(sourceIdOf(layer))) {
                Logger.w(TAG, "Source '" + sourceId + "' is in use, cannot remove");
                return false;
            }
        }
        sources.remove(sourceId);
        requestFrame();
        return true;
    }

    @Override
    public boolean removeSource(Source source) {
        if (checkState("removeSource")) {
            return false;
        }
        return sources.get(source.getId()) == source && removeSource(source.getId());
    }

    @Override
    public void setTransitionOptions(TransitionOptions transitionOptions) {
        this.transitionOptions = transitionOptions;
    }

    @Override
    public TransitionOptions getTransitionOptions() {
        return transitionOptions;
    }

    /** Image keeps its fields private and the native side reads them by name; so does this stand-in. */
    private static Object imageField(Image image, String name) {
        try {
            Field field = Image.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(image);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Image has no field " + name, e);
        }
    }

    @Override
    public void addImages(Image[] images) {
        if (checkState("addImages")) {
            return;
        }
        for (Image image : images) {
            this.images.put((String) imageField(image, "name"), image);
        }
        requestFrame();
    }

    @Override
    public Bitmap getImage(String name) {
        if (checkState("getImage")) {
            return null;
        }
        Image image = images.get(name);
        if (image == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((Integer) imageField(image, "width"), (Integer) imageField(image, "height"),
                Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap((byte[]) imageField(image, "buffer")));
        return bitmap;
    }

    @Override
    public void removeImage(String name) {
        if (checkState("removeImage")) {
            return;
        }
        images.remove(name);
        requestFrame();
    }

    /** Light lives only in the native style; nothing here builds one. */
    @Override
    public Light getLight() {
        if (checkState("getLight")) {
            return null;
        }
        throw new UnsupportedOperationException("The MapLibre stand-in has no style light");
    }

    // ===== Rendered-feature queries =====

    @Override
    public List<Feature> queryRenderedFeatures(PointF coordinates, String[] layerIds, Expression filter) {
        if (checkState("queryRenderedFeatures")) {
            return new ArrayList<>();
        }
        float x = coordinates.x / pixelRatio;
        float y = coordinates.y / pixelRatio;
        return queryFeatures(x, y, x, y, layerIds, filter);
    }

    @Override
    public List<Feature> queryRenderedFeatures(RectF coordinates, String[] layerIds, Expression filter) {
        if (checkState("queryRenderedFeatures")) {
            return new ArrayList<>();
        }
        return queryFeatures(coordinates.left / pixelRatio, coordinates.top / pixelRatio,
                coordinates.right / pixelRatio, coordinates.bottom / pixelRatio, layerIds, filter);
    }

    /**
     * The features of GeoJSON sources that visible symbol, circle and line layers place in the box
     * (logical pixels), topmost layer first: a symbol by its icon's box at its anchor, a circle by its
     * radius, a line by half its width.
     */
    private List<Feature> queryFeatures(float left, float top, float right, float bottom, String[] layerIds, Expression filter) {
        // The library hands the filter to the native query; here any non-null filter throws, so
        // callers in tests must pass null.
        if (filter != null) {
            throw new UnsupportedOperationException("The MapLibre stand-in does not evaluate filter expressions");
        }
        List<String> wanted = layerIds != null && layerIds.length > 0 ? java.util.Arrays.asList(layerIds) : null;
        List<Feature> found = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Object entry = layers.get(i);
            if (!(entry instanceof Layer)) {
                continue;
            }
            Layer layer = (Layer) entry;
            if (wanted != null && !wanted.contains(layer.getId())) {
                continue;
            }
            if ("none".equals(layer.getVisibility().value)) {
                continue;
            }
            Object source = sources.get(sourceIdOf(layer));
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (feature.geometry() != null && hits(layer, feature, left, top, right, bottom)) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    /**
     * Rougher than the native query: icon size and offset, circle stroke and translate, and symbol
     * text are not taken into account, and pitch is ignored, so hits near a feature's edge can
     * differ from a real map.
     */
    private boolean hits(Layer layer, Feature feature, float left, float top, float right, float bottom) {
        List<LatLng> coordinates = new ArrayList<>();
        collectCoordinates(feature.geometry(), coordinates);
        if (layer instanceof SymbolLayer) {
            float[] box = iconBox((SymbolLayer) layer, feature);
            for (LatLng ll : coordinates) {
                double[] p = screenPoint(ll.getLatitude(), ll.getLongitude());
                if (p[0] + box[2] >= left && p[0] + box[0] <= right && p[1] + box[3] >= top && p[1] + box[1] <= bottom) {
                    return true;
                }
            }
        } else if (layer instanceof CircleLayer) {
            // Only a plain number is read; when unset this gives 5, the style default, but an
            // expression also falls back to 5 here, where the native query evaluates it per
            // feature.
            double radius = number(((CircleLayer) layer).getCircleRadius().value, 5);
            for (LatLng ll : coordinates) {
                double[] p = screenPoint(ll.getLatitude(), ll.getLongitude());
                if (distanceToBox(p[0], p[1], left, top, right, bottom) <= radius) {
                    return true;
                }
            }
        } else if (layer instanceof LineLayer) {
            // Only a plain number width is read; unset gives the style default 1, and an
            // expression also falls back to 1 here instead of being evaluated.
            double halfWidth = number(((LineLayer) layer).getLineWidth().value, 1) / 2;
            double cx = (left + right) / 2.0;
            double cy = (top + bottom) / 2.0;
            // The box is taken as the circle through its corners, so a line passing just outside a
            // side of the box but inside that circle still counts; the native query tests the
            // line, buffered by half its width, against the box itself.
            double reach = halfWidth + Math.hypot(right - left, bottom - top) / 2;
            for (List<LatLng> line : lines(feature.geometry())) {
                for (int k = 0; k + 1 < line.size(); k++) {
                    double[] a = screenPoint(line.get(k).getLatitude(), line.get(k).getLongitude());
                    double[] b = screenPoint(line.get(k + 1).getLatitude(), line.get(k + 1).getLongitude());
                    if (distanceToSegment(cx, cy, a, b) <= reach) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<List<LatLng>> lines(Geometry geometry) {
        List<List<LatLng>> out = new ArrayList<>();
        if (geometry instanceof LineString) {
            List<LatLng> line = new ArrayList<>();
            collectCoordinates(geometry, line);
            out.add(line);
        } else if (geometry instanceof MultiLineString) {
            for (LineString part : ((MultiLineString) geometry).lineStrings()) {
                out.addAll(lines(part));
            }
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) geometry).geometries()) {
                out.addAll(lines(part));
            }
        }
        return out;
    }

    /** The icon's box around its point (left, top, right, bottom offsets in logical pixels). */
    private float[] iconBox(SymbolLayer layer, Feature feature) {
        Object image = layer.getIconImage().value;
        String name = null;
        if (image instanceof String) {
            name = (String) image;
        } else if (image instanceof JsonArray) {
            JsonArray expression = (JsonArray) image;
            // Only a plain image name or a bare get of one property is read; any other expression,
            // like an image not added, gives the empty box, so only a query box that covers the
            // point itself hits it.
            if (expression.size() == 2 && "get".equals(expression.get(0).getAsString())) {
                JsonElement value = feature.getProperty(expression.get(1).getAsString());
                name = value != null && !value.isJsonNull() ? value.getAsString() : null;
            }
        }
        Image icon = name != null ? images.get(name) : null;
        if (icon == null) {
            return new float[4];
        }
        // A bitmap without density gives ratio 0; the image is then taken at ratio 1.
        float ratio = (Float) imageField(icon, "pixelRatio");
        if (ratio <= 0) {
            ratio = 1;
        }
        // The image's own size in logical pixels; the layer's icon size is not applied, though the
        // native placement scales the icon by it.
        float w = (Integer) imageField(icon, "width") / ratio;
        float h = (Integer) imageField(icon, "height") / ratio;
        Object anchorValue = layer.getIconAnchor().value;
        // An anchor that is not a plain string, such as an expression, is taken as the centre
        // instead of being evaluated.
        String anchor = anchorValue instanceof String ? (String) anchorValue : "center";
        float x0 = anchor.contains("left") ? 0 : anchor.contains("right") ? -w : -w / 2;
        float y0 = anchor.startsWith("top") ? 0 : anchor.startsWith("bottom") ? -h : -h / 2;
        return new float[]{x0, y0, x0 + w, y0 + h};
    }

    private static double number(Object value, double defaultValue) {
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    private static double distanceToBox(double x, double y, double left, double top, double right, double bottom) {
        double dx = Math.max(Math.max(left - x, 0), x - right);
        double dy = Math.max(Math.max(top - y, 0), y - bottom);
        return Math.hypot(dx, dy);
    }

    private static double distanceToSegment(double x, double y, double[] a, double[] b) {
        double vx = b[0] - a[0];
        double vy = b[1] - a[1];
        double length = vx * vx + vy * vy;
        double t = length == 0 ? 0 : clamp(((x - a[0]) * vx + (y - a[1]) * vy) / length, 0, 1);
        return Math.hypot(x - (a[0] + t * vx), y - (a[1] + t * vy));
    }

    // ===== Annotations =====

    @Override
    public long addMarker(Marker marker) {
        if (checkState("addMarker")) {
            return 0;
        }
        return addMarkers(java.util.Collections.singletonList(marker))[0];
    }

    @Override
    public long[] addMarkers(List<Marker> markers) {
        if (checkState("addMarkers")) {
            return new long[0];
        }
        long[] ids = new long[markers.size()];
        for (int i = 0; i < ids.length; i++) {
            Marker marker = markers.get(i);
            ids[i] = nextAnnotationId++;
            annotations.put(ids[i], markerShape(marker));
        }
        requestFrame();
        return ids;
    }

    private static AnnotationShape markerShape(Marker marker) {
        List<LatLng> points = new ArrayList<>();
        points.add(marker.getPosition());
        return new AnnotationShape(0, points, marker.getIcon() != null ? marker.getIcon().getId() : null);
    }

    @Override
    public long addPolyline(Polyline polyline) {
        if (checkState("addPolyline")) {
            return 0;
        }
        return addPolylines(java.util.Collections.singletonList(polyline))[0];
    }

    @Override
    public long[] addPolylines(List<Polyline> polylines) {
        if (checkState("addPolylines")) {
            return new long[0];
        }
        long[] ids = new long[polylines.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nextAnnotationId++;
            annotations.put(ids[i], new AnnotationShape(1, new ArrayList<>(polylines.get(i).getPoints()), null));
        }
        requestFrame();
        return ids;
    }

    @Override
    public long addPolygon(Polygon polygon) {
        if (checkState("addPolygon")) {
            return 0;
        }
        return addPolygons(java.util.Collections.singletonList(polygon))[0];
    }

    @Override
    public long[] addPolygons(List<Polygon> polygons) {
        if (checkState("addPolygons")) {
            return new long[0];
        }
        long[] ids = new long[polygons.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nextAnnotationId++;
            annotations.put(ids[i], new AnnotationShape(2, new ArrayList<>(polygons.get(i).getPoints()), null));
        }
        requestFrame();
        return ids;
    }

    @Override
    public void updateMarker(Marker marker) {
        if (checkState("updateMarker")) {
            return;
        }
        if (annotations.containsKey(marker.getId())) {
            annotations.put(marker.getId(), markerShape(marker));
            requestFrame();
        }
    }

    @Override
    public void updatePolygon(Polygon polygon) {
        if (checkState("updatePolygon")) {
            return;
        }
        if (annotations.containsKey(polygon.getId())) {
            annotations.put(polygon.getId(), new AnnotationShape(2, new ArrayList<>(polygon.getPoints()), null));
            requestFrame();
        }
    }

    @Override
    public void updatePolyline(Polyline polyline) {
        if (checkState("updatePolyline")) {
            return;
        }
        if (annotations.containsKey(polyline.getId())) {
            annotations.put(polyline.getId(), new AnnotationShape(1, new ArrayList<>(polyline.getPoints()), null));
            requestFrame();
        }
    }

    @Override
    public void removeAnnotation(long id) {
        if (checkState("removeAnnotation")) {
            return;
        }
        removeAnnotations(new long[]{id});
    }

    @Override
    public void removeAnnotations(long[] ids) {
        if (checkState("removeAnnotations")) {
            return;
        }
        for (long id : ids) {
            annotations.remove(id);
        }
        requestFrame();
    }

    /** Half the icon's height, up, in logical pixels (the marker's icon is centred on its point). */
    @Override
    public double getTopOffsetPixelsForAnnotationSymbol(String symbolName) {
        if (checkState("getTopOffsetPixelsForAnnotationSymbol")) {
            return 0;
        }
        float[] icon = annotationIcons.get(symbolName);
        return icon != null ? -(icon[1] / icon[2]) / 2 : 0;
    }

    @Override
    public void addAnnotationIcon(String symbol, int width, int height, float scale, byte[] pixels) {
        if (checkState("addAnnotationIcon")) {
            return;
        }
        // The pixel bytes are dropped; only width, height and scale are kept, which is all the
        // offset and the point query here read.
        annotationIcons.put(symbol, new float[]{width, height, scale});
    }

    @Override
    public void removeAnnotationIcon(String symbol) {
        if (checkState("removeAnnotationIcon")) {
            return;
        }
        annotationIcons.remove(symbol);
    }

    /** Markers whose icon (centred on the point) meets the box, given in logical pixels. */
    @Override
    public long[] queryPointAnnotations(RectF rect) {
        if (checkState("queryPointAnnotations")) {
            return new long[0];
        }
        List<Long> hits = new ArrayList<>();
        for (Map.Entry<Long, AnnotationShape> entry : annotations.entrySet()) {
            AnnotationShape shape = entry.getValue();
            if (shape.kind != 0) {
                continue;
            }
            LatLng position = shape.points.get(0);
            double[] p = screenPoint(position.getLatitude(), position.getLongitude());
            float[] icon = shape.icon != null ? annotationIcons.get(shape.icon) : null;
            double halfW = icon != null ? icon[0] / icon[2] / 2 : 0;
            double halfH = icon != null ? icon[1] / icon[2] / 2 : 0;
            if (p[0] + halfW >= rect.left && p[0] - halfW <= rect.right && p[1] + halfH >= rect.top && p[1] - halfH <= rect.bottom) {
                hits.add(entry.getKey());
            }
        }
        return toArray(hits);
    }

    /** Polylines and polygons that meet the box (logical pixels): an edge through it, or a polygon round it. */
    @Override
    public long[] queryShapeAnnotations(RectF rect) {
        if (checkState("queryShapeAnnotations")) {
            return new long[0];
        }
        List<Long> hits = new ArrayList<>();
        double cx = rect.centerX();
        double cy = rect.centerY();
        double reach = Math.hypot(rect.width(), rect.height()) / 2;
        for (Map.Entry<Long, AnnotationShape> entry : annotations.entrySet()) {
            AnnotationShape shape = entry.getValue();
            if (shape.kind == 0) {
                continue;
            }
            List<double[]> screen = new ArrayList<>();
            for (LatLng ll : shape.points) {
                screen.add(screenPoint(ll.getLatitude(), ll.getLongitude()));
            }
            if (shape.kind == 2 && !screen.isEmpty()) {
                screen.add(screen.get(0));
            }
            boolean hit = false;
            for (int k = 0; k + 1 < screen.size() && !hit; k++) {
                hit = distanceToSegment(cx, cy, screen.get(k), screen.get(k + 1)) <= reach;
            }
            if (!hit && shape.kind == 2) {
                hit = contains(screen, cx, cy);
            }
            if (hit) {
                hits.add(entry.getKey());
            }
        }
        return toArray(hits);
    }

    private static boolean contains(List<double[]> ring, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i);
            double[] b = ring.get(j);
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static long[] toArray(List<Long> list) {
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    // ===== Frames =====

    private void requestFrame() {
        if (framePending || destroyed) {
            return;
        }
        framePending = true;
        handler.post(frameTask);
    }

    /** One frame as the native map reports it: nothing is drawn; a frame is full once the style is loaded. */
    private void renderFrame() {
        framePending = false;
        if (destroyed) {
            return;
        }
        if (loading && !renderingMap) {
            renderingMap = true;
            stateCallback.onWillStartRenderingMap();
        }
        stateCallback.onWillStartRenderingFrame();
        mapRenderer.requestRender();
        // A frame counts as full as soon as the style JSON has been parsed; the native map also
        // waits for its tiles, glyphs and sprites.
        boolean full = styleLoaded;
        fullyLoaded = full;
        // Encoding and rendering times are always reported as 0, since nothing is drawn.
        stateCallback.onDidFinishRenderingFrame(full, 0, 0);
        if (full && loading) {
            loading = false;
            renderingMap = false;
            stateCallback.onDidFinishRenderingMap(true);
            stateCallback.onDidFinishLoadingMap();
        }
        if (full && transitionEnd == null) {
            stateCallback.onDidBecomeIdle();
        }
    }

    // ===== Helpers =====

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double wrap(double longitude) {
        if (longitude >= -180 && longitude <= 180) {
            return longitude;
        }
        double wrapped = ((longitude + 180) % 360 + 360) % 360 - 180;
        return wrapped == -180 && longitude > 0 ? 180 : wrapped;
    }

    private static double wrapBearing(double degrees) {
        if (degrees > -180 && degrees <= 180) {
            return degrees;
        }
        double wrapped = ((degrees + 180) % 360 + 360) % 360 - 180;
        return wrapped == -180 ? 180 : wrapped;
    }
}
