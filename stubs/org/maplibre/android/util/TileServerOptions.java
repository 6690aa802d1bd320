// Stand-in for MapLibre's TileServerOptions, whose presets come from MapLibre's native renderer
// library (libmaplibre.so, TileServerOptions.mapLibreConfiguration() and the like), which can't be
// loaded where the app runs under Robolectric. It replaces the library class of the same name and
// builds the same presets in Java: get() and getDefaultStyles(), which MapLibre.getInstance and
// MapLibre.getPredefinedStyles call, and the base URL, which the FileSource stand-in keeps.
package org.maplibre.android.util;

import org.maplibre.android.WellKnownTileServer;
import org.maplibre.android.exceptions.MapLibreConfigurationException;

public class TileServerOptions {
    private final String baseURL;
    private final DefaultStyle[] defaultStyles;

    private TileServerOptions(String baseURL, DefaultStyle[] defaultStyles) {
        this.baseURL = baseURL;
        this.defaultStyles = defaultStyles;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public DefaultStyle[] getDefaultStyles() {
        return defaultStyles;
    }

    public static TileServerOptions get(WellKnownTileServer tileServer) {
        switch (tileServer) {
            case Mapbox:
                return new TileServerOptions("https://api.mapbox.com",
                        new DefaultStyle[]{
                                new DefaultStyle("mapbox://styles/mapbox/streets-v11", "Streets", 11),
                                new DefaultStyle("mapbox://styles/mapbox/outdoors-v11", "Outdoors", 11),
                                new DefaultStyle("mapbox://styles/mapbox/light-v10", "Light", 10),
                                new DefaultStyle("mapbox://styles/mapbox/dark-v10", "Dark", 10),
                                new DefaultStyle("mapbox://styles/mapbox/satellite-v9", "Satellite", 9),
                                new DefaultStyle("mapbox://styles/mapbox/satellite-streets-v11", "Satellite Streets", 11)});
            case MapTiler:
                return new TileServerOptions("https://api.maptiler.com",
                        new DefaultStyle[]{
                                new DefaultStyle("maptiler://maps/streets", "Streets", 1),
                                new DefaultStyle("maptiler://maps/outdoor", "Outdoor", 1),
                                new DefaultStyle("maptiler://maps/basic", "Basic", 1),
                                new DefaultStyle("maptiler://maps/bright", "Bright", 1),
                                new DefaultStyle("maptiler://maps/pastel", "Pastel", 1),
                                new DefaultStyle("maptiler://maps/hybrid", "Satellite Hybrid", 1),
                                new DefaultStyle("maptiler://maps/topo", "Satellite Topo", 1)});
            case MapLibre:
                return new TileServerOptions("https://demotiles.maplibre.org",
                        new DefaultStyle[]{new DefaultStyle("maplibre://maps/style", "Basic", 1)});
            default:
                throw new MapLibreConfigurationException("Unknown tile server");
        }
    }
}
