package app.healthconnect;

/**
 * Read permission state of Health Connect.
 */
public enum HealthPermissionState {
    /** Health Connect is not available. */
    NOT_AVAILABLE,
    /** Heart rate read permission is not granted. */
    NOT_GRANTED,
    /** Heart rate can be read, but history access is not granted. */
    PARTIALLY_GRANTED,
    /** Heart rate read permission and history access are granted. */
    FULLY_GRANTED;

    /**
     * Holds the constants in declaration order, from no access to full access.
     */
    private static final l8.a_2 ENTRIES = new l8.b_2(values());
}
