package app.analysis;

import android.graphics.PointF;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.geojson.Feature;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import app.concurrent.AppExecutors;
import app.log.AppLogger;

/**
 * Map tap listener that identifies which feature (local track dot vs
 * shared remote device area) was tapped and delegates to the activity.
 *
 * <p>Local track features store deviceId/lat/lon properties and load the
 * tapped day in the background. Remote features have kind="remote" with
 * userUuid/deviceName and select the shared device in the activity.
 *
 * <p>Queries the rendered features of the map layer at the tap point;
 * returns {@code false} if no features are found, required properties
 * are missing or there is no activity to handle the tap.
 */
public final class MapTapListener implements org.maplibre.android.maps.MapLibreMap.OnMapClickListener {
    public final MapHelper mapFragment;

    public MapTapListener(MapHelper mapFragment) {
        this.mapFragment = mapFragment;
    }

    /**
     * Returns true only when the tap is handed to the activity; a missing map, layer, feature,
     * property or activity gives false.
     */
    @Override
    public boolean onMapClick(LatLng latLng) {
        MapHelper fragment = mapFragment;
        org.maplibre.android.maps.MapLibreMap map = fragment.mapLibreMap;
        AnalysisActivity activity = fragment.activity;
        if (map == null || fragment.symbolLayer == null) return false;
        PointF point = map.getProjection().toScreenLocation(latLng);
        List<Feature> features;
        // A failing query is logged and counted as no hit, so the exception never leaves the tap
        // callback.
        try {
            features = map.queryRenderedFeatures(point, fragment.symbolLayer.getId());
        } catch (Exception e) {
            AppLogger.warn("MapHelper", "handleMapTap: queryRenderedFeatures failed", e);
            return false;
        }
        if (features == null || features.isEmpty()) return false;

        // Only the first returned feature is inspected; any others at the point are ignored.
        Feature feature = features.get(0);
        JsonObject props = feature.properties();
        if (props == null) return false;

        JsonElement kindEl = props.get("kind");
        // Every feature needs a non-null kind, local track dots included. Without one the tap is
        // not handled, even when deviceId, lat and lon are present.
        if (kindEl == null || kindEl.isJsonNull()) return false;
        if ("remote".equals(kindEl.getAsString())) {
            JsonElement userEl = props.get("userUuid");
            JsonElement nameEl = props.get("deviceName");
            // Both properties must be present and non-null, because Gson's getAsString throws on a
            // JSON null.
            if (userEl == null || nameEl == null || userEl.isJsonNull() || nameEl.isJsonNull()) return false;
            String userUuid = userEl.getAsString();
            String deviceName = nameEl.getAsString();
            if (activity != null) {
                activity.selectSharedDevice(userUuid, deviceName);
                return true;
            }
            return false;
        }

        JsonElement deviceIdElement = props.get("deviceId");
        JsonElement latElement = props.get("lat");
        JsonElement lonElement = props.get("lon");
        if (deviceIdElement == null || latElement == null || lonElement == null) return false;
        if (deviceIdElement.isJsonNull() || latElement.isJsonNull() || lonElement.isJsonNull()) return false;
        long deviceId = deviceIdElement.getAsLong();
        double lat = latElement.getAsDouble();
        double lon = lonElement.getAsDouble();

        // Returns true as soon as the task is queued; the result does not wait for the day to
        // load.
        if (activity != null) {
            // Load the tapped day off the UI thread
            AppExecutors.getInstance().background.execute(new LoadDayTask(activity, deviceId, lat, lon));
            return true;
        }
        return false;
    }
}
