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
     * The devices of Health Connect records with samples (as HealthConnectDevice: type, package,
     * manufacturer, model), keyed "manufacturer|model" after whitespace normalisation, in
     * first-seen order.
     */
    public static Map<String, app.healthconnect.HealthConnectDevice> indexByKey(List records) {
        LinkedHashMap<String, app.healthconnect.HealthConnectDevice> devices = new LinkedHashMap<>();
        for (Object entry : records) {
            Record record = (Record) entry;
            if (record instanceof HeartRateRecord && ((HeartRateRecord) record).getSamples().isEmpty()) continue;
            Device device = record.getMetadata().getDevice();
            String manufacturer = normalizeWhitespace(device != null ? device.getManufacturer() : null);
            String model = normalizeWhitespace(device != null ? device.getModel() : null);
            String key = manufacturer + "|" + model;
            // The first record of a key decides its package and device type (ImportPageTask's HRV pass does the same).
            if (!devices.containsKey(key)) devices.put(key, new app.healthconnect.HealthConnectDevice(device != null ? device.getType() : 0,
                    record.getMetadata().getDataOrigin().getPackageName(), manufacturer, model));
        }
        return devices;
    }

    /**
     * Shows an explanation section in a bottom sheet: title, subtitle, the explanation, its rows
     * (title, value, reference) and, when the section has a help anchor, a link to that place in
     * the help. openSettings (may be null; the day detail's link to the settings of the section)
     * gets a "Settings" link that closes the sheet and runs it.
     */
    public static void showExplanationDialog(Activity activity, Section section, Runnable openSettings) {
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
        if (openSettings != null) {
            TextView settings = ui.b("Settings");
            settings.setTextColor(ui.e(androidx.appcompat.R.attr.colorPrimary));
            settings.setPadding(0, ui.g(12), 0, ui.g(4));
            settings.setOnClickListener(v -> {
                dialog.dismiss();
                openSettings.run();
            });
            content.addView(settings);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog.setContentView(scroll);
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
            connection.setRequestProperty("X-Paiesque-Protocol", "4");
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

    // ===== Chat attachments: preparing picked media for sending (ActionTask 13, 14 and the convert result) =====

    /** Every part of an attachment but the last is this size; ChatExportTask reads the file in the same chunks. */
    private static final int ATTACHMENT_PART_BYTES = 2097152;

    /**
     * A new own attachment: a random 12-character id of lowercase letters and digits (the form
     * ChatMessage.fromJson accepts), a random 256-bit key in Base64 for sealing its parts, and
     * state 2, its file being on the phone once written.
     */
    public static app.chat.ChatMessage createAttachment(String kind, String mime, String name) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder(12);
        for (int i = 0; i < 12; i++) {
            id.append(alphabet.charAt(app.crypto.CryptoUtils.random.nextInt(alphabet.length())));
        }
        byte[] key = new byte[32];
        app.crypto.CryptoUtils.random.nextBytes(key);
        app.chat.ChatMessage attachment = new app.chat.ChatMessage();
        attachment.id = id.toString();
        attachment.kind = kind;
        attachment.mime = mime;
        attachment.name = name;
        attachment.key = java.util.Base64.getEncoder().encodeToString(key);
        attachment.state = 2;
        return attachment;
    }

    /**
     * A picked photo, re-encoded as JPEG (quality 85) with its longer side at most 2048 px and
     * upright by its EXIF orientation, plus a thumbnail of at most 320 px.
     */
    public static app.chat.ChatMessage prepareImage(Context context, android.net.Uri uri, String fileName) throws java.io.IOException {
        android.content.ContentResolver resolver = context.getContentResolver();
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            android.graphics.BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new java.io.IOException("not an image");
        // Decodes at the largest power-of-two reduction that still leaves the longer side >= 2048.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2;
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = sample;
        android.graphics.Bitmap bitmap;
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            bitmap = android.graphics.BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new java.io.IOException("image could not be decoded");
        int rotation = 0;
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            if (in != null) {
                int orientation = new android.media.ExifInterface(in).getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
                rotation = orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == android.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
        } catch (Exception e) {
            // Without readable EXIF data the photo is taken as it is stored.
        }
        float scale = Math.min(1f, 2048f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f || rotation != 0) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            android.graphics.Bitmap turned = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (turned != bitmap) bitmap.recycle();
            bitmap = turned;
        }
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String baseName = dot > 0 ? fileName.substring(0, dot) : (fileName == null || fileName.isEmpty() ? "photo" : fileName);
        app.chat.ChatMessage attachment = createAttachment("image", "image/jpeg", baseName + ".jpg");
        java.io.File file = app.healthconnect.AppUtils.getMediaFile(context, attachment);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
        }
        attachment.width = bitmap.getWidth();
        attachment.height = bitmap.getHeight();
        writeThumbnail(context, attachment, bitmap);
        bitmap.recycle();
        attachment.localPath = file.getAbsolutePath();
        updateFileInfo(attachment, file);
        return attachment;
    }

    /** Any other file, copied as it is into the chat media folder. */
    public static app.chat.ChatMessage prepareFile(Context context, android.net.Uri uri, String fileName, String mimeType) throws java.io.IOException {
        app.chat.ChatMessage attachment = createAttachment("file", mimeType, fileName);
        java.io.File file = app.healthconnect.AppUtils.getMediaFile(context, attachment);
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            if (in == null) throw new java.io.IOException("Cannot open file");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (java.io.IOException e) {
            file.delete();
            throw e;
        }
        attachment.localPath = file.getAbsolutePath();
        updateFileInfo(attachment, file);
        return attachment;
    }

    /**
     * Takes a converted video file as the attachment's file: its size, duration and a thumbnail
     * from the first second. An unreadable file throws, and the conversion counts as failed.
     */
    public static void attachFile(Context context, app.chat.ChatMessage attachment, java.io.File file) throws java.io.IOException {
        if (!file.exists() || file.length() == 0) throw new java.io.IOException("converted file missing");
        attachment.localPath = file.getAbsolutePath();
        try (android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever()) {
            retriever.setDataSource(file.getAbsolutePath());
            attachment.durationMs = parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            attachment.width = rotation == 90 || rotation == 270 ? height : width;
            attachment.height = rotation == 90 || rotation == 270 ? width : height;
            android.graphics.Bitmap frame = retriever.getFrameAtTime(1000000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame != null) {
                writeThumbnail(context, attachment, frame);
                frame.recycle();
            }
        } catch (RuntimeException e) {
            // A video whose metadata cannot be read is still sent, without thumbnail.
            AppLogger.warn("MediaPrep", "video metadata: " + e.getMessage());
        }
    }

    /** Size, SHA-256 (hex) and the number of 2 MiB parts of the attachment's file. */
    public static void updateFileInfo(app.chat.ChatMessage attachment, java.io.File file) throws java.io.IOException {
        java.security.MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        }
        attachment.size = file.length();
        attachment.sha256 = app.crypto.CryptoUtils.toHex(digest.digest());
        attachment.parts = (int) Math.max(1L, (attachment.size + ATTACHMENT_PART_BYTES - 1) / ATTACHMENT_PART_BYTES);
    }

    /** A JPEG thumbnail of at most 320 px on the longer side next to the attachment's file. */
    private static void writeThumbnail(Context context, app.chat.ChatMessage attachment, android.graphics.Bitmap source) {
        float scale = Math.min(1f, 320f / Math.max(source.getWidth(), source.getHeight()));
        android.graphics.Bitmap thumb = android.graphics.Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true);
        java.io.File thumbFile = app.healthconnect.AppUtils.getThumbnailFile(context, attachment);
        try (java.io.OutputStream out = new java.io.FileOutputStream(thumbFile)) {
            thumb.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out);
            attachment.thumbPath = thumbFile.getAbsolutePath();
            attachment.hasThumb = true;
        } catch (java.io.IOException e) {
            AppLogger.warn("MediaPrep", "thumbnail failed: " + e.getMessage());
        }
        if (thumb != source) thumb.recycle();
    }
}
