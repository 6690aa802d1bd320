package app.chat;

import java.util.ArrayList;

/**
 * A track split into polylines by heart-rate zone, for colouring the map route: each list holds
 * point lists (polylines of at least two points). sub is below the lowest threshold.
 */
public final class ZoneSegments {
    public final ArrayList subSegments = new ArrayList();
    public final ArrayList lowSegments = new ArrayList();
    public final ArrayList moderateSegments = new ArrayList();
    public final ArrayList highSegments = new ArrayList();
}
