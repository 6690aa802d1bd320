// Stand-in for MapLibre's LineLayer, whose peer is in MapLibre's native renderer library
// (libmaplibre.so), which can't be loaded where the app runs under Robolectric. It replaces the library
// class of the same name, with the members the app and the NativeMapView stand-in (tap queries) call;
// the properties live in the Layer stand-in.
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super();
        initialize(layerId, sourceId);
    }

    public String getSourceId() {
        checkThread();
        return sourceId();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PropertyValue<Float> getLineWidth() {
        checkThread();
        return new PropertyValue("line-width", paintValue("line-width", 1.0f));
    }
}
