package app.trends;

/**
 * The device a calculation runs for: its database id (-1 for the merged devices) and its label.
 */
public final class CalculationTarget {
    public final int index;
    public final String label;

    public CalculationTarget(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
