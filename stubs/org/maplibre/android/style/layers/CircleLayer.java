// Stand-in for MapLibre's CircleLayer, whose peer is in MapLibre's native renderer library
// (libmaplibre.so), which can't be loaded where the app runs under Robolectric. It replaces the library
// class of the same name, with the members the location component and the NativeMapView stand-in (tap
// queries) call; the properties live in the Layer stand-in.
package org.maplibre.android.style.layers;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        super();
        initialize(layerId, sourceId);
    }

    public String getSourceId() {
        checkThread();
        return sourceId();
    }

    public CircleLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PropertyValue<Float> getCircleRadius() {
        checkThread();
        return new PropertyValue("circle-radius", paintValue("circle-radius", 5.0f));
    }
}
