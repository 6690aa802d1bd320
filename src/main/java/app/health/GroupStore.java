package app.health;

import android.content.Context;
import app.log.AppLogger;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of sharing groups, stored as JSON under "groups" in the "sharing" preferences next to
 * PrefsProvider's server list. Each entry holds name, sharing (ChatTarget.wire) and servers
 * (server labels). The loaded list is cached until save or a data reset clears cachedGroups;
 * callers that load, change and save hold the class lock.
 */
public final class GroupStore {
    public static ArrayList cachedGroups;
    /** Listeners told when the group list changes. */
    public static final List listeners = new ArrayList();

    private GroupStore() {
    }

    public static synchronized ArrayList load(Context context) {
        if (cachedGroups == null) {
            ArrayList<EntryKey> groups = new ArrayList<>();
            String json = context.getSharedPreferences("sharing", Context.MODE_PRIVATE).getString("groups", "[]");
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    ArrayList<String> servers = new ArrayList<>();
                    JSONArray s = o.optJSONArray("servers");
                    if (s != null) {
                        for (int j = 0; j < s.length(); j++) servers.add(s.getString(j));
                    }
                    groups.add(new EntryKey(o.getString("name"), ChatTarget.of(o.optString("sharing", null)), servers));
                }
            } catch (JSONException e) {
                AppLogger.warn("GroupStore", "Unreadable group list: " + e.getMessage());
            }
            cachedGroups = groups;
        }
        // A copy, so callers may filter the list before saving it.
        return new ArrayList(cachedGroups);
    }

    public static ArrayList loadGroups(Context context) {
        return load(context);
    }

    public static ArrayList getGroups(Context context) {
        return load(context);
    }

    public static synchronized void save(Context context, ArrayList groups) {
        JSONArray array = new JSONArray();
        try {
            for (Object item : groups) {
                EntryKey group = (EntryKey) item;
                JSONObject o = new JSONObject();
                o.put("name", group.name);
                o.put("sharing", group.sharing.wire);
                o.put("servers", new JSONArray(group.serverNames));
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.getSharedPreferences("sharing", Context.MODE_PRIVATE).edit().putString("groups", array.toString()).apply();
        cachedGroups = new ArrayList(groups);
    }

    /** The group with this name (trimmed), or null. */
    public static EntryKey findGroup(Context context, String name) {
        if (name == null) return null;
        String wanted = name.trim();
        for (Object item : load(context)) {
            EntryKey group = (EntryKey) item;
            if (group.name.equals(wanted)) return group;
        }
        return null;
    }
}
