/*
 * Runs once a map style is ready and adds four line layers, one per zone segment list, coloured
 * grey, green, amber and red from sub to high. Mode 0 first has the holder prepare the style and
 * uses fixed layer ids, then either centres on the start point or clears the route. Mode 1 only
 * adds layers whose ids carry the given name as a suffix, so several routes can coexist in one
 * style.
 */
package app.analysis;

import org.mapsforge.core.model.LatLong;
import android.graphics.Color;

import java.util.ArrayList;

import app.core.MapViewHolder;
import app.chat.ZoneSegments;

/** Adds the zone-coloured route layers once the map style has loaded. */
public final class RouteStyleCallback implements org.maplibre.android.maps.Style.OnStyleLoaded {
	public final MapViewHolder owner;
	/**
	 * Holds a LatLong in mode 0 and a String in mode 1; onStyleLoaded casts it according to mode.
	 */
	public final Comparable route;
	public final ZoneSegments routeData;
	/**
	 * 0 comes from the start-pin constructor and 1 from the named one; any non-zero value takes
	 * the named path.
	 */
	public final int mode;

	/** Prepares the layers, draws the route and centres on the given point, or clears the route without one. */
	public RouteStyleCallback(MapViewHolder owner, ZoneSegments routeData, LatLong startPin) {
		this.mode = 0;
		this.owner = owner;
		this.routeData = routeData;
		this.route = startPin;
	}

	/** Draws the route layers with ids suffixed by the given name. */
	public RouteStyleCallback(MapViewHolder owner, String routeName, ZoneSegments routeData) {
		this.mode = 1;
		this.owner = owner;
		this.route = routeName;
		this.routeData = routeData;
	}

	@Override
	public final void onStyleLoaded(org.maplibre.android.maps.Style style) {
		switch (this.mode) {
			case 0: {
				LatLong recordingStartPoint = (LatLong) this.route;
				MapViewHolder mapViewHolder = this.owner;
				// prepareLayers runs before any addRouteLayer call on this path, so whatever it
				// sets up exists before the route layers are added.
				mapViewHolder.prepareLayers(style);
				ZoneSegments zoneConfig = this.routeData;
				MapViewHolder.addRouteLayer(style, "route-sub", (ArrayList) zoneConfig.subSegments, Color.parseColor("#909090"));
				MapViewHolder.addRouteLayer(style, "route-low", (ArrayList) zoneConfig.lowSegments, Color.parseColor("#4CAF50"));
				MapViewHolder.addRouteLayer(style, "route-moderate", (ArrayList) zoneConfig.moderateSegments, Color.parseColor("#FFC107"));
				MapViewHolder.addRouteLayer(style, "route-high", (ArrayList) zoneConfig.highSegments, Color.parseColor("#FF5252"));
				if (recordingStartPoint != null) {
					mapViewHolder.centerOn(recordingStartPoint.latitude, recordingStartPoint.longitude);
				} else {
					mapViewHolder.clearRoute();
				}
				return;
			}
			default: {
				String deviceName = (String) this.route;
				ZoneSegments zoneConfig = this.routeData;
				// For example, the name "A" yields the ids route-subA, route-lowA, route-moderateA
				// and route-highA.
				String subTrackSource = "route-sub" + deviceName;
				MapViewHolder.addRouteLayer(style, subTrackSource, (ArrayList) zoneConfig.subSegments, Color.parseColor("#909090"));
				MapViewHolder.addRouteLayer(style, "route-low" + deviceName, (ArrayList) zoneConfig.lowSegments, Color.parseColor("#4CAF50"));
				MapViewHolder.addRouteLayer(style, "route-moderate" + deviceName, (ArrayList) zoneConfig.moderateSegments, Color.parseColor("#FFC107"));
				MapViewHolder.addRouteLayer(style, "route-high" + deviceName, (ArrayList) zoneConfig.highSegments, Color.parseColor("#FF5252"));
			}
		}
	}
}
