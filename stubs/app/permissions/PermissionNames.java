// Stands for Health Connect's HealthPermission.getWritePermission(KClass): the write permission of
// a record type (the record stand-ins of app.records).
package app.permissions;

import app.records.FilterState;
import app.records.SampleSet;

public final class PermissionNames {
    private PermissionNames() {
    }

    public static String permissionFor(Class recordType) {
        if (recordType == FilterState.class) return "android.permission.health.WRITE_HEART_RATE";
        if (recordType == SampleSet.class) return "android.permission.health.WRITE_HEART_RATE_VARIABILITY";
        throw new IllegalArgumentException("No Health Connect write permission for " + recordType.getName());
    }
}
