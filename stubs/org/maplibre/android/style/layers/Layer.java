// Stand-in for MapLibre's Layer, whose peer (the style layer) is in MapLibre's native renderer
// library (libmaplibre.so), which can't be loaded where the app runs under Robolectric. It replaces
// the library class of the same name and keeps in Java what the native layer would hold: id, source
// id, and the layout and paint properties as set (an expression as its array form, read back as JSON
// like the native getters give it). Nothing is drawn from them.
package org.maplibre.android.style.layers;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.utils.ThreadUtils;

public abstract class Layer {
    private static final String TAG = "Mbgl-Layer";
    private static final AtomicLong NEXT_PTR = new AtomicLong(1);

    private final long nativePtr;
    private boolean detached;
    private String id;
    private String sourceId;
    private final Map<String, Object> layout = new HashMap<>();
    private final Map<String, Object> paint = new HashMap<>();

    protected Layer(long nativePtr) {
        checkThread();
        this.nativePtr = nativePtr;
    }

    public Layer() {
        checkThread();
        this.nativePtr = NEXT_PTR.getAndIncrement();
    }

    /** What each layer type's native initialize(layerId, sourceId) sets up. */
    void initialize(String layerId, String sourceId) {
        this.id = layerId;
        this.sourceId = sourceId;
    }

    protected void checkThread() {
        ThreadUtils.checkThread(TAG);
    }

    public void setProperties(PropertyValue<?>... properties) {
        if (detached) {
            return;
        }
        checkThread();
        for (PropertyValue<?> property : properties) {
            Object converted = convertValue(property.value);
            if (property instanceof PaintPropertyValue) {
                paint.put(property.name, converted);
            } else {
                layout.put(property.name, converted);
            }
        }
    }

    public String getId() {
        checkThread();
        return id;
    }

    public PropertyValue<String> getVisibility() {
        checkThread();
        return new PaintPropertyValue<>("visibility", (String) layoutValue("visibility", "visible"));
    }

    public long getNativePtr() {
        return nativePtr;
    }

    private Object convertValue(Object value) {
        return value instanceof Expression ? ((Expression) value).toArray() : value;
    }

    public void setDetached() {
        detached = true;
    }

    String sourceId() {
        return sourceId;
    }

    /** A layout property as the native getter returns it: the set value, JSON for an expression, else the default. */
    Object layoutValue(String name, Object defaultValue) {
        return readBack(layout.containsKey(name) ? layout.get(name) : defaultValue);
    }

    Object paintValue(String name, Object defaultValue) {
        return readBack(paint.containsKey(name) ? paint.get(name) : defaultValue);
    }

    private static Object readBack(Object value) {
        return value instanceof Object[] ? new Gson().toJsonTree(value) : value;
    }
}
