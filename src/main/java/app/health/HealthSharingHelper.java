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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Record;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.emoji2.text.n_2;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.core.SettingsStore;
import app.crypto.MemberKeyFactory;
import app.crypto.MemberKeys;
import app.explain.InfoRow;
import app.explain.Section;
import app.listeners2.DispatchClickListener;
import app.log.AppLogger;
import app.trends.DataManager;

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

    /** The display name used for sharing and chat ("sharing_user_name"), "" when none is set. */
    public static String getUserName(Context context) {
        SettingsStore settings = (SettingsStore) DataManager.getInstance(context).settingsManager;
        return settings.getStringSetting("sharing_user_name", "");
    }

    public static void saveUserName(Context context, String name) {
        SettingsStore settings = (SettingsStore) DataManager.getInstance(context).settingsManager;
        synchronized (settings) {
            settings.putStringSetting("sharing_user_name", name, "general");
        }
    }

    /**
     * This phone's keys in a group: derived from the group name and the identity phrase
     * ("sharing_identity_phrase"), so the same phrase gives the same member on every phone. Null
     * while the phrase is shorter than 16 characters. Cached per group until the phrase changes.
     */
    public static MemberKeys getIdentity(Context context, String groupName) {
        String phrase = PrefsProvider.getIdentity(context);
        if (phrase == null || phrase.length() < 16) return null;
        return MemberKeys.cache.computeIfAbsent(groupName, new MemberKeyFactory(groupName, phrase));
    }

    /**
     * The devices of Health Connect records with samples, keyed "manufacturer|model" after
     * whitespace normalisation, in first-seen order.
     */
    public static Map<String, Device> indexByKey(List records) {
        LinkedHashMap<String, Device> devices = new LinkedHashMap<>();
        for (Object entry : records) {
            Record record = (Record) entry;
            if (record instanceof HeartRateRecord && ((HeartRateRecord) record).getSamples().isEmpty()) continue;
            Device device = record.getMetadata().getDevice();
            String key = normalizeWhitespace(device != null ? device.getManufacturer() : null)
                    + "|" + normalizeWhitespace(device != null ? device.getModel() : null);
            if (!devices.containsKey(key)) devices.put(key, device);
        }
        return devices;
    }

    /**
     * Shows an explanation section in a bottom sheet: title, subtitle, the explanation, its rows
     * (title, value, reference) and, when the section has a help anchor, a link to that place in
     * the help. onDismiss (may be null) runs when the sheet closes.
     */
    public static void showExplanationDialog(Activity activity, Section section, Runnable onDismiss) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        n_2 ui = new n_2(activity, '\0');
        LinearLayout content = ui.f();
        content.setPadding(ui.g(20), ui.g(8), ui.g(20), ui.g(24));
        content.addView(ui.t(section.name));
        if (section.subtitle != null && !section.subtitle.isEmpty()) content.addView(ui.n(section.subtitle));
        if (section.explanation != null && !section.explanation.isEmpty()) content.addView(ui.b(section.explanation));
        for (Object item : section.items) {
            InfoRow row = (InfoRow) item;
            content.addView(ui.l(row.title));
            if (row.value != null) content.addView(ui.b(row.value));
            if (row.reference != null) content.addView(ui.n(row.reference));
        }
        if (section.anchor != null) {
            TextView help = ui.b("More in the help");
            help.setTextColor(ui.e(androidx.appcompat.R.attr.colorPrimary));
            help.setPadding(0, ui.g(12), 0, ui.g(4));
            help.setOnClickListener(new DispatchClickListener(dialog, activity, section, 3));
            content.addView(help);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog.setContentView(scroll);
        if (onDismiss != null) dialog.setOnDismissListener(d -> onDismiss.run());
        dialog.show();
    }

    /**
     * What a sharing server keeps, for the server lists: its retention in days and the largest
     * group it allows, e.g. "Keeps files for 7 days · groups of up to 3".
     */
    public static String describeRetention(ServerStatus limits) {
        return "Keeps files for " + limits.retentionDays + (limits.retentionDays == 1 ? " day" : " days")
                + " \u00b7 groups of up to " + limits.limit;
    }

    /**
     * Asks the server's list.php for a listing with this server's key and says how it answered:
     * "OK" and its limits (which are stored like those of any list reply), the rejected key, the
     * HTTP status, or the connection error. Blocks until the answer or a 10 s timeout.
     */
    public static String testServerConnection(Context context, ServerConfig server) {
        String serverKey = app.util.DateUtils2.normalizeId(server.url);
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                    app.util.DateUtils2.baseUrl(server.url) + "list.php?g=connection_test").openConnection();
            connection.setRequestMethod("GET");
            if (server.key != null) connection.setRequestProperty("X-Api-Key", server.key);
            connection.setRequestProperty("User-Agent", "Paiesque/143");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            try {
                if (code == 401 || code == 403) return "API key rejected (HTTP " + code + ")";
                if (code != 200) return "Server answered HTTP " + code;
                byte[] body = connection.getInputStream().readAllBytes();
                ServerStatusStore.update(context, serverKey,
                        new org.json.JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
                return "OK \u00b7 " + describeRetention(ServerStatus.getLimits(context, serverKey));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            AppLogger.warn("HealthSharingHelper", "Server test failed for " + serverKey, e);
            return "Failed: " + e.getMessage();
        }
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
