package app.analysis;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Cap;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.analysis.AnalysisActivity;

import app.callback.CallbackRunner;
import app.camera.UiUpdateTask;
import app.chat.ZoneSegments;
import app.core.MapViewHolder;
import app.core.SettingsStore;
import app.device.RecordingRepository;
import app.concurrent.AppExecutors;
import org.mapsforge.core.model.LatLong;
import app.health.HealthSharingHelper;
import app.log.AppLogger;

public final class MapHelper {

    private static final String TAG = "MapHelper";
    private static final String TILE_SERVER_PREF_KEY = "analysis_tile_server";

    /** Delay base (ms) for the task posted by {@link #scheduleRefit}. */
    private static final long REFIT_THROTTLE_MS = 500L;

    /** Maximum gap (metres) between two adjacent segments that are still merged. */
    private static final double SEGMENT_MERGE_THRESHOLD_METRES = 50.0;

    private static final String OFFLINE_MAP_FILENAME_KEY = "offline_map_filename";


    // -------------------------------------------------------------------------
    public final org.maplibre.android.maps.MapView onlineView;
    public final org.mapsforge.map.android.view.MapView offlineMapView;
    public final Context context;
    public final AnalysisActivity activity;

    public org.maplibre.android.maps.MapLibreMap mapLibreMap = null;
    public MapOverlay offlineHelper;

    public boolean styleLoaded = false;
    public boolean offlineMode = false;

    /** The HR samples last plotted on the map. */
    public List samples = null;
    /** The zone thresholds used for colouring, kept alongside samples. */
    public int[] zoneThresholds = null;

    public final SettingsStore preferences;

    public GestureDetector gestureDetector;

    public ResourceTransformHelper controller;

    public GeoJsonSource trackSource;

    public SymbolLayer symbolLayer;

    /** Result callback the map controller hands over at creation. */
    public CallbackRunner analysisStore;

    public Location lastLocation;

    /**
     * The offline map file currently selected, or {@code null}
     * when no offline map is active.
     */
    public File offlineMapFile = null;

    public MapViewHolder locationHelper;

    /** Cleared by {@link #reset}. */
    public LatLong pendingCenter = null;

    /** Whether the location component has been activated. */
    public boolean locationActivated = false;

    /**
     * Whether the camera has been positioned at least once.
     * The first move jumps to zoom 15; later moves keep the zoom.
     */
    public boolean hasCentered = false;

    /** The coordinates waiting for the map to become ready, {@code NaN} = none. */
    public double pendingLat = Double.NaN;
    public double pendingLon = Double.NaN;

    // -------------------------------------------------------------------------
    // Location tracking state
    // -------------------------------------------------------------------------

    /** When set, tracking is switched off right after the location component activates. */
    public volatile boolean locationWanted = false;
    /** Whether the camera follows incoming samples. */
    public volatile boolean following = false;
    /** Whether the location component tracks the device position. */
    public volatile boolean locationTracking = false;
    public volatile boolean refitPending = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MapStateTask refitRunnable = null;
    public final HashSet seenKeys = new HashSet<>();
    /**
     * Listener notified whenever {@link #locationTracking} or {@link #following} changes.
     * Set to {@code null} to remove the listener.
     */
    public volatile DeviceListController followListener = null;
    public final HashMap layerCache = new HashMap<>();
    /**
     * Cached marker bitmaps for device markers, keyed by
     * {@code "userId:variant:kind"}.
     */
    public final HashMap bitmapCache = new HashMap<>();
    /**
     * Last device snapshot passed to {@link #updateDeviceMarkers}, used to
     * re-plot markers after a style change.
     */
    public ArrayList lastDevices = null;
    /** Device shown by each offline marker layer. */
    public final HashMap markerDevices = new HashMap<>();
    /** Offline marker layers currently on the map. */
    public final ArrayList markerLayers = new ArrayList<>();

