/*
 * Immutable pair of latitude and longitude stored as doubles.
 */
package app.analysis;

public final class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }
}
