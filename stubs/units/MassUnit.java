// recording-stub
// Stand-in for the unit type of Health Connect's units.Mass (see Mass.java).
package units;

public enum MassUnit {
    GRAMS, KILOGRAMS
}
