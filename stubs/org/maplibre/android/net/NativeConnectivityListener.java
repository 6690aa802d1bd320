// Stand-in for MapLibre's NativeConnectivityListener, whose peer is in MapLibre's native renderer
// library (libmaplibre.so), which can't be loaded where the app runs under Robolectric. It replaces
// the library class of the same name and keeps the connectivity state that the native side would get.
package org.maplibre.android.net;

class NativeConnectivityListener implements ConnectivityListener {
    boolean connected;

    NativeConnectivityListener(long nativePtr) {
    }

    NativeConnectivityListener() {
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        this.connected = connected;
    }
}