    /**
     * Online polylines keyed by a layer name: either a single {@link Polyline}
     * or a {@link List} of them.
     */
    public final HashMap polylines = new HashMap<>();
    /**
     * Offline layers keyed by a layer name: either a single {@link org.mapsforge.map.layer.overlay.Polyline}
     * or a {@link List} of them.
     */
    public final HashMap offlineLayers = new HashMap<>();

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public MapHelper(AnalysisActivity activity, org.maplibre.android.maps.MapView onlineView, org.mapsforge.map.android.view.MapView offlineMapView) {

        this.context = activity.getApplicationContext();

        this.activity = activity;

        this.onlineView = onlineView;

        this.offlineMapView = offlineMapView;

        this.preferences = (SettingsStore) ((PaiesqueApplication) context).dataManager.settings;

        offlineHelper = new MapOverlay(offlineMapView);

        offlineMode = preferences.getBooleanSetting("offline_mode", false);

        String filename = preferences.getStringOrDefault(OFFLINE_MAP_FILENAME_KEY, "");

        if (!filename.isEmpty()) {
            File candidate = new File(context.getFilesDir(), "offline_maps/".concat(filename));

            if (candidate.exists()) {
                offlineMapFile = candidate;
            } else {
                // A stored filename whose file no longer exists is cleared, so no map is reported
                // active and offlineMapFile stays null.
                preferences.setStringSetting(OFFLINE_MAP_FILENAME_KEY, "");
            }
        }

        // The initializer runs immediately when onlineView.k is already set, and is queued on
        // onlineView.d_2.a otherwise.
        onlineView.getMapAsync(new MapViewInitializer(this));

    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Creates a {@link org.mapsforge.core.graphics.Paint} for a {@link org.mapsforge.map.layer.overlay.Polyline} used in offline mode.
     *
     * @param colour ARGB colour.
     */
    public static org.mapsforge.core.graphics.Paint createLineStyle(int colour) {
        org.mapsforge.core.graphics.Paint p = AndroidGraphicFactory.INSTANCE.createPaint();
        p.setStyle(Style.STROKE);
        p.setColor(colour);
        // A 14 px stroke with round caps and joins, so consecutive segments join without gaps.
        p.setStrokeWidth(14f);
        p.setStrokeCap(Cap.ROUND);
        p.setStrokeJoin(Join.ROUND);
        return p;
    }

    // -------------------------------------------------------------------------
    // Device markers
    // -------------------------------------------------------------------------

    public static String markerKey(PeerMarker dev) {
        // The prefix priority is file, then shared, then base. A device that is both file and
        // shared gets "f".
        String prefix = dev.file ? "f" : (dev.shared ? "s" : "b");
        return "marker_" + dev.userId + "_" + dev.variant + "_" + prefix;
    }

    // -------------------------------------------------------------------------
    // Downsampling
    // -------------------------------------------------------------------------

    /**
     * Downsamples {@code samples} to at most {@code maxPoints} entries using
     * uniform index-stride decimation.
     *
     * <p>Returns the original list unchanged (same reference) when it is
     * {@code null} or already at or below the cap.
     *
     * @param samples   the HR sample list.
     * @param maxPoints the maximum number of points to keep.
     * @return a new list of {@code maxPoints} samples, or {@code samples}
     * itself when no trimming was needed.
     */
    public static List downsample(List samples, int maxPoints) {
        if (samples == null || samples.size() <= maxPoints) return samples;

        ArrayList out = new ArrayList<>(maxPoints);
        // step is the fractional stride through the input. For 1000 samples and maxPoints 300 it
        // is about 3.33, so the kept indices are 0, 3, 6, 9, 13, … up to 996. A maxPoints of 0
        // gives an infinite step and an empty result. A negative maxPoints makes the ArrayList
        // constructor above throw IllegalArgumentException.
        double step = (double) samples.size() / maxPoints;
        for (int i = 0; i < maxPoints; i++) {
            int idx = (int) (i * step);
            // Guards against floating-point rounding pushing the last index to size(), which would
            // throw IndexOutOfBoundsException.
            if (idx >= samples.size()) idx = samples.size() - 1;
            // Every element must be a HeartRateSample, or this throws ClassCastException.
            out.add((HeartRateSample) samples.get(idx));
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // Segment-set merge helpers
    // -------------------------------------------------------------------------

    /**
     * Returns a copy of {@code orig} where, in each of its segment lists, adjacent
     * segments closer than {@link #SEGMENT_MERGE_THRESHOLD_METRES} are merged.
     */
    public static ZoneSegments mergeSegmentSet(ZoneSegments orig) {
        ZoneSegments out = new ZoneSegments();
        // These casts throw ClassCastException unless each list is an ArrayList. Only segmentsA to
        // segmentsD are taken from orig.
        out.subSegments.addAll(mergeNearbySegments((ArrayList) orig.subSegments));
        out.lowSegments.addAll(mergeNearbySegments((ArrayList) orig.lowSegments));
        out.moderateSegments.addAll(mergeNearbySegments((ArrayList) orig.moderateSegments));
        out.highSegments.addAll(mergeNearbySegments((ArrayList) orig.highSegments));
        return out;
    }

    /**
     * Collapses consecutive segment pairs whose junction gap is at most
     * {@link #SEGMENT_MERGE_THRESHOLD_METRES} m into one list.
     *
     * @param segments input list; each sub-list is one polyline leg.
     * @return a new list where nearby adjacent legs have been concatenated,
     * dropping the first point of the later leg.
     * Returns an empty list when {@code segments} is {@code null} or empty.
     */
    public static ArrayList mergeNearbySegments(ArrayList segments) {
        ArrayList out = new ArrayList<>();
        if (segments == null || segments.isEmpty()) return out;

        // 'current' is the accumulating merged polyline.
        List current = new ArrayList<>((Collection) segments.get(0));

        for (int i = 1; i < segments.size(); i++) {
            List next = (List) segments.get(i);

            // Empty lists cannot be joined; commit and start over.
            if (current.isEmpty() || next.isEmpty()) {
                // The empty list is committed as it is, so out can hold empty lists between real
                // legs. Only an empty final accumulator is dropped below.
                out.add(current);
                current = new ArrayList<>(next);
                continue;
            }

            GeoPoint last = (GeoPoint) current.get(current.size() - 1);
            GeoPoint head = (GeoPoint) next.get(0);

            // Haversine distance in metres (factor = Earth's mean diameter).
            double lat1 = Math.toRadians(last.latitude);
            double lat2 = Math.toRadians(head.latitude);
            double dLat = Math.toRadians(head.latitude - last.latitude);
            double dLon = Math.toRadians(head.longitude - last.longitude);
            double sinLat = Math.sin(dLat / 2.0);
            double sinLon = Math.sin(dLon / 2.0);
            double cosLat1 = Math.cos(lat1);
            // Math.min clamps the asin argument to 1.0, because rounding can push it slightly
            // above 1 and asin would then return NaN. With the factor 2 × 6 371 000 m, a
            // latitude-only step of 0.0004° gives about 44.5 m and is merged; 0.0005° gives about
            // 55.6 m and is not.
            double gapMetres = Math.asin(Math.min(1.0,
                    Math.sqrt(Math.cos(lat2) * cosLat1 * sinLon * sinLon + sinLat * sinLat))) * 1.2742E07;

            // The test is inclusive, so a gap of exactly 50 m still merges.
            if (gapMetres <= SEGMENT_MERGE_THRESHOLD_METRES) {
                // Gap is negligible — append next's body, dropping its first point.
                current.addAll(next.subList(1, next.size()));
            } else {
                // Gap is real — commit 'current' and start a fresh polyline.
                out.add(current);
                // Every list placed in out is a fresh ArrayList and next is only read from, so the
                // input sub-lists are never modified.
                current = new ArrayList<>(next);
            }
        }
        // Commit the final accumulator.
        if (!current.isEmpty()) {
            out.add(current);
        }
        return out;
    }

    /**
     * Toggles the location-tracking mode on or off. Enabling it turns off
     * {@link #following}.
     */
    public final void setLocationTracking(boolean enabled) {
        // Capture the previous state so the listener is only fired on an actual transition.
        boolean wasActive = locationTracking;

        // Following and location tracking are mutually exclusive. Following is cleared here
        // without its own notification, and the listener fires only if the tracking state itself
        // changed.
        if (enabled && following) {
            following = false;
        }

        this.locationTracking = enabled;
        applyLocationTracking(enabled);

        if (wasActive != enabled) notifyFollowListener();
    }

    /**
     * Applies the camera mode on the location component, if it is active
     * and location permission is granted.
     */
    public final void applyLocationTracking(boolean enable) {
        // Until the map, style and location component are ready this does nothing. The requested
        // state is kept only in locationTracking.
        if (mapLibreMap == null || !styleLoaded || !locationActivated) return;
        if (HealthSharingHelper.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        try {
            if (enable) {
                mapLibreMap.getLocationComponent().setCameraMode(org.maplibre.android.location.modes.CameraMode.TRACKING);
            } else {
                mapLibreMap.getLocationComponent().setCameraMode(org.maplibre.android.location.modes.CameraMode.NONE);
            }
            AppLogger.verbose(TAG, "Location tracking "
                    .concat(enable ? "enabled" : "disabled"));
        } catch (Exception e) {
            AppLogger.warn(TAG, "Could not set location tracking: " + e.getMessage());
        }
    }

    /**
     * Switches between offline and online mode. Once the style is loaded the
     * change is handed to the {@link #controller} on the main thread.
     *
     * @param offline {@code true} → offline mode; {@code false} → online mode.
     */
    public final void setOfflineMode(boolean offline) {
        this.offlineMode = offline;

        if (!styleLoaded) return;
        ResourceTransformHelper styleController = this.controller;
        UiUpdateTask task = new UiUpdateTask(this, offline, 9);
        styleController.transformActive = offline;
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(styleController, 6, task));
    }

    /** updateDeviceMarkers under the name the device list calls it by. */
    public final void updateMarkers(ArrayList devices) {
        updateDeviceMarkers(devices);
        activity.recentreController.updateButtonVisibility();
    }

    /**
     * Shows the given devices on the map; shared devices are drawn last.
     *
     * <p>In offline mode (mapsforge), a {@link Marker} is added
     * directly to {@link #offlineMapView}'s layer manager.
     *
     * <p>In online mode (MapLibre), the markers are added through the style,
     * once it has loaded.
     */
    public final void updateDeviceMarkers(ArrayList devices) {

        if (devices != null && !devices.isEmpty()) {

            int sharedCount = 0;

            for (Object o : devices) {
                if (((PeerMarker) o).shared) {
                    sharedCount++;
                }

            }

            // Reordering happens only for a mix of shared and non-shared devices, and the relative
            // order inside each group is kept. When all or none are shared, the caller's list is
            // used unchanged.
            if (sharedCount != 0 && sharedCount != devices.size()) {

                ArrayList filtered = new ArrayList<>(devices.size());

                for (Object dev : devices) {
                    if (!((PeerMarker) dev).shared) filtered.add((PeerMarker) dev);
                }

                for (Object dev : devices) {
                    if (((PeerMarker) dev).shared) filtered.add((PeerMarker) dev);
                }

                devices = filtered;
            }
        }

        // The snapshot is taken before the mode branch, so rePlotAfterStyleChange can redraw in
        // either mode, even when the online style is not loaded yet.
        this.lastDevices = devices != null ? new ArrayList<>(devices) : new ArrayList<>();

        if (offlineMode) {
            if (offlineMapView == null) return;

            if (devices == null) devices = new ArrayList<>();

            // Remove stale position markers
            for (Object o : markerLayers) {
                offlineMapView.getLayerManager().getLayers().remove((Marker) o);
            }
            markerLayers.clear();
            markerDevices.clear();

            // Repository used to recognise this user's own remote markers
            RecordingRepository remoteRepo = null;
            Context ctx = context;
            if (ctx instanceof PaiesqueApplication) {
                remoteRepo = ((PaiesqueApplication) ctx)
                        .dataManager.getRecordingRepository();
            }

            int markerCount = 0;
            for (Object o : devices) {
                PeerMarker dev = (PeerMarker) o;

                // Skip this user's own remote markers
                if ("remote".equals(dev.kind) && remoteRepo != null) {
                    if (dev.userId.equals(remoteRepo.getUserUuid())) {
                        continue;
                    }
                }

                // ── Cache / build Bitmap ────────────────────────────────────────
                String prefix = dev.file ? "f" : (dev.shared ? "s" : "b");
                // This key uses the same f/s/b priority as markerKey: file wins over shared.
                // Devices with the same user, variant and flags share one bitmap.
                String mkey = dev.userId + ":" + dev.variant + ":" + prefix;
                Object cachedObj = bitmapCache.get(mkey);
                if (cachedObj == null) {
                    cachedObj = buildMarkerBitmap(
                            dev.displayName, dev.userId, dev.variant, dev.shared, dev.file);
                    bitmapCache.put(mkey, cachedObj);
                }

                org.mapsforge.core.graphics.Bitmap icon = (org.mapsforge.core.graphics.Bitmap) cachedObj;

                int h;
                try {
                    h = icon.getHeight();
                } catch (NullPointerException e) {
                    AppLogger.warn(TAG, "Offline marker bitmap is unusable for user "
                            + dev.userId + " \u2013 skipping");
                    // The unusable bitmap is dropped from the cache, so the next call builds it
                    // again instead of skipping this device forever.
                    bitmapCache.remove(mkey);
                    continue;
                }

                // ── Position marker ──────────────────────────────────────
                LatLong geoPoint = new LatLong(dev.latitude, dev.longitude);
                // The offset is three quarters of the bitmap height, negated. For h = 136 it is
                // -102.
                int ay = (int) (-h * 0.75f);
                Marker markerLayer = new Marker(geoPoint, icon, 0, ay);
                offlineMapView.getLayerManager().getLayers().add(markerLayer);
                markerLayers.add(markerLayer);
                markerDevices.put(markerLayer, dev);
                markerCount++;

            }
            AppLogger.debug(TAG, "Offline markers added: " + markerCount);
            offlineMapView.invalidate();

            return;
        }

        if (!styleLoaded || mapLibreMap == null) return;
        // The callback gets its own copy, so later changes to the passed list do not affect the
        // markers it adds.
        final ArrayList finalDevices = new ArrayList<>(devices != null ? devices : new ArrayList());

        mapLibreMap.getStyle(new MapStyleCallback(this, 0, finalDevices));
    }

    /**
     * Returns {@code rawSamples} with a sample taken from {@link #samples}
     * inserted at the beginning, when that sample has a position.
     * Returns {@code rawSamples} unchanged otherwise.
     */
    public final List withStartPoint(ArrayList rawSamples) {

        if (samples == null || samples.isEmpty()) return rawSamples;

        HeartRateSample first = (HeartRateSample) kotlin.collections.CollectionsKt.first(samples);

        // (0, 0) counts as "no position", so no start point is added. rawSamples itself is never
        // modified.
        if (first.latitude == 0d && first.longitude == 0d) return rawSamples;

        ArrayList list = new ArrayList<>(rawSamples.size() + 1);
        list.add(first);
        list.addAll(rawSamples);
        return list;
    }

    // -------------------------------------------------------------------------
    // Location component
    // -------------------------------------------------------------------------

    /**
     * Enables the MapLibre location component using the given style.
     * Does nothing without fine-location permission; waits for the camera
     * to have a target before activating.
     */
    public final void activateLocationComponent(org.maplibre.android.maps.Style style) {
        if (locationActivated) return;

        if (HealthSharingHelper.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.debug(TAG, "Location permission not granted \u2013 cannot activate location component");
            return;
        }

        // Defer activation until the camera has a target; the listener calls back later.
        if (mapLibreMap.getCameraPosition() == null || mapLibreMap.getCameraPosition().target == null) {
            AppLogger.debug(TAG, "Camera not ready \u2013 deferring location component activation");
            RouteOverlayListener listener = new RouteOverlayListener(this, style);
            mapLibreMap.addOnCameraIdleListener(listener);

            return;
        }

        // The flag is set before the attempt. An activation that throws is therefore not retried
        // by later calls.
        locationActivated = true;
        try {
            org.maplibre.android.location.LocationComponentActivationOptions options =
                    org.maplibre.android.location.LocationComponentActivationOptions.builder(context, style).build();
            org.maplibre.android.location.LocationComponent component = mapLibreMap.getLocationComponent();
            component.activateLocationComponent(options);
            component.setLocationComponentEnabled(true);

            AppLogger.info(TAG, "Location component activated after first fix");
        } catch (Exception e) {
            AppLogger.warn(TAG, "Could not activate location component: " + e.getMessage());
            return;
        }

        // This runs only after a successful activation. Until then applyLocationTracking returns
        // early because locationActivated is false.
        if (locationWanted) applyLocationTracking(false);
    }

    // -------------------------------------------------------------------------
    // Online polyline renderer
    // -------------------------------------------------------------------------

    /**
     * Adds a list of GPS segments to the MapLibre map as polylines of width 5.
     * Segments with fewer than two points are skipped.
     *
     * @param segments list of GPS segments; each segment is a list of {@link GeoPoint}.
     * @param colour   ARGB colour int.
     * @param out      target list that receives each created {@link Polyline}.
     */
    public final void addPolylines(List segments, int colour, ArrayList out) {
        for (Object segObj : segments) {

            List segment = (List) segObj;
            // A polyline needs at least two points. Shorter segments are skipped without adding
            // anything to out.
            if (segment.size() < 2) continue;

            ArrayList points = new ArrayList<>();

            for (Object pt : segment) {
                points.add(new LatLng(((GeoPoint) pt).latitude, ((GeoPoint) pt).longitude));
            }

            PolylineOptions plb = new PolylineOptions();

            for (Object arg1 : points) {
                plb.add((LatLng) arg1);
            }

            plb.color(colour);
            plb.width(5f);

            out.add(mapLibreMap.addPolyline(plb));
        }
    }

    // -------------------------------------------------------------------------
    // Pending camera move
    // -------------------------------------------------------------------------

    /**
     * Applies the camera move stored in {@link #pendingLat} / {@link #pendingLon}
     * if the map is now ready.
     */
    public final void flushPendingCenter() {
        if (Double.isNaN(pendingLat) || Double.isNaN(pendingLon)) return;
        if (!isMapReady()) return;

        double lat = pendingLat;
        double lon = pendingLon;
        // The pending position is cleared before moving, so it is applied only once.
        pendingLat = Double.NaN;
        pendingLon = Double.NaN;

        moveCamera(lat, lon);
    }

    /**
     * Clears the plotted samples and the overlays.
     */
    public final void reset() {
        this.pendingCenter = null;
        this.samples = null;
        this.zoneThresholds = null;

        if (offlineHelper != null) {
            offlineHelper.clearAll();
        }

        MapViewHolder helper = locationHelper;
        if (helper != null) {
            org.maplibre.android.maps.MapLibreMap map = (org.maplibre.android.maps.MapLibreMap) helper.map;
            if (map != null) {
                map.getStyle(new MapCallbackDispatcher(1, helper));
                helper.callback = null;
            }
        }
    }

    /**
     * Scans the app's offline-maps directory and returns information about
     * every {@code .map} file found there.
     *
     * <p>A file is marked active only when its name matches the stored
     * {@link #OFFLINE_MAP_FILENAME_KEY} preference.</p>
     *
     * @return a list of {@link OfflineMapInfo}, possibly empty; never {@code null}.
     */
    public final ArrayList listOfflineMaps() {
        ArrayList results = new ArrayList<>();
        File baseDir = new File(context.getFilesDir(), "offline_maps");
        if (!baseDir.exists() || !baseDir.isDirectory()) return results;

        String activeName = preferences.getStringOrDefault(OFFLINE_MAP_FILENAME_KEY, "");
        File[] files = baseDir.listFiles();

        // listFiles() returns null on an I/O error, which is treated like an empty directory.
        if (files == null) return results;

        for (File f : files) {
            if (!f.isFile() || !f.getName().toLowerCase().endsWith(".map")) continue;
            String displayName = f.getName();
            if (displayName.toLowerCase().endsWith(".map")) {
                // The extension check ignores case, so "north_east.MAP" is shown as "north east".
                // The active check below compares the exact file name, including case.
                displayName = displayName.substring(0, displayName.length() - 4);
            }
            displayName = displayName.replace('_', ' ').trim();
            boolean isActive = f.getName().equals(activeName);
            String fileName = f.getName();
            f.lastModified();

            results.add(new Device(fileName, displayName,
                    isActive));
        }

        return results;
    }

    /**
     * Returns the tile server stored under {@value #TILE_SERVER_PREF_KEY},
     * else the first configured server, or {@code null} if none are configured.
     */
    public final TileServer getAnalysisServer() {
        SettingsStore pm = preferences;
        List servers = TileServer.loadServers(pm);
        String selectedName = pm.getStringOrDefault(TILE_SERVER_PREF_KEY, "");

        for (Object o : servers) {
            // Names must match exactly. An unknown or empty stored name falls back to the first
            // server, and null is returned only when no server is configured.
            if (((TileServer) o).name.equals(selectedName)) return (TileServer) o;
        }

        return servers.isEmpty() ? null : (TileServer) servers.get(0);
    }

    // -------------------------------------------------------------------------
    // Offline-mode track renderer

    /**
     * Adds a list of GPS segments to {@link #offlineMapView} as two
     * {@link org.mapsforge.map.layer.overlay.Polyline}s each (border pass + fill pass).
     *
     * @param segments list of GPS segments; each segment is a list of {@link GeoPoint}.
     * @param border   paint for the outline pass.
     * @param fill     paint for the fill pass.
     * @param out      target list that receives each created layer.
     */
    public final void addTrackLayers(List segments,
                                     org.mapsforge.core.graphics.Paint border,
                                     org.mapsforge.core.graphics.Paint fill,
                                     ArrayList out) {
        for (Object seg : segments) {
            List segment = (List) seg;

            if (segment.size() < 2) continue;

            org.mapsforge.map.layer.overlay.Polyline borderLayer = new org.mapsforge.map.layer.overlay.Polyline(border, AndroidGraphicFactory.INSTANCE);
            org.mapsforge.map.layer.overlay.Polyline fillLayer = new org.mapsforge.map.layer.overlay.Polyline(fill, AndroidGraphicFactory.INSTANCE);

            for (Object pt : segment) {
                GeoPoint g = (GeoPoint) pt;
                LatLong ll = new LatLong(g.latitude, g.longitude);
                borderLayer.getLatLongs().add(ll);
                fillLayer.getLatLongs().add(ll);
            }

            org.mapsforge.map.android.view.MapView view = this.offlineMapView;
            // The border layer is added before the fill layer, so the fill is drawn on top of it.
            // Both layers share the same LatLong instances.
            view.getLayerManager().getLayers().add(borderLayer);
            view.getLayerManager().getLayers().add(fillLayer);

            out.add(borderLayer);
            out.add(fillLayer);
        }
    }

    /**
     * Fits the camera to the track when no point of it is visible or it is
     * very small in the current view.
     */
    public final void fitTrackIfHidden(List track) {
        if (track == null || track.isEmpty()) {
            AppLogger.debug(TAG, "fitIfTrackNotVisible: no samples");
            return;
        }
        // While the camera follows a position, a refit would fight the following, so it is
        // skipped.
        if (locationTracking || following) {
            AppLogger.debug(TAG, "fitIfTrackNotVisible: following, skip");
            return;
        }
        if (!isMapReady()) {
            AppLogger.debug(TAG, "fitIfTrackNotVisible: map not ready, skip");
            return;
        }
        if (offlineMode && offlineMapFile == null) {
            AppLogger.debug(TAG, "fitIfTrackNotVisible: offline without map, skip");
            return;
        }

        double[] bbox = null;
        {
            double minLat = Double.NaN;
            double maxLat = Double.NaN;
            double minLon = Double.NaN;
            double maxLon = Double.NaN;
            for (Object o : track) {
                HeartRateSample s = (HeartRateSample) o;
                double lat = s.latitude;
                double lon = s.longitude;
                // Non-finite coordinates and exactly (0, 0) are treated as samples without a
                // position and do not widen the box.
                if (Double.isFinite(lat) && Double.isFinite(lon)
                        && (lat != 0.0 || lon != 0.0)) {
                    if (Double.isNaN(minLat)) {
                        minLat = lat;
                        maxLat = lat;
                        minLon = lon;
                        maxLon = lon;
                        continue;
                    }
                    if (lat < minLat) minLat = lat;
                    if (lat > maxLat) maxLat = lat;
                    if (lon < minLon) minLon = lon;
                    if (lon > maxLon) maxLon = lon;
                }
            }
            if (!Double.isNaN(minLat)) {
                bbox = new double[]{minLat, maxLat, minLon, maxLon};
            }
        }
        if (bbox == null) {
            AppLogger.debug(TAG, "fitIfTrackNotVisible: no valid bbox");
            return;
        }

        // Is at least one sample inside the current visible bounds?
        double[] vis = new double[4]; // S, N, W, E
        getVisibleBounds(vis);
        boolean anyInView = false;
        for (Object o : track) {
            HeartRateSample s = (HeartRateSample) o;
            double lat = s.latitude;
            double lon = s.longitude;
            if (!Double.isFinite(lat) || !Double.isFinite(lon)) continue;
            if (lat == 0.0 && lon == 0.0) continue;
            if (lat >= vis[0] && lat <= vis[1]
                    && lon >= vis[2] && lon <= vis[3]) {
                anyInView = true;
                break;
            }
        }

        // Is the track too small in the current view (under 10 % of either span)?
        double visLatSpan = Math.max(vis[1] - vis[0], 1.0e-6);
        double visLonSpan = Math.max(vis[3] - vis[2], 1.0e-6);
        double trackLatSpan = bbox[1] - bbox[0];
        double trackLonSpan = bbox[3] - bbox[2];
        double latFraction = trackLatSpan / visLatSpan;
        double lonFraction = trackLonSpan / visLonSpan;
        // The track counts as too small when either span is under 10 %. For example, a 0.005°
        // track in a 0.1° view gives 0.05, so the view is refitted even though the track is
        // visible.
        boolean trackSmall = latFraction < 0.10
                || lonFraction < 0.10;
        AppLogger.debug(TAG, String.format(Locale.US,
                "fitIfTrackNotVisible: anyInView=%b latFrac=%.4f lonFrac=%.4f tooSmall=%b",
                anyInView, latFraction, lonFraction, trackSmall));

        // Already visible at a useful size? Skip.
        if (anyInView && !trackSmall) {
            AppLogger.debug(TAG, "fitIfTrackNotVisible: already visible, skip");
            return;
        }

        // Else: we need to fit the bounding box
        double cLat = (bbox[0] + bbox[1]) / 2.0;
        double cLon = (bbox[2] + bbox[3]) / 2.0;

        if (offlineMode) {
            // Mapsforge offline path: compute zoom from bbox span vs view size.
            int vw = offlineMapView.getWidth();
            int vh = offlineMapView.getHeight();
            if (vw <= 0 || vh <= 0) {
                AppLogger.warn(TAG, "fitIfTrackNotVisible: offline view not sized");
                return;
            }
            // Example: vw = 1080 px and a 0.05° longitude span give log2(1080 · 360 / 12.8) ≈
            // 14.9, which floors to 14. A zero span (all points equal) makes this +Infinity. The
            // int cast then yields Integer.MAX_VALUE, which the clamp below turns into 20.
            double zLon = Math.log(vw * 360.0 / (trackLonSpan * 256.0))
                    / Math.log(2.0);
            double zLat = Math.log(vh * 180.0 / (trackLatSpan * 256.0))
                    / Math.log(2.0);
            int targetZoom = (int) Math.floor(Math.min(zLon, zLat));
            if (targetZoom < 0) targetZoom = 0;
            if (targetZoom > 20) targetZoom = 20;
            AppLogger.debug(TAG, "fitIfTrackNotVisible: offline fit center=("
                    + cLat + "," + cLon + ") zoom=" + targetZoom);
            offlineMapView.setCenter(new LatLong(cLat, cLon));
            offlineMapView.setZoomLevel((byte) targetZoom);
            offlineMapView.invalidate();
            return;
        }

        // Online path: compute zoom from bbox span vs view size, with the
        // latitude scaled by cos(latitude) and a 40 dp padding on each side.
        int vw = onlineView.getWidth();
        int vh = onlineView.getHeight();
        if (vw <= 0 || vh <= 0) {
            AppLogger.warn(TAG, "fitIfTrackNotVisible: online view not sized");
            return;
        }
        // Padding covers both sides. At density 2.0 this is 160 px, so a 1080 px wide view leaves
        // 920 px for the track. The max(1.0, …) below keeps the log argument positive when the
        // view is narrower than the padding.
        double padding = context.getResources().getDisplayMetrics().density * 40.0 * 2.0;
        double paddedW = Math.max(1.0, vw - padding);
        double paddedH = Math.max(1.0, vh - padding);

        double log2 = Math.log(2.0);
        double cosLat = Math.cos(Math.toRadians(cLat));
        // The floor of 0.1 bounds the factor near the poles, where cos(latitude) approaches 0.
        if (cosLat < 0.1) cosLat = 0.1;

        double zLon = Math.log(paddedW * 360.0 / (trackLonSpan * 256.0)) / log2;
        double zLat = Math.log(paddedH * 180.0 * cosLat / (trackLatSpan * 256.0))
                / log2;
        // A zero track span makes a term +Infinity, and the clamp then caps it at zoom 22. Zoom
        // never goes below 2.
        double targetZoom = Math.min(zLon, zLat);
        if (targetZoom < 2.0) targetZoom = 2.0;
        if (targetZoom > 22.0) targetZoom = 22.0;

        AppLogger.debug(TAG, String.format(Locale.US,
                "fitIfTrackNotVisible: online fit center=(%.6f,%.6f) zoom=%.2f",
                cLat, cLon, targetZoom));
        org.maplibre.android.maps.MapLibreMap map = mapLibreMap;
        LatLng target = new LatLng(cLat, cLon);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, (float) targetZoom);
        map.moveCamera(update);
    }

    /**
     * While following, recentres the map on the given point when it is
     * outside the view shrunk by 25 % per side.
     */
    public final void followPoint(double lat, double lon) {
        if (!following) {
            return;
        }
        if (lat == 0.0 && lon == 0.0) return;
        if (!hasCentered) {
            moveCamera(lat, lon);
            return;
        }
        LatLong pt = new LatLong(lat, lon);
        // After the first centring, the camera moves only when the point leaves the central half
        // of the view, which avoids recentring on every sample.
        if (!isInView(pt, -0.25)) {
            moveCamera(lat, lon);
        }
    }

    /**
     * Centres the offline {@code MapView} on the location without changing
     * the zoom. No-op in online mode.
     */
    public final void centerOnLocation(Location l) {
        if (!offlineMode || offlineMapView == null) return;
        if (l == null) return;
        if (offlineMapView.getWidth() <= 0 || offlineMapView.getHeight() <= 0) {
            return;
        }
        double lat = l.getLatitude();
        double lon = l.getLongitude();
        if (!Double.isFinite(lat) || !Double.isFinite(lon)) return;
        // (0, 0) is treated as "no fix" and does not move the map.
        if (lat == 0.0 && lon == 0.0) return;
        offlineMapView.setCenter(new LatLong(lat, lon));
    }

    // -------------------------------------------------------------------------
    // Device tracking helpers
    // -------------------------------------------------------------------------

    /**
     * Returns whether the map is ready to receive camera position updates.
     *
     * <p>In online mode: requires a non-null {@link #mapLibreMap} with a loaded style.
     * In offline mode: requires the mapsforge {@link #offlineMapView} to have
     * non-zero dimensions.
     */
    public final boolean isMapReady() {
        if (offlineMode) {
            View view = this.offlineMapView;
            if (view == null
                    || view.getWidth() <= 0
                    || view.getHeight() <= 0) {
                return false;
            }
        } else {
            if (mapLibreMap == null || !styleLoaded) return false;
        }
        return true;
    }

    /**
     * Returns whether {@code pt} is within the currently visible map area,
     * grown (or, when negative, shrunk) by {@code buffer} times its size on each side.
     *
     * <p>In offline mode the point is projected to screen pixels; otherwise
     * the geographic bounds from {@link #getVisibleBounds} are used.
     */
    public final boolean isInView(LatLong pt, double buffer) {
        if (offlineMode && offlineMapView != null) {
            int w = offlineMapView.getWidth();
            int h = offlineMapView.getHeight();
            if (w <= 0 || h <= 0) return false;
            org.mapsforge.core.model.Point sp;
            try {
                sp = offlineMapView.getMapViewProjection().toPixels(pt);
                // A failed projection counts as out of view, which makes followPoint recentre.
                if (sp == null) return false;
            } catch (Exception e) {
                return false;
            }
            // A negative buffer shrinks the box. With w = 1000 and buffer -0.25, x must lie
            // between 250 and 750. The online branch applies the same fraction to the geographic
            // spans.
            double bx = w * buffer, by = h * buffer;
            return sp.x >= -bx && sp.x <= w + bx
                    && sp.y >= -by && sp.y <= h + by;
        }
        if (mapLibreMap == null || !styleLoaded) return false;
        double[] vis = new double[4]; // S, N, W, E
        getVisibleBounds(vis);
        double sSpan = (vis[1] - vis[0]) * buffer;
        double lSpan = (vis[3] - vis[2]) * buffer;
        return pt.latitude >= vis[0] - sSpan
                && pt.latitude <= vis[1] + sSpan
                && pt.longitude >= vis[2] - lSpan
                && pt.longitude <= vis[3] + lSpan;
    }

    /**
     * Sets {@link #refitPending} and (re)posts the delayed {@link MapStateTask},
     * cancelling any one still pending.
     */
    public final void scheduleRefit() {
        refitPending = true;
        // Each call cancels the previous task, so a burst of calls runs the refit only once, 550
        // ms after the last call. refitPending stays true until that task runs.
        if (refitRunnable != null) mainHandler.removeCallbacks(refitRunnable);
        refitRunnable = new MapStateTask(this, 3);
        mainHandler.postDelayed(refitRunnable, REFIT_THROTTLE_MS + 50);
    }

    /**
     * Notifies the registered {@link #followListener}.
     * No-op if no listener is registered.
     */
    public final void notifyFollowListener() {
        DeviceListController l = followListener;
        if (l == null) return;
        try {
            l.refresh();
        } catch (Exception e) {
            AppLogger.warn(TAG, "FollowStateListener threw: " + e.getMessage());
        }
    }

    /**
     * Stores the samples and zone thresholds and plots them on a background
     * executor. Requires at least three zone thresholds.
     */
    public final void plotSamples(List samples, int[] zoneThresholds) {
        // A null sample list with valid thresholds still reaches the task below.
        if (samples == null && zoneThresholds == null) return;
        if (zoneThresholds == null || zoneThresholds.length < 3) {
            AppLogger.warn(TAG, "plotSamples called with invalid zoneThresholds");
            return;
        }
        this.samples = samples;
        this.zoneThresholds = zoneThresholds;
        AppLogger.verbose(TAG, "plotSamples: " + (samples != null ? samples.size() : 0)
                + " samples, offlineOnly=" + this.offlineMode);
        // The mode is captured now, so the background task uses the mode in force when it was
        // dispatched.
        boolean offline = this.offlineMode;
        // This caps how many samples are plotted, with a default of 100 000.
        int maxSamples = preferences.getIntSetting(100000, "downsample_max_samples");
        AppExecutors.getInstance().executor.execute(
                new PlotSamplesTask(this, samples, maxSamples, zoneThresholds, offline));
    }

    /**
     * Moves the camera to the given position. The first move also sets zoom 15;
     * if the map is not ready yet, the position is kept for {@link #flushPendingCenter}.
     */
    public final void moveCamera(double lat, double lon) {
        // (0, 0) is treated as "no fix", like NaN.
        if (Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0.0 && lon == 0.0)) return;
        if (!isMapReady()) {
            // Only the latest position is kept. Earlier pending moves are overwritten.
            pendingLat = lat;
            pendingLon = lon;
            return;
        }
        org.mapsforge.map.android.view.MapView view = this.offlineMapView;
        // Only the first move sets zoom 15. Later moves pan and keep the user's zoom.
        if (!hasCentered) {
            if (offlineMode && view != null) {
                view.setCenter(new LatLong(lat, lon));
                view.setZoomLevel((byte) 15);
            } else if (mapLibreMap != null && styleLoaded) {
                // The refit is scheduled before the animated move is started.
                scheduleRefit();
                org.maplibre.android.maps.MapLibreMap map = mapLibreMap;
                LatLng target = new LatLng(lat, lon);
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, 15.0);
                map.animateCamera(update, 300);
            }
            hasCentered = true;
            return;
        }
        if (offlineMode && view != null) {
            view.setCenter(new LatLong(lat, lon));
            return;
        }
        if (mapLibreMap != null && styleLoaded) {
            scheduleRefit();
            org.maplibre.android.maps.MapLibreMap map = mapLibreMap;
            CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
            map.animateCamera(update, 300);
        }
    }

