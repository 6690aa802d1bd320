package app.core;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analysis.GeoPoint;

/** Builds GeoJSON text for the map's route sources. */
public final class GeoJsonWriter {

    /**
     * A FeatureCollection with one LineString per segment (a list of GeoPoint). Segments with
     * fewer than two points are left out; null when nothing is left.
     */
    public static String segmentsToGeoJson(List segments) {
        if (segments == null) return null;
        try {
            JSONArray features = new JSONArray();
            for (Object seg : segments) {
                List points = (List) seg;
                if (points == null || points.size() < 2) continue;
                JSONArray coords = new JSONArray();
                for (Object o : points) {
                    GeoPoint p = (GeoPoint) o;
                    // GeoJSON positions are longitude first.
                    coords.put(new JSONArray().put(p.longitude).put(p.latitude));
                }
                JSONObject geometry = new JSONObject().put("type", "LineString").put("coordinates", coords);
                features.put(new JSONObject().put("type", "Feature").put("properties", new JSONObject()).put("geometry", geometry));
            }
            if (features.length() == 0) return null;
            return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
