package app.device;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SettingsStore;

/**
 * Keeps a JSON object of keys to cutoff times in the
 * "sharing_unsent_days_from" setting.
 */
public abstract class UnsentDaysStore {

    public static final AtomicBoolean flag = new AtomicBoolean(false);
    /** The name the chat sync reads the flag under: set while unsent days are being sent. */
    public static final AtomicBoolean sending = flag;

    /** Load the unsent-days JSON map from the settings, or an empty object if missing or unreadable. */
    public static JSONObject loadUnsentDays(SettingsStore settings) {
        // A missing, empty or malformed value is read as an empty map, so the next write replaces
        // it.
        String raw = settings.getStringOrDefault("sharing_unsent_days_from", "");
        if (raw == null || raw.isEmpty()) return new JSONObject();
        try { return new JSONObject(raw); } catch (JSONException e) { return new JSONObject(); }
    }

    /** Same as loadUnsentDays. */
    public static JSONObject readUnsentDays(SettingsStore settings) {
        return loadUnsentDays(settings);
    }

    /** Remove a day from the unsent-days map if its stored value is at least {@code targetMs}. */
    public static synchronized void clearUnsentDay(SettingsStore settings, String epochDay, long targetMs) {
        JSONObject unsent = loadUnsentDays(settings);
        if (!unsent.has(epochDay)) return;
        long stored = unsent.optLong(epochDay, 0L);
        // Removes the day only if its stored value is at least targetMs. For example, with stored
        // 1000, target 900 removes it and target 1200 keeps it. A non-numeric value reads as 0.
        if (stored >= targetMs) {
            unsent.remove(epochDay);
            settings.setStringSetting("sharing_unsent_days_from", unsent.toString());
        }
    }

    /** The names the chat sync uses. */
    public static JSONObject load(SettingsStore settings) {
        return loadUnsentDays(settings);
    }

    public static void clear(SettingsStore settings, String key, long targetMs) {
        clearUnsentDay(settings, key, targetMs);
    }
}
