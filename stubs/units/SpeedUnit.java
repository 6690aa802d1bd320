// recording-stub
// Stand-in for the unit type of Health Connect's units.Speed (see Speed.java).
package units;

public enum SpeedUnit {
    METERS_PER_SECOND
}
