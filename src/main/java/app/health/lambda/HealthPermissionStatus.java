/*
 * Outcomes of a Health Connect heart-rate permission check, from unavailable to full.
 */
package app.health.lambda;

public enum HealthPermissionStatus {
   NOT_AVAILABLE,
   NOT_GRANTED,
   PARTIALLY_GRANTED,
   FULLY_GRANTED;
}
