/*
 * Builds a table, indexed by HealthPermissionState ordinal, that maps each listed constant to a
 * fixed case number from 1 to 4, so a switch can branch on stable ints.
 */
package app.background;

import app.healthconnect.HealthPermissionState;

/** Switch map over the {@link HealthPermissionState} constants. */
public abstract class PermissionStatusSwitchMap {
    /**
     * The array is sized from values(), so every ordinal is a valid index; slots for unlisted
     * constants stay 0.
     */
    public static final int[] $SwitchMap$app$healthconnect$HealthPermissionState = new int[HealthPermissionState.values().length];

    static {
        // A constant missing from the enum at run time raises NoSuchFieldError, which is caught so
        // its slot stays 0 and the other entries are still filled.
        try {
            $SwitchMap$app$healthconnect$HealthPermissionState[HealthPermissionState.FULLY_GRANTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$healthconnect$HealthPermissionState[HealthPermissionState.PARTIALLY_GRANTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$healthconnect$HealthPermissionState[HealthPermissionState.NOT_GRANTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$healthconnect$HealthPermissionState[HealthPermissionState.NOT_AVAILABLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
