package mapview;

/** Stands for mapsforge's Rotation of the map view, used when testing label overlaps. */
public final class MapRotation {
    public final float degrees;

    public MapRotation(float degrees) {
        this.degrees = degrees;
    }
}
