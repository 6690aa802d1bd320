package app.health;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The joined groups, kept as JSON in the "sharing" preferences under "groups":
 * [{"name","target":wire,"servers":[address...]}]. Changes go through load/save under the class
 * lock; cachedGroups holds the last loaded list until a save or a reset.
 */
public final class GroupStore {
    public static ArrayList<EntryKey> cachedGroups;
    public static final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    private GroupStore() {
    }

    /** A fresh copy of the stored list; an empty list when none is stored or it is unreadable. */
    public static synchronized ArrayList<EntryKey> load(Context context) {
        ArrayList<EntryKey> groups = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("sharing", Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString("groups", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ArrayList<String> servers = new ArrayList<>();
                JSONArray list = item.optJSONArray("servers");
                if (list != null) {
                    for (int j = 0; j < list.length(); j++) servers.add(list.getString(j));
                }
                groups.add(new EntryKey(item.getString("name"), ChatTarget.of(item.optString("target", null)), servers));
            }
        } catch (JSONException e) {
            // An unreadable list counts as no groups.
        }
        return groups;
    }

    public static synchronized void save(Context context, ArrayList groups) {
        JSONArray array = new JSONArray();
        try {
            for (Object entry : groups) {
                EntryKey group = (EntryKey) entry;
                JSONObject item = new JSONObject();
                item.put("name", group.name);
                item.put("target", group.target == null ? ChatTarget.NOTHING.wire : group.target.wire);
                item.put("servers", new JSONArray(group.serverNames));
                array.put(item);
            }
        } catch (JSONException e) {
            return;
        }
        context.getSharedPreferences("sharing", Context.MODE_PRIVATE).edit().putString("groups", array.toString()).apply();
        cachedGroups = null;
    }

    /** Replaces the servers (by their labels) of the joined group of that name; no change when it is not joined. */
    public static synchronized void setServers(Context context, String name, ArrayList servers) {
        ArrayList<EntryKey> groups = load(context);
        for (int i = 0; i < groups.size(); i++) {
            EntryKey group = groups.get(i);
            if (group.name.equals(name)) {
                groups.set(i, new EntryKey(group.name, group.target, new ArrayList<String>(servers)));
                save(context, groups);
                return;
            }
        }
    }

    /** The joined groups, read once and then served from cachedGroups. */
    public static synchronized ArrayList<EntryKey> loadGroups(Context context) {
        if (cachedGroups == null) cachedGroups = load(context);
        return new ArrayList<>(cachedGroups);
    }

    public static ArrayList<EntryKey> getGroups(Context context) {
        return loadGroups(context);
    }

    /** The joined group of that name (trimmed), or null. */
    public static EntryKey findGroup(Context context, String name) {
        String wanted = name == null ? "" : name.trim();
        for (EntryKey group : loadGroups(context)) {
            if (group.name.equals(wanted)) return group;
        }
        return null;
    }
}
