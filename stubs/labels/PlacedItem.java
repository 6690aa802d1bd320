package labels;

import mapview.MapRotation;

/** Stands for mapsforge's MapElementContainer: a placed label, ordered by priority. */
public abstract class PlacedItem implements Comparable<PlacedItem> {
    public abstract boolean overlaps(PlacedItem other, MapRotation rotation);
}
