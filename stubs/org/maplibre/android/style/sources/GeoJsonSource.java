// Stand-in for MapLibre's GeoJsonSource, whose peer (GeoJSON parsing and tiling) is in MapLibre's
// native renderer library (libmaplibre.so), which can't be loaded where the app runs under Robolectric.
// It replaces the library class of the same name and keeps the source's features in Java, with the
// constructors and setters the app and the location component call, and querySourceFeatures, which
// the NativeMapView stand-in uses for rendered-feature queries (map taps).
package org.maplibre.android.style.sources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.android.log.Logger;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.gson.GeometryGeoJson;

public final class GeoJsonSource extends Source {
    private final GeoJsonOptions options;
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, String geoJson) {
        super();
        if (geoJson.startsWith("http")) {
            throw new IllegalArgumentException("Expected a raw json body");
        }
        this.options = null;
        initialize(id, null);
        setGeoJson(geoJson);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super();
        this.options = null;
        initialize(id, null);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, Feature feature, GeoJsonOptions options) {
        super();
        this.options = options;
        initialize(id, null);
        setGeoJson(feature);
    }

    public final void setGeoJson(Feature feature) {
        if (detached) {
            return;
        }
        checkThread();
        features = Collections.singletonList(feature);
    }

    public final void setGeoJson(FeatureCollection featureCollection) {
        if (detached) {
            return;
        }
        checkThread();
        List<Feature> list = featureCollection.features();
        features = list != null ? new ArrayList<>(list) : Collections.emptyList();
    }

    /** Parses a Feature, a FeatureCollection or a bare geometry; bad GeoJSON is logged and ignored, as natively. */
    public final void setGeoJson(String json) {
        if (detached) {
            return;
        }
        checkThread();
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            String type = object.has("type") ? object.get("type").getAsString() : "";
            if ("FeatureCollection".equals(type)) {
                setGeoJson(FeatureCollection.fromJson(json));
            } else if ("Feature".equals(type)) {
                features = Collections.singletonList(Feature.fromJson(json));
            } else {
                features = Collections.singletonList(Feature.fromGeometry(GeometryGeoJson.fromJson(json)));
            }
        } catch (RuntimeException e) {
            Logger.e("Mbgl-GeoJsonSource", "Error setting geo json: " + e.getMessage());
        }
    }

    /** The source's features; filter expressions are not evaluated by this stand-in. */
    public final List<Feature> querySourceFeatures(Expression filter) {
        checkThread();
        if (filter != null) {
            throw new UnsupportedOperationException("The GeoJsonSource stand-in does not evaluate filter expressions");
        }
        return new ArrayList<>(features);
    }
}
