package app.health;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import app.core.SettingsStore;
import app.trends.PaiesqueDbManager;

/**
 * Sharing preferences: the server list (JSON in the "sharing" preferences), the install key, and
 * the sharing values kept in the settings database (identity phrase, name, group).
 */
public final class PrefsProvider {
    /** Settings store for code without the application's; cleared when the database is reset. */
    public static SettingsStore cachedInstance;

    private PrefsProvider() {
    }

    public static SettingsStore settings(Context context) {
        synchronized (PrefsProvider.class) {
            if (cachedInstance == null) {
                cachedInstance = new SettingsStore(new PaiesqueDbManager(context.getApplicationContext()));
            }
            return cachedInstance;
        }
    }

    public static SettingsStore getSettings(Context context) {
        return settings(context);
    }

    /** The saved servers in their saved order; an empty list when none are saved. */
    public static ArrayList<ServerConfig> loadServers(Context context) {
        ArrayList<ServerConfig> servers = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("sharing", Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString("servers", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String key = item.isNull("key") ? null : item.optString("key", null);
                servers.add(new ServerConfig(item.getString("address"), key, item.optBoolean("enabled", true)));
            }
        } catch (JSONException e) {
            // An unreadable list counts as no servers.
        }
        return servers;
    }

    public static ArrayList<ServerConfig> load(Context context) {
        return loadServers(context);
    }

    public static ArrayList<ServerConfig> getServers(Context context) {
        return loadServers(context);
    }

    public static void saveServers(Context context, ArrayList servers) {
        JSONArray array = new JSONArray();
        try {
            for (Object entry : servers) {
                ServerConfig server = (ServerConfig) entry;
                JSONObject item = new JSONObject();
                item.put("address", server.url);
                item.put("key", server.key == null ? JSONObject.NULL : server.key);
                item.put("enabled", server.enabled);
                array.put(item);
            }
        } catch (JSONException e) {
            return;
        }
        context.getSharedPreferences("sharing", Context.MODE_PRIVATE).edit().putString("servers", array.toString()).apply();
    }

    public static void save(Context context, ArrayList servers) {
        saveServers(context, servers);
    }

    /** The first switched-on server, or null. */
    public static ServerConfig selectedServer(Context context) {
        for (ServerConfig server : loadServers(context)) {
            if (server.enabled) {
                return server;
            }
        }
        return null;
    }

    /**
     * Joins the group on the switched-on servers of the list (stored by their labels) and starts a
     * sync, which publishes this member's profile there. The answer is the note shown to the user.
     */
    public static String joinChat(Context context, String name, ChatTarget target, ArrayList servers) {
        String groupName = name == null ? "" : name.trim();
        if (groupName.isEmpty()) return "Enter the group name";
        ArrayList<String> labels = new ArrayList<>();
        for (Object entry : servers) {
            ServerConfig server = (ServerConfig) entry;
            String label = app.util.DateUtils2.serverLabel(server.url);
            if (server.enabled && !labels.contains(label)) labels.add(label);
        }
        if (labels.isEmpty()) return "Switch on a server in Sharing settings first";
        synchronized (GroupStore.class) {
            ArrayList<EntryKey> groups = GroupStore.load(context);
            for (EntryKey group : groups) {
                if (group.name.equals(groupName)) return "You are already in this group";
            }
            groups.add(new EntryKey(groupName, target, labels));
            GroupStore.save(context, groups);
        }
        app.chat.ChatSyncManager.getInstance(context).sync(null);
        return "Joined " + groupName;
    }

    public static ServerConfig serverConfig(Context context) {
        return selectedServer(context);
    }

    public static ServerConfig getServerConfig(Context context) {
        return selectedServer(context);
    }

    /** The saved server whose address matches the key (scheme, case and trailing "/" ignored). */
    public static ServerConfig serverConfig(Context context, String serverKey) {
        String wanted = addressKey(serverKey);
        for (ServerConfig server : loadServers(context)) {
            if (addressKey(server.url).equals(wanted)) {
                return server;
            }
        }
        return null;
    }

    /** The selected server's address, or "" when no server is switched on. */
    public static String serverUrl(Context context) {
        ServerConfig server = selectedServer(context);
        return server == null || server.url == null ? "" : server.url.trim();
    }

    public static String getServerUrl(Context context) {
        return serverUrl(context);
    }

    /** The address share links are built on: the selected server's, or "". */
    public static String getDomain(Context context) {
        return serverUrl(context);
    }

    public static String getIdentity(Context context) {
        return settings(context).getStringSetting("sharing_identity_phrase", "");
    }

    public static String getSenderName(Context context) {
        return settings(context).getStringSetting("sharing_user_name", "");
    }

    /** The group the user shares to, as entered in the sharing setup. */
    public static String getRoomCode(Context context) {
        return settings(context).getStringSetting("sharing_public_group_name", "");
    }

    public static String getSharingId(Context context) {
        return getRoomCode(context);
    }

    /** A random key made once per installation. */
    public static String getInstallKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sharing", Context.MODE_PRIVATE);
        synchronized (PrefsProvider.class) {
            String key = prefs.getString("install_key", null);
            if (key == null) {
                key = UUID.randomUUID().toString();
                prefs.edit().putString("install_key", key).apply();
            }
            return key;
        }
    }

    private static String addressKey(String address) {
        if (address == null) {
            return "";
        }
        String key = address.trim().toLowerCase(Locale.ROOT);
        int scheme = key.indexOf("://");
        if (scheme >= 0) {
            key = key.substring(scheme + 3);
        }
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    /**
     * The setup assistant's new group: joined on the switched-on servers like joinChat, with what
     * it gets from recordings. installKey is the installation that made it; joining needs only
     * the name, target and servers. The answer is the note joinChat gives.
     */
    public static String createGroup(Context context, String name, ChatTarget target, String installKey) {
        return joinChat(context, name, target, loadServers(context));
    }
}
