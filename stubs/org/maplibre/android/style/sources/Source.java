// Stand-in for MapLibre's Source, whose peer (the style source) is in MapLibre's native renderer
// library (libmaplibre.so), which can't be loaded where the app runs under Robolectric. It replaces
// the library class of the same name and keeps the id (and attribution) in Java, with the members the
// app, the Style class and the NativeMapView stand-in call.
package org.maplibre.android.style.sources;

import java.util.concurrent.atomic.AtomicLong;

import org.maplibre.android.utils.ThreadUtils;

public abstract class Source {
    private static final String TAG = "Mbgl-Source";
    private static final AtomicLong NEXT_PTR = new AtomicLong(1);

    private final long nativePtr;
    protected boolean detached;
    private String id;
    private String attribution;

    protected Source(long nativePtr) {
        checkThread();
        this.nativePtr = nativePtr;
    }

    public Source() {
        checkThread();
        this.nativePtr = NEXT_PTR.getAndIncrement();
    }

    /** What each source type's native initialize sets up; the native side gives "" for no attribution. */
    void initialize(String id, String attribution) {
        this.id = id;
        this.attribution = attribution != null ? attribution : "";
    }

    protected void checkThread() {
        ThreadUtils.checkThread(TAG);
    }

    public String getId() {
        checkThread();
        return id;
    }

    public String getAttribution() {
        checkThread();
        return attribution;
    }

    public long getNativePtr() {
        return nativePtr;
    }

    public void setDetached() {
        detached = true;
    }
}
