/*
 * Applies content to a freshly loaded MapLibre style, with the mode choosing which job runs. Mode
 * 0 gets a MapHelper and a list of PeerMarker entries. It makes sure the "markers-source" source
 * and "markers-layer" symbol layer exist, draws a marker bitmap once per marker key, and replaces
 * the source's features. Any other mode gets a MapViewHolder and a map from source id to GeoJSON
 * text. It clears the old route layers, adds one coloured line layer per non-empty entry, then
 * calls finishApply.
 */
package app.analysis;

import android.graphics.Color;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

import app.core.MapViewHolder;
import app.log.AppLogger;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyFactory;

public final class MapStyleCallback implements org.maplibre.android.maps.Style.OnStyleLoaded {
    /**
     * The type of target and payload depends on mode: MapHelper with a PeerMarker list in mode 0,
     * or MapViewHolder with a Map of String to String otherwise.
     */
    public final Object target;
    public final Object payload;
    public final int mode;

    public MapStyleCallback(Object target, int mode, Object payload) {
        this.target = target;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final void onStyleLoaded(org.maplibre.android.maps.Style style) {
        // The default branch is written first, but mode 0 still reaches case 0. Every other mode
        // value draws routes.
        switch (this.mode) {
        default: {
            MapViewHolder touchHandler = (MapViewHolder) this.target;
            Map<String, String> map = (Map<String, String>) this.payload;
            long t = System.currentTimeMillis();

            // Old route layers are removed before any new source is added, so sources and layers
            // from the previous route do not remain next to the new ones.
            touchHandler.removeOldLayers(style);

            long t2 = System.currentTimeMillis();
            AppLogger.verbose("RouteRenderer",
                    "applyPreparedRoute[ui] removeOldLayers took " + (t2 - t) + " ms");

            int colorGray = Color.parseColor("#909090");
            int colorLow = Color.parseColor("#4CAF50");
            int colorModerate = Color.parseColor("#FFC107");
            int colorHigh = Color.parseColor("#FF5252");

            // Each key is used as the source id and each value as its GeoJSON text. Null or empty
            // text is skipped, so no empty source or layer is created for it.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String sourceId = entry.getKey();
                String geojson = entry.getValue();
                if (geojson == null || geojson.isEmpty()) {
                    continue;
                }

                int color;
                // For example, "route-high" gets red and "route-low" gets green. Any id not listed
                // here, such as "route-extra", falls back to gray.
                switch (sourceId) {
                    case "route-low":
                        color = colorLow;
                        break;
                    case "route-high":
                        color = colorHigh;
                        break;
                    case "route-moderate":
                        color = colorModerate;
                        break;
                    default:
                        color = colorGray;
                        break;
                }

                long s2 = System.currentTimeMillis();
                GeoJsonSource source = new GeoJsonSource(sourceId, geojson);
                long s3 = System.currentTimeMillis();
                AppLogger.verbose("RouteRenderer",
                        "applyPreparedRoute[ui] create GeoJsonSource " + sourceId
                                + " took " + (s3 - s2) + " ms");

                style.addSource(source);
                long s4 = System.currentTimeMillis();
                AppLogger.verbose("RouteRenderer",
                        "applyPreparedRoute[ui] style.addSource " + sourceId
                                + " took " + (s4 - s3) + " ms");

                // The layer id is derived from the source id, so "route-low" becomes
                // "route-low-layer", drawn 8 px wide.
                String layerId = sourceId + "-layer";
                Layer layer = new LineLayer(layerId, sourceId);
                layer.setProperties(PropertyFactory.lineColor(color), PropertyFactory.lineWidth(8.0f));

                long l2 = System.currentTimeMillis();
                style.addLayer(layer);
                long l3 = System.currentTimeMillis();
                AppLogger.verbose("RouteRenderer",
                        "applyPreparedRoute[ui] style.addLayer " + sourceId
                                + " took " + (l3 - l2) + " ms");
            }
            // Called only after every entry has its source and layer in the style.
            touchHandler.finishApply();
            break;
        }
        case 0:
            MapHelper helper = (MapHelper) this.target;
            ArrayList markers = (ArrayList) this.payload;

            // seenKeys holds the marker keys whose images are already added to the current style.
            // It decides below whether a bitmap must be added again.
            Set<String> ks = helper.seenKeys;

            if (style != null) {
                // Recreate the marker source and layer when they are missing from the current style
                boolean needsInit = true;
                // A source and layer kept from an earlier style but missing from this one mean the
                // style was replaced. The stale references are dropped and seenKeys is cleared,
                // because the images belonged to the old style too.
                if (helper.trackSource != null && helper.symbolLayer != null) {
                    boolean markersInStyle = (style.getSource("markers-source") != null && style.getLayer("markers-layer") != null);
                    if (markersInStyle) {
                        needsInit = false;
                    } else {
                        helper.trackSource = null;
                        helper.symbolLayer = null;
                        ks.clear();
                    }
                }
                if (needsInit) {
                    // The source starts empty. Its features are filled by setGeoJson at the end of
                    // this branch.
                    FeatureCollection emptyFc = FeatureCollection.fromFeatures(new Feature[0]);
                    GeoJsonSource geoSrc = new GeoJsonSource("markers-source", emptyFc);
                    helper.trackSource = geoSrc;
                    style.addSource(geoSrc);

                    // Each symbol's icon is the image named by the feature's imageName property.
                    // sortKey orders placement, so the user's own marker (1.0) is placed after the
                    // others (0.0).
                    helper.symbolLayer = new SymbolLayer("markers-layer", "markers-source");
                    helper.symbolLayer.setProperties(
                            PropertyFactory.iconImage(Expression.get("imageName")),
                            PropertyFactory.iconAnchor("bottom"),
                            PropertyFactory.iconAllowOverlap(Boolean.TRUE),
                            PropertyFactory.iconIgnorePlacement(Boolean.TRUE),
                            PropertyFactory.symbolSortKey(Expression.get("sortKey"))
                    );
                    style.addLayer(helper.symbolLayer);
                }

                if (helper.trackSource != null) {
                    ArrayList<org.maplibre.geojson.Feature> features = new ArrayList<>(markers.size());
                    for (PeerMarker entry : (ArrayList<PeerMarker>) markers) {
                        // layerCache outlives style reloads, so a marker drawn once is added again
                        // from the cache instead of being redrawn.
                        HashMap<String, android.graphics.Bitmap> lc = helper.layerCache;

                        String markerKey = MapHelper.markerKey(entry);
                        boolean isMine = entry.primary;
                        String key = entry.userUuid;
                        // A key is drawn and added only when this style does not have it yet.
                        // Otherwise the existing image is reused by name.
                        if (!ks.contains(markerKey)) {
                            android.graphics.Bitmap bitmap = lc.get(markerKey);
                            if (bitmap == null) {
                                // Draw a round marker with the initial and a pin below it
                                String displayName = entry.displayName;
                                String tier = entry.age;
                                boolean ringed = entry.ringed;

                                float density = helper.context.getResources().getDisplayMetrics().density;
                                // For example, at density 2 a ringed marker gets baseSize 112,
                                // strokeW 8, gap 4 and ring 12. That gives totalSize 136, leaving
                                // a 12 px margin on each side for the ring.
                                int baseSize = (int) ((isMine || ringed ? 56 : 48) * density);
                                int strokeW = (int) (4 * density);
                                int gap = (int) (2 * density);
                                int ring = ringed ? (strokeW + gap) : 0;
                                int totalSize = baseSize + ring * 2;

                                bitmap = android.graphics.Bitmap.createBitmap(totalSize, totalSize, android.graphics.Bitmap.Config.ARGB_8888);
                                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                                android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                                // The circle centre is shifted by the ring margin. In the example
                                // above cx = cy = 12 + 56 = 68 and radius = 56.
                                int cx = ring + baseSize / 2;
                                int cy = cx;
                                int radius = baseSize / 2;

                                // The remainder lies in -359..359, and abs brings it into 0..359,
                                // so the same userUuid always gets the same hue.
                                int hue = Math.abs(key.hashCode() % 360);
                                int myCol = android.graphics.Color.HSVToColor(new float[]{hue, 0.7f, 0.9f});

                                // Tier "old" draws a gray, faded marker without a pin. Tier
                                // "recent" draws normally and then fades the whole bitmap. Any
                                // other tier is drawn at full colour.
                                boolean faded = "old".equals(tier);
                                boolean ghost = "recent".equals(tier);

                                if (ringed) {
                                    android.graphics.Paint rp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                                    rp.setStyle(android.graphics.Paint.Style.STROKE);
                                    rp.setColor(0xFFFFC107);
                                    rp.setStrokeWidth(strokeW);
                                    // The ring stroke is centred at radius + gap + strokeW/2, so
                                    // it sits entirely in the margin outside the circle, separated
                                    // from it by the gap.
                                    canvas.drawCircle(cx, cy, radius + gap + strokeW / 2f, rp);
                                }

                                // For example, baseSize 96 gives sw = 8, or 9 for the user's own
                                // marker. The outline circle is inset by sw/2 so the whole stroke
                                // stays inside the filled disc.
                                int sw = Math.max(2, baseSize / 12);
                                if (isMine) sw += 1;

                                if (faded) {
                                    p.setStyle(android.graphics.Paint.Style.FILL);
                                    p.setColor(android.graphics.Color.argb(60, 128, 128, 128));
                                    canvas.drawCircle(cx, cy, radius, p);
                                    p.setStyle(android.graphics.Paint.Style.STROKE);
                                    p.setColor(android.graphics.Color.argb(200, 128, 128, 128));
                                    p.setStrokeWidth(sw);
                                    canvas.drawCircle(cx, cy, radius - sw / 2f, p);
                                } else {
                                    p.setStyle(android.graphics.Paint.Style.FILL);
                                    p.setColor(myCol);
                                    canvas.drawCircle(cx, cy, radius, p);
                                    p.setStyle(android.graphics.Paint.Style.STROKE);
                                    p.setColor(android.graphics.Color.WHITE);
                                    p.setStrokeWidth(sw);
                                    canvas.drawCircle(cx, cy, radius - sw / 2f, p);
                                }

                                p.setStyle(android.graphics.Paint.Style.FILL);
                                p.setColor(faded ? android.graphics.Color.argb(200, 128, 128, 128) : android.graphics.Color.WHITE);
                                p.setTextSize(baseSize * 0.5f);
                                p.setTextAlign(android.graphics.Paint.Align.CENTER);
                                // The label is the first character of displayName in upper case,
                                // or "?" when the name is null or empty.
                                String label = (displayName != null && !displayName.isEmpty()) ? displayName.substring(0, 1).toUpperCase() : "?";
                                // The baseline is pushed down by a third of the text size so the
                                // letter sits roughly centred on cy.
                                canvas.drawText(label, cx, cy + p.getTextSize() / 3f, p);

                                // The pin is a downward triangle whose tip touches the bottom of
                                // the circle. A white copy, 1 px larger, is drawn first so it
                                // shows as an outline around the red one.
                                if (!faded) {
                                    float pinHalfW = 10f * density / 2f;
                                    float pinHeight = 8f * density;
                                    float pinTop = cy + radius;
                                    android.graphics.Path pin = new android.graphics.Path();
                                    pin.moveTo(cx, pinTop);
                                    pin.lineTo(cx - pinHalfW, pinTop - pinHeight);
                                    pin.lineTo(cx + pinHalfW, pinTop - pinHeight);
                                    pin.close();
                                    p.setStyle(android.graphics.Paint.Style.FILL);
                                    p.setColor(android.graphics.Color.WHITE);
                                    android.graphics.Path outline = new android.graphics.Path();
                                    outline.moveTo(cx, pinTop + 1);
                                    outline.lineTo(cx - pinHalfW - 1, pinTop - pinHeight - 1);
                                    outline.lineTo(cx + pinHalfW + 1, pinTop - pinHeight - 1);
                                    outline.close();
                                    canvas.drawPath(outline, p);
                                    p.setColor(0xFFFF0000);
                                    canvas.drawPath(pin, p);
                                }

                                if (ghost) {
                                    android.graphics.Paint fade = new android.graphics.Paint();
                                    fade.setColor(android.graphics.Color.argb(120, 0, 0, 0));
                                    // DST_IN keeps the existing pixels and scales their alpha by
                                    // 120/255, so the colours stay and the marker becomes about
                                    // 47% opaque.
                                    fade.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
                                    canvas.drawRect(0, 0, totalSize, totalSize, fade);
                                }
                            }

                            if (bitmap != null) {
                                // The bitmap is cached before addImage. The key enters seenKeys
                                // only if addImage succeeds, so a failed add is tried again on the
                                // next call.
                                lc.put(markerKey, bitmap);
                                try {
                                    style.addImage(markerKey, bitmap);
                                    ks.add(markerKey);
                                } catch (Exception e) {
                                    AppLogger.warn("MapHelper", "ensureMarkerImage: addImage failed for " + markerKey, e);
                                }
                            }
                        }

                        // imageName and sortKey feed the layer's expressions. The other properties
                        // are carried along with each feature.
                        JsonObject fp = new JsonObject();
                        fp.addProperty("imageName", markerKey);
                        fp.addProperty("sortKey", isMine ? 1.0 : 0.0);
                        fp.addProperty("kind", entry.kind);
                        fp.addProperty("userUuid", key);
                        fp.addProperty("deviceName", entry.deviceName);
                        fp.addProperty("deviceId", entry.deviceId);
                        fp.addProperty("lat", entry.lat);
                        fp.addProperty("lon", entry.lon);
                        // fromLngLat takes longitude first, which is the reverse of the lat/lon
                        // field order.
                        features.add(org.maplibre.geojson.Feature.fromGeometry(Point.fromLngLat(entry.lon, entry.lat), fp));
                    }
                    // The whole collection is replaced, so markers missing from this list
                    // disappear from the map.
                    helper.trackSource.setGeoJson(FeatureCollection.fromFeatures(features));
                }
            }
            break;
        }
    }
}
