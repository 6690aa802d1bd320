/*
 * Static wrapper that asks an activity whether a rationale should be shown for a permission before
 * it is requested.
 */
package app.compat;

import android.app.Activity;

public abstract class PermissionHelper {
    public static boolean shouldShowRationale(
            Activity activity,
            String permission
    ) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
