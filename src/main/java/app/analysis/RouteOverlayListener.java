package app.analysis;

import java.util.concurrent.CopyOnWriteArrayList;

/** Once the map camera has a target, unregisters itself and hands the style to {@link MapHelper}. */
public final class RouteOverlayListener implements org.maplibre.android.maps.s_2 {
	public final MapHelper owner;
	public final org.maplibre.android.maps.Style holder;

	public RouteOverlayListener(MapHelper owner, org.maplibre.android.maps.Style currentRouteStyle) {
		this.owner = owner;
		this.holder = currentRouteStyle;
	}

	@Override
	public final void b() {
		MapHelper helper = this.owner;
		// Without a camera target the listener stays registered and waits for a later call.
		if (helper.mapLibreMap.c() == null || helper.mapLibreMap.c().target == null) {
			return;
		}
		// Removing itself first makes the location component activate only once.
		CopyOnWriteArrayList listeners = helper.mapLibreMap.e.g;
		if (listeners.contains(this)) {
			listeners.remove(this);
		}
		helper.activateLocationComponent(this.holder);
	}
}
