package app.health2;

/**
 * One row of the health summary: a key that keeps its expanded state across rebuilds, the label,
 * the main value, an optional secondary label (status) and optional detail text shown when the
 * row is expanded.
 */
public final class DetailRow {
    public final String key;
    public final String label;
    public final String value;
    public final String secondary;
    public final String detail;

    public DetailRow(String key, String label, String value, String secondary, String detail) {
        this.key = key;
        this.label = label;
        this.value = value;
        this.secondary = secondary;
        this.detail = detail;
    }
}
