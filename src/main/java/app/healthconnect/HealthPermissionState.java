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
    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
