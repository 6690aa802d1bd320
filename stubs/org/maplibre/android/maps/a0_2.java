// Stand-in for an R8-merged MapLibre MapView runnable (org.maplibre.android.maps internals) that
// app.dispatch2.DispatchRunnable kind 12 posts; no app code builds that kind, and the real MapView
// does its own posting. Only the constructor the app code names.
package org.maplibre.android.maps;

public final class a0_2 implements Runnable {
    public final int kind;
    public final MapView mapView;

    public a0_2(int kind, MapView mapView) {
        this.kind = kind;
        this.mapView = mapView;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("MapLibre MapView runnable " + kind + " is not part of this build");
    }
}
