/*
 * Kind of import; HealthConnectImporter.describe labels FILE, UPDATE and others differently.
 */
package app.healthconnect;

public enum ImportMode {
    UPDATE,
    FULL,
    FILE
}
