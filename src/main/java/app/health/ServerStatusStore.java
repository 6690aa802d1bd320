/*
 * Stores each server's ServerStatus as one JSON object in the "server_status" preferences, keyed
 * by server key, and keeps the parsed copy in the static statuses map. load replaces that map with
 * a fresh parse, and save writes the whole map back. update runs load, change and save in turn,
 * then clears ServerStatus.limitsByServer so the next getLimits reloads. markFailure changes only
 * the in-memory back-off in ServerStatus, which is never persisted.
 */
package app.health;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The persisted ServerStatus of every server, as JSON in the "server_status" preferences. Callers
 * lock this class around load, change and save.
 */
public final class ServerStatusStore {
    /** A failing server is skipped for this long before it is tried again. */
    public static final long FAILURE_BACKOFF_MS = 60_000L;

    /**
     * load swaps in a new map, so a reference taken earlier, such as ServerStatus.limitsByServer,
     * keeps the older map until it is cleared.
     */
    public static HashMap statuses = new HashMap();

    private ServerStatusStore() {
    }

    public static synchronized void load(Context context) {
        HashMap loaded = new HashMap();
        SharedPreferences prefs = context.getSharedPreferences("server_status", Context.MODE_PRIVATE);
        try {
            // A missing entry parses as "{}", giving an empty map. A malformed item stops the
            // loop, and the entries parsed before it are still kept at the assignment below.
            JSONObject all = new JSONObject(prefs.getString("statuses", "{}"));
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = all.getJSONObject(key);
                ServerStatus status = new ServerStatus();
                // Missing fields fall back to the same defaults as a new ServerStatus: 60 s, 7
                // days, 3 members and 0 for no size limits.
                status.minIntervalSeconds = item.optInt("min_interval_seconds", 60);
                status.retentionDays = item.optLong("max_file_age_days", 7);
                status.limit = item.optInt("max_members", 3);
                status.keyRejected = item.optBoolean("key_rejected", false);
                status.maxFileBytes = item.optLong("max_file_bytes", 0);
                status.quotaBytes = item.optLong("quota_bytes", 0);
                loaded.put(key, status);
            }
        } catch (JSONException e) {
            // Unreadable data counts as no stored statuses.
        }
        statuses = loaded;
    }

    public static synchronized void save(Context context) {
        JSONObject all = new JSONObject();
        try {
            for (Object entry : statuses.entrySet()) {
                java.util.Map.Entry e = (java.util.Map.Entry) entry;
                ServerStatus status = (ServerStatus) e.getValue();
                JSONObject item = new JSONObject();
                item.put("min_interval_seconds", status.minIntervalSeconds);
                item.put("max_file_age_days", status.retentionDays);
                item.put("max_members", status.limit);
                item.put("key_rejected", status.keyRejected);
                item.put("max_file_bytes", status.maxFileBytes);
                item.put("quota_bytes", status.quotaBytes);
                all.put((String) e.getKey(), item);
            }
        } catch (JSONException e) {
            return;
        }
        // apply() writes in the background, while the in-memory statuses already hold the change.
        context.getSharedPreferences("server_status", Context.MODE_PRIVATE).edit().putString("statuses", all.toString()).apply();
    }

    /** Stores the limits of a list.php reply and clears the server's key rejection and back-off. */
    public static void update(Context context, String serverKey, JSONObject reply) {
        synchronized (ServerStatusStore.class) {
            // Reloading first makes the save below start from what the preferences hold now.
            load(context);
            // A fresh object replaces the old one, so fields the reply lacks go back to defaults.
            // For example, {"max_members":5} stores 60 s, 7 days, 5 members, 0 and 0.
            ServerStatus status = new ServerStatus();
            status.minIntervalSeconds = reply.optInt("min_interval_seconds", 60);
            status.retentionDays = reply.optLong("max_file_age_days", 7);
            status.limit = reply.optInt("max_members", 3);
            status.maxFileBytes = reply.optLong("max_file_bytes", 0);
            status.quotaBytes = reply.optLong("quota_bytes", 0);
            statuses.put(serverKey, status);
            save(context);
        }
        synchronized (ServerStatus.class) {
            ServerStatus.limitsByServer = null;
            ServerStatus.blockedUntil.remove(serverKey);
        }
    }

    /** A transport error or 5xx reply: the server is skipped for FAILURE_BACKOFF_MS. */
    public static void markFailure(String serverKey) {
        synchronized (ServerStatus.class) {
            // A failure at time T blocks the server until T + 60000 ms, and a later failure moves
            // that deadline forward.
            ServerStatus.blockedUntil.put(serverKey, System.currentTimeMillis() + FAILURE_BACKOFF_MS);
        }
    }
}
