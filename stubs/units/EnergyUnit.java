// recording-stub
// Stand-in for the unit type of Health Connect's units.Energy (see Energy.java).
package units;

public enum EnergyUnit {
    KILOCALORIES
}
