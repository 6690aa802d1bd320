// Stand-in for MapLibre's SymbolLayer, whose peer is in MapLibre's native renderer library
// (libmaplibre.so), which can't be loaded where the app runs under Robolectric. It replaces the library
// class of the same name, with the members the app, the location component and the NativeMapView
// stand-in (tap queries) call; the properties live in the Layer stand-in.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super();
        initialize(layerId, sourceId);
    }

    public String getSourceId() {
        checkThread();
        return sourceId();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PropertyValue<String> getIconImage() {
        checkThread();
        return new PropertyValue("icon-image", layoutValue("icon-image", ""));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PropertyValue<String> getIconAnchor() {
        checkThread();
        return new PropertyValue("icon-anchor", layoutValue("icon-anchor", Property.ICON_ANCHOR_CENTER));
    }
}
