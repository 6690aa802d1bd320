package app.health2;

/** Where a value sits against its usual band. */
public enum RangeStatus {
    /** At or inside the usual band. */
    IN,
    /** Above the usual band. */
    HIGH,
    /** Below the usual band. */
    LOW,
    /** The value or a bound of the band is missing. */
    UNKNOWN;
}