    /**
     * Plots the stored samples (online mode) and device markers again after
     * the style has changed.
     */
    public final void rePlotAfterStyleChange() {
        long start = System.currentTimeMillis();
        if (styleLoaded) {
            List plotted = samples;
            if (plotted != null) {
                int[] thresholds = zoneThresholds;
                // Samples are re-plotted only online. Device markers are re-plotted in both modes.
                if (thresholds != null && !offlineMode) {
                    plotSamples(plotted, thresholds);
                    AppLogger.verbose(TAG, "rePlotAfterStyleChange[ui] plotSamples dispatch took "
                            + (System.currentTimeMillis() - start) + " ms");
                }
            }
        }
        ArrayList devices = lastDevices;
        if (devices != null && !devices.isEmpty()) {
            updateDeviceMarkers(lastDevices);
            AppLogger.verbose(TAG, "rePlotAfterStyleChange[ui] updateDeviceMarkers took "
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Removes the layer(s) stored under {@code key} from the map of the
     * current mode.
     */
    public final void removeLayer(String key) {
        if (offlineMode) {
            // The entry is removed from the map even when no view or map is available to remove
            // the drawn layers from.
            Object removed = offlineLayers.remove(key);
            org.mapsforge.map.android.view.MapView view = this.offlineMapView;
            if (removed instanceof org.mapsforge.map.layer.overlay.Polyline) {
                view.getLayerManager().getLayers().remove((org.mapsforge.map.layer.overlay.Polyline) removed);
                return;
            }
            if (removed instanceof List) {
                for (Object item : (List) removed) {
                    if (item instanceof org.mapsforge.map.layer.overlay.Polyline) {
                        view.getLayerManager().getLayers().remove((org.mapsforge.map.layer.overlay.Polyline) item);
                    }
                }
            }
        } else {
            Object removed = polylines.remove(key);
            if (removed instanceof Polyline) {
                org.maplibre.android.maps.MapLibreMap map = mapLibreMap;
                if (map != null) {
                    map.removePolyline((Polyline) removed);
                }
            } else if (removed instanceof List) {
                for (Object item : (List) removed) {
                    if (item instanceof Polyline) {
                        org.maplibre.android.maps.MapLibreMap map = mapLibreMap;
                        if (map != null) {
                            map.removePolyline((Polyline) item);
                        }
                    }
                }
            }
        }
    }

    /** Saves the current map centre and zoom to the settings. */
    public final void saveMapPosition() {
        boolean offline = this.offlineMode;
        SettingsStore settings = preferences;
        // Offline mode without a view falls through and saves the online position instead, if the
        // online style is loaded.
        if (offline) {
            org.mapsforge.map.android.view.MapView view = this.offlineMapView;
            if (view != null) {
                LatLong center = view.getModel().mapViewPosition.getCenter();
                byte zoom = view.getModel().mapViewPosition.getZoomLevel();
                settings.putDouble("last_map_lat", center.latitude, "general");
                settings.putDouble("last_map_lon", center.longitude, "general");
                settings.putDouble("last_map_zoom", zoom, "general");
                return;
            }
        }
        org.maplibre.android.maps.MapLibreMap map = mapLibreMap;
        if (map != null && styleLoaded) {
            LatLng target = map.getCameraPosition().target;
            double zoom = mapLibreMap.getCameraPosition().zoom;
            settings.putDouble("last_map_lat", target.getLatitude(), "general");
            settings.putDouble("last_map_lon", target.getLongitude(), "general");
            settings.putDouble("last_map_zoom", zoom, "general");
        }
    }

    /**
     * Turns following on or off. Enabling it turns off location tracking.
     */
    public final void setFollowing(boolean follow) {
        // This is the mirror of setLocationTracking. Tracking is switched off on the map before
        // following is set.
        if (follow && locationTracking) {
            locationTracking = false;
            applyLocationTracking(false);
        }
        boolean changed = following != follow;
        following = follow;
        if (changed) notifyFollowListener();
    }

    /**
     * Renders the bitmap of an offline device marker: a coloured disc with a
     * white outline and the first letter of {@code name}, grey when the
     * variant is {@code "old"}. Markers loaded from a file get an extra
     * amber ring; markers that are not old get a small red pointer at the bottom.
     */
    private org.mapsforge.core.graphics.Bitmap buildMarkerBitmap(String name, String userId,
                                         String variant, boolean shared,
                                         boolean file) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example at density 2.0 for a shared file marker: size 112, ringWidth 8, ringGap 4,
        // ringPad 12, bitmap 136 × 136, radius 56, centre 68. Non-file markers have ringPad 0, so
        // the bitmap equals the disc size.
        boolean highlighted = shared || file;
        int size = (int) ((highlighted ? 56 : 48) * density);
        int ringWidth = (int) (density * 4.0F);
        int ringGap = (int) (density * 2.0F);
        int ringPad = file ? ringWidth + ringGap : 0;
        int bitmapSize = ringPad * 2 + size;

        org.mapsforge.core.graphics.Bitmap newBmp = AndroidGraphicFactory.INSTANCE.createBitmap(bitmapSize, bitmapSize, true);
        org.mapsforge.core.graphics.Canvas rCanvas = AndroidGraphicFactory.INSTANCE.createCanvas();
        rCanvas.setBitmap(newBmp);

        int radius = size / 2;
        int centre = ringPad + radius;

        // Deterministic colour from userId so the same peer always has the same hue.
        int avatarColor = Color.HSVToColor(new float[]{Math.abs(userId.hashCode() % 360), 0.7F, 0.9F});
        boolean isOld = "old".equals(variant);

        if (file) {
            // Amber ring around the disc.
            new Rect();
            Paint ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(0xFFFFC107);
            ringPaint.setStrokeWidth(ringWidth);
            // With the example numbers this gives 4 + 4 + 56 = 64. The 8 px stroke then spans
            // radii 60 to 68, which leaves a 4 px gap outside the disc and ends exactly at the
            // bitmap edge.
            int ringRadius = ringWidth / 2 + (ringGap + radius);
            if (ringPaint.getShader() != null || ringPaint.getAlpha() != 0) {
                float c = centre;
                AndroidGraphicFactory.getCanvas(rCanvas).drawCircle(c, c, ringRadius, ringPaint);
            }
        }

        org.mapsforge.core.graphics.Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        Paint rawPaint = AndroidGraphicFactory.getPaint(paint);
        // The "old" variant uses translucent grey throughout and gets no pointer.
        if (isOld) {
            paint.setColor(Color.argb(60, 128, 128, 128));
            paint.setStyle(Style.FILL);
        } else {
            paint.setColor(avatarColor);
            paint.setStyle(Style.FILL);
        }
        rCanvas.drawCircle(centre, centre, radius, paint);

        // Outline.
        if (isOld) {
            paint.setColor(Color.argb(200, 128, 128, 128));
        } else {
            paint.setColor(Color.WHITE);
        }
        paint.setStyle(Style.STROKE);
        // For size 112 this is max(2, 9) = 9, or 10 when highlighted. The outline is drawn at
        // radius − strokeWidth/2 so the whole stroke stays inside the disc.
        int strokeWidth = Math.max(2, size / 12);
        if (highlighted) {
            strokeWidth++;
        }
        paint.setStrokeWidth(strokeWidth);
        rCanvas.drawCircle(centre, centre, radius - strokeWidth / 2, paint);

        // Letter.
        paint.setStyle(Style.FILL);
        paint.setColor(isOld ? Color.argb(200, 128, 128, 128) : Color.WHITE);
        paint.setTextSize((int) (size * 0.5F));
        paint.setTextAlign(Align.CENTER);
        String letter = name != null && !name.isEmpty()
                ? name.substring(0, 1).toUpperCase() : "?";
        // Text size is half the disc, and the baseline sits size/6 below the centre to centre the
        // letter vertically. For size 112 that is a 56 px letter with its baseline at 68 + 18 =
        // 86.
        rCanvas.drawText(letter, centre, size / 6 + centre, paint);

        if (!isOld) {
            // Pointer below the disc: a white triangle, then a red one on top.
            int bottom = radius + centre;
            float cx = centre;
            // The pointer is 10 dp wide at its base and 8 dp tall, and its tip sits on the disc's
            // bottom edge. The white triangle is 1 px larger on each side and is drawn first, so
            // it shows as a border around the red one.
            float halfBase = density * 10.0F / 2.0F;
            int left = (int) (cx - halfBase);
            int right = (int) (halfBase + cx);
            float bottomY = bottom;
            int top = (int) (bottomY - 8.0F * density);

            paint.setColor(Color.WHITE);
            Path outline = new Path();
            outline.moveTo(cx, bottom + 1);
            float outlineTop = top - 1;
            outline.lineTo(left - 1, outlineTop);
            outline.lineTo(right + 1, outlineTop);
            outline.close();
            if (!paint.isTransparent()) {
                AndroidGraphicFactory.getCanvas(rCanvas).drawPath(outline, rawPaint);
            }

            paint.setColor(Color.RED);
            Path pointer = new Path();
            pointer.moveTo(cx, bottomY);
            float pointerTop = top;
            pointer.lineTo(left, pointerTop);
            pointer.lineTo(right, pointerTop);
            pointer.close();
            if (!paint.isTransparent()) {
                AndroidGraphicFactory.getCanvas(rCanvas).drawPath(pointer, rawPaint);
            }
        }

        return newBmp;
    }

    /**
     * Writes the current visible geographic bounds as {@code [south, north, west, east]}.
     *
     * <p>Falls back to the full globe if the map is not yet ready.
     */
    public final void getVisibleBounds(double[] row) {

        if (offlineMode && offlineMapView != null) {
            LatLong center = offlineMapView.getModel().mapViewPosition.getCenter();

            byte zoom = offlineMapView.getModel().mapViewPosition.getZoomLevel();

            int vw = offlineMapView.getWidth();
            int vh = offlineMapView.getHeight();

            if (vw > 0 && vh > 0) {
                double zoomLevel = zoom;
                // This is a linear degrees-per-pixel estimate that ignores Mercator stretching. At
                // zoom 15 it gives 360 / (2^15 · 256) ≈ 4.29e-5° per pixel, so a 1080 px wide view
                // spans about ±0.023° of longitude around the centre.
                double degPerPixelLon = 360.0 / (Math.pow(2.0, zoomLevel) * 256.0);
                double degPerPixelLat = 180.0 / (Math.pow(2.0, zoomLevel) * 256.0);
                double lonSpan = vw / 2.0 * degPerPixelLon;
                double latSpan = vh / 2.0 * degPerPixelLat;
                row[0] = center.latitude - latSpan;
                row[1] = center.latitude + latSpan;
                row[2] = center.longitude - lonSpan;
                row[3] = center.longitude + lonSpan;
                return;
            }
            // An unsized view reports the whole globe. isInView then accepts every point, and
            // fitTrackIfHidden sees its track as in view.
            row[0] = -90.0;
            row[1] = 90.0;
            row[2] = -180.0;
            row[3] = 180.0;
            return;
        }

        if (mapLibreMap == null || !styleLoaded) {
            row[0] = -90.0;
            row[1] = 90.0;
            row[2] = -180.0;
            row[3] = 180.0;
            return;
        }

        // Bounds of the four screen corners.
        final LatLngBounds mlBnds = mapLibreMap.getProjection().getVisibleRegion().latLngBounds;

        if (mlBnds != null) {
            row[0] = mlBnds.getLatSouth();
            row[1] = mlBnds.getLatNorth();
            row[2] = mlBnds.getLonWest();
            row[3] = mlBnds.getLonEast();
        } else {
            row[0] = -90.0;
            row[1] = 90.0;
            row[2] = -180.0;
            row[3] = 180.0;
        }
    }

}
