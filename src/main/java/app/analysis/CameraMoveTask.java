/*
 * Keeps fixed coordinates and, when run, animates the holder's map to them over 300 ms. If the
 * holder's map is still null, the run does nothing.
 */
package app.analysis;

import org.maplibre.android.geometry.LatLng;

import app.core.MapViewHolder;

/** Animates the map camera to {@code (lat, lon)}. */
public final class CameraMoveTask implements Runnable {
	public final MapViewHolder mapHolder;
	public final double latitude;
	public final double longitude;

	public CameraMoveTask(MapViewHolder holder, double lat, double lon) {
		this.mapHolder = holder;
		this.latitude = lat;
		this.longitude = lon;
	}

	@Override
	public final void run() {
		// The holder's map field is read as a plain object and cast, so it must hold a MapLibreMap
		// once set.
		org.maplibre.android.maps.MapLibreMap map = (org.maplibre.android.maps.MapLibreMap) this.mapHolder.map;
		if (map != null) {
			org.maplibre.android.camera.CameraUpdate update = org.maplibre.android.camera.CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
			map.animateCamera(update, 300);
		}
	}
}
