package screen;

/**
 * One heart-rate zone of the settings screen's table: its label, its bounds as fractions of the
 * heart-rate reserve and its weight.
 */
public final class ZoneDefinition {
    public final String label;
    public final double lowFraction;
    public final double highFraction;
    public final double weight;

    public ZoneDefinition(String label, double lowFraction, double highFraction, double weight) {
        this.label = label;
        this.lowFraction = lowFraction;
        this.highFraction = highFraction;
        this.weight = weight;
    }
}
