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
     * The recording's Health Connect writes (HealthConnectUploader): heart rate points
     * (app.healthconnect.HeartRateSample) as one record, HealthConnectWriter kind 0, with the
     * display name as data origin; started on the IO dispatcher, the future tells whether it worked.
     */
    public static java.util.concurrent.CompletableFuture<Boolean> submitSamples(Context context, String displayName, String manufacturer, String model, List samples) {
        java.util.concurrent.CompletableFuture<Boolean> result = new java.util.concurrent.CompletableFuture<>();
        kotlinx.coroutines.BuildersKt.launch(kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO()),
                kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                new app.healthconnect.HealthConnectWriter(context, samples, displayName, manufacturer, model, result, null));
        return result;
    }

    /** (timestamp, RMSSD) pairs as HRV records, HealthConnectWriter kind 1; otherwise as submitSamples. */
    public static java.util.concurrent.CompletableFuture<Boolean> submitSamplesWithName(Context context, String displayName, String manufacturer, String model, List samples) {
        java.util.concurrent.CompletableFuture<Boolean> result = new java.util.concurrent.CompletableFuture<>();
        kotlinx.coroutines.BuildersKt.launch(kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO()),
                kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                new app.healthconnect.HealthConnectWriter(context, samples, displayName, result, manufacturer, model, null));
        return result;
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
     * Reads a CSV in the layout ExportUtils.writeCsv writes (timestamp, heart_rate, latitude,
     * longitude, altitude_m, altitude_source, speed_kmh, distance_km, rmssd_1min_ms,
     * rr_interval_ms, optional user_uuid, device_display_name, device_manufacturer, device_model),
     * columns found by header name. The result holds the samples in dbHelper (also data), and the
     * first row's device display name, manufacturer and model in mac, startTimeIso and
     * endTimeIso, the names app.task.BackgroundTask reads them by. A file without the timestamp
     * and heart_rate columns throws IOException; rows that do not parse are skipped.
     */
    public static app.sharing.SharedRecordingRepository parseCsvSamples(java.io.InputStream in) throws java.io.IOException {
        java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        String headerLine = reader.readLine();
        if (headerLine == null) throw new java.io.IOException("empty CSV");
        // A byte-order mark before the first header is dropped.
        if (headerLine.startsWith("\uFEFF")) headerLine = headerLine.substring(1);
        java.util.HashMap<String, Integer> column = new java.util.HashMap<>();
        String[] headers = app.csv.CsvImportManager.parseCsvLine(headerLine);
        for (int i = 0; i < headers.length; i++) column.put(headers[i].trim().toLowerCase(java.util.Locale.ROOT), i);
        if (!column.containsKey("timestamp") || !column.containsKey("heart_rate")) {
            throw new java.io.IOException("not a heart rate CSV");
        }
        java.util.ArrayList<app.analysis.HeartRateSample> samples = new java.util.ArrayList<>();
        String deviceName = null, manufacturer = null, model = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            String[] v = app.csv.CsvImportManager.parseCsvLine(line);
            try {
                app.analysis.HeartRateSample sample = new app.analysis.HeartRateSample(
                        Long.parseLong(csvCell(v, column, "timestamp", "0")),
                        Double.parseDouble(csvCell(v, column, "latitude", "0")),
                        Double.parseDouble(csvCell(v, column, "longitude", "0")),
                        Double.parseDouble(csvCell(v, column, "altitude_m", "0")),
                        Float.parseFloat(csvCell(v, column, "speed_kmh", "0")),
                        Integer.parseInt(csvCell(v, column, "heart_rate", "0")),
                        Integer.parseInt(csvCell(v, column, "rmssd_1min_ms", "0")),
                        Integer.parseInt(csvCell(v, column, "rr_interval_ms", "0")),
                        csvCell(v, column, "device_display_name", null), 0L, 0L, 0L);
                sample.altitudeSource = Integer.parseInt(csvCell(v, column, "altitude_source", "0"));
                sample.distanceKm = Float.parseFloat(csvCell(v, column, "distance_km", "0"));
                samples.add(sample);
                if (deviceName == null) {
                    deviceName = csvCell(v, column, "device_display_name", null);
                    manufacturer = csvCell(v, column, "device_manufacturer", null);
                    model = csvCell(v, column, "device_model", null);
                }
            } catch (NumberFormatException e) {
                // A row with an unreadable number is left out.
            }
        }
        app.sharing.SharedRecordingRepository result = new app.sharing.SharedRecordingRepository();
        result.dbHelper = samples;
        result.data = samples;
        result.mac = deviceName;
        result.startTimeIso = manufacturer;
        result.endTimeIso = model;
        return result;
    }

    /** The trimmed cell of the named column, or fallback when the column or cell is missing or empty. */
    private static String csvCell(String[] values, java.util.HashMap<String, Integer> column, String name, String fallback) {
        Integer index = column.get(name);
        if (index == null || index >= values.length) return fallback;
        String value = values[index].trim();
        return value.isEmpty() ? fallback : value;
    }

    /** The import's heart rate write: the same Health Connect write as submitSamples. */
    public static java.util.concurrent.CompletableFuture<Boolean> writeHeartRateSamples(Context context, String dataOrigin,
            String manufacturer, String deviceName, List samples) {
        return submitSamples(context, dataOrigin, manufacturer, deviceName, samples);
    }

    /** The import's HRV write: the same Health Connect write as submitSamplesWithName. */
    public static java.util.concurrent.CompletableFuture<Boolean> writeRmssdSamples(Context context, String dataOrigin,
            String manufacturer, String deviceName, List samples) {
        return submitSamplesWithName(context, dataOrigin, manufacturer, deviceName, samples);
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
