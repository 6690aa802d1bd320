package app.analysis;


/** Once the map camera has a target, unregisters itself and hands the style to {@link MapHelper}. */
public final class RouteOverlayListener implements org.maplibre.android.maps.MapLibreMap.OnCameraIdleListener {
	public final MapHelper owner;
	public final org.maplibre.android.maps.Style holder;

	public RouteOverlayListener(MapHelper owner, org.maplibre.android.maps.Style currentRouteStyle) {
		this.owner = owner;
		this.holder = currentRouteStyle;
	}

	@Override
	public final void onCameraIdle() {
		MapHelper helper = this.owner;
		// Without a camera target the listener stays registered and waits for a later call.
		if (helper.mapLibreMap.getCameraPosition() == null || helper.mapLibreMap.getCameraPosition().target == null) {
			return;
		}
		// Removing itself first makes the location component activate only once.
		helper.mapLibreMap.removeOnCameraIdleListener(this);
		helper.activateLocationComponent(this.holder);
	}
}
