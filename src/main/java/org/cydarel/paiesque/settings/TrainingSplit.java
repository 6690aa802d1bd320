/*
 * Four fixed presets for how training time splits over three intensity zones. Each pairs a label,
 * a share array from ChartDefaults and a short usage hint, which describe() joins into one display
 * string.
 */
package org.cydarel.paiesque.settings;

import zones.ChartDefaults;

/**
 * Named preset for the 3-zone training-intensity split (% in zones 1/2/3).
 */
public enum TrainingSplit {
    PYRAMIDAL("Pyramidal", ChartDefaults.PYRAMIDAL_SPLIT,
            "Most time easy, less moderate, least hard. Recreational athletes; preparation phases. Default."),
    POLARIZED("Polarized", ChartDefaults.POLARIZED_SPLIT,
            "Much easy, some hard, little in between. Competitive athletes; the weeks before a competition."),
    THRESHOLD("Threshold", ChartDefaults.THRESHOLD_SPLIT,
            "Mostly moderate. Untrained people starting out; as the main pattern of trained athletes it improved less."),
    HIGH_INTENSITY("High intensity", ChartDefaults.HIGH_INTENSITY_SPLIT,
            "Mostly intervals. Short blocks, or little time to train.");

    final String label;
    /**
     * Shares for zones 1, 2 and 3; describe() reads indices 0 to 2, so the array needs at least
     * three entries.
     */
    final double[] split;
    final String hint;

    TrainingSplit(String label, double[] split, String hint) {
        this.label = label;
        this.split = split;
        this.hint = hint;
    }

    /** Label, rounded zone shares and hint. */
    public final String describe() {
        // Each share is rounded half up, e.g. 52.5 becomes 53, and shares are not normalised, so
        // the printed numbers need not sum to 100.
        return label + " · "
                + (long) Math.round(split[0]) + " / "
                + (long) Math.round(split[1]) + " / "
                + (long) Math.round(split[2]) + " %\n"
                + hint;
    }
}
