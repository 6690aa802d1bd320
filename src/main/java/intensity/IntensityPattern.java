/*
 * Sorts a three-zone split (low, moderate, high) into a named pattern by strict ordering of the
 * zones, checking the polarization index only for the low > high > moderate order; each constant
 * carries a display label and a rule text, and OTHER has no rule.
 */
package intensity;

import metrics.ThemeColors;

public enum IntensityPattern {
    POLARIZED("polarized", "low > high > moderate, Polarization-Index above 2.00"),
    PYRAMIDAL("pyramidal", "low > moderate > high"),
    THRESHOLD("threshold", "moderate > low > high"),
    HIGH_INTENSITY("high intensity", "most time in the high zone"),
    OTHER("no named pattern", null);

    /**
     * Returns null for null, non-three-element or non-positive-total input; ties never meet a
     * strict order, so {40, 40, 20} gives OTHER, and {60, 10, 30} without an index above 2.0
     * returns OTHER at once instead of trying the later orders.
     */
    public static IntensityPattern classify(double[] zonePercentages) {
        if (zonePercentages == null || zonePercentages.length != 3) return null;
        double z1 = zonePercentages[0];
        double z2 = zonePercentages[1];
        double z3 = zonePercentages[2];

        double total = z1 + z2 + z3;
        if (total <= 0) return null;

        if (z1 > z3 && z3 > z2) {
            Double polarization = ThemeColors.polarizationIndex(zonePercentages);
            if (polarization != null && polarization > 2.0) {
                return POLARIZED;
            }
            return OTHER;
        }
        if (z1 > z2 && z2 > z3) {
            return PYRAMIDAL;
        }
        if (z2 > z1 && z1 > z3) {
            return THRESHOLD;
        }
        if (z3 > z1 && z3 > z2) {
            return HIGH_INTENSITY;
        }
        return OTHER;
    }

    public final String label;

    public final String rule;

    IntensityPattern(String l, String r) {
        label = l;
        rule = r;
    }
}
