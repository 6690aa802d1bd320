package app.health;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import app.log.AppLogger;

/**
 * Static helpers for permissions, Health Connect access and small conversions. Health Connect
 * permissions are the platform's runtime permissions (android.permission.health.*), so their
 * state is read with checkSelfPermission and requested with the multiple-permissions contract.
 */
public final class HealthSharingHelper {

    /** Every Health Connect permission the manifest declares. */
    public static final String[] HEALTH_PERMISSIONS = {
            "android.permission.health.READ_HEART_RATE",
            "android.permission.health.WRITE_HEART_RATE",
            "android.permission.health.READ_HEART_RATE_VARIABILITY",
            "android.permission.health.WRITE_HEART_RATE_VARIABILITY",
            "android.permission.health.READ_HEALTH_DATA_HISTORY",
    };

    private HealthSharingHelper() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Requests runtime permissions; a failure to show the request (for example a finishing
     * activity) is logged instead of thrown.
     */
    public static void requestPermissionsSafely(Activity activity, String[] permissions, int requestCode) {
        try {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } catch (Exception e) {
            AppLogger.error("HealthSharingHelper", "Permission request failed", e);
        }
    }

    /**
     * Health Connect is part of the platform from Android 14: available when its system service
     * exists and the user is not a work profile.
     */
    public static boolean isHealthConnectAvailable(Context context) {
        try {
            android.os.UserManager userManager = (android.os.UserManager) context.getSystemService(Context.USER_SERVICE);
            return !userManager.isProfile() && context.getSystemService(Context.HEALTHCONNECT_SERVICE) != null;
        } catch (Exception e) {
            AppLogger.error("HealthSharingHelper", "Error checking Health Connect availability", e);
            return false;
        }
    }

    public static boolean isAvailable(Context context) {
        return isHealthConnectAvailable(context);
    }

    /** The Health Connect permissions granted to the app. */
    public static Set<String> grantedPermissions(Context context) {
        Set<String> granted = new HashSet<>();
        for (String permission : HEALTH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        return granted;
    }

    /**
     * Registers a launcher that takes the set of Health Connect permissions to request and hands
     * the set granted afterwards to the callback.
     */
    public static ActivityResultLauncher<Set<String>> registerHealthPermissionLauncher(ComponentActivity activity, Consumer callback) {
        return activity.registerForActivityResult(new HealthPermissionContract(), callback::accept);
    }

    /** Opens the Health Connect screen that manages the app's data and permissions. */
    public static Intent createHealthConnectIntent(Context context) {
        Intent manage = new Intent("android.health.connect.action.MANAGE_HEALTH_DATA");
        if (isHealthConnectAvailable(context) && context.getPackageManager().resolveActivity(manage, 0) != null) {
            return manage;
        }
        return new Intent("android.health.connect.action.HEALTH_HOME_SETTINGS");
    }

    /** Trims and collapses runs of whitespace; null gives "". */
    public static String normalizeWhitespace(String value) {
        if (value == null) return "";
        return value.trim().replaceAll("\\s+", " ");
    }

    /** Parses a decimal integer; null or an unparsable value gives 0. */
    public static int parseInt(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Set of permissions in, set of the requested permissions that were granted out. */
    public static final class HealthPermissionContract extends ActivityResultContract<Set<String>, Set<String>> {
        private final ActivityResultContracts.RequestMultiplePermissions delegate = new ActivityResultContracts.RequestMultiplePermissions();

        @Override
        public Intent createIntent(Context context, Set<String> input) {
            return delegate.createIntent(context, input.toArray(new String[0]));
        }

        @Override
        public Set<String> parseResult(int resultCode, Intent intent) {
            Map<String, Boolean> result = delegate.parseResult(resultCode, intent);
            Set<String> granted = new HashSet<>();
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) granted.add(entry.getKey());
            }
            return granted;
        }
    }
}
