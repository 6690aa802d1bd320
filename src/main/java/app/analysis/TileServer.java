/*
 * Stores one tile server's name, URL template with {z}/{x}/{y} placeholders, default flag,
 * optional API key and extra HTTP header pairs. loadServers parses the stored JSON into these
 * objects, and defaultServers supplies the built-in list.
 */
package app.analysis;

import java.util.ArrayList;

import app.core.SettingsStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tile server entry. The server list is stored as a JSON array
 * under the {@code tile_servers} setting.
 */
public final class TileServer {
    public String name;
    public String url;
    public boolean isDefault;
    public String apiKey;
    /**
     * Each element is a two-element String array holding a header name and its value.
     */
    public final ArrayList headers = new ArrayList();

    public TileServer() {}

    public TileServer(String name, String url, boolean isDefault) {
        this();
        this.name = name;
        this.url = url;
        this.isDefault = isDefault;
    }

    /**
     * Returns a new list on every call. Only the first of the three built-ins is marked default.
     */
    public static ArrayList defaultServers() {
        ArrayList defaults = new ArrayList();
        defaults.add(new TileServer("OpenStreetMap Standard", "https://tile.openstreetmap.org/{z}/{x}/{y}.png", true));
        defaults.add(new TileServer("OpenTopoMap (Hiking)", "https://tile.opentopomap.org/{z}/{x}/{y}.png", false));
        defaults.add(new TileServer("CyclOSM (Cycling)", "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png", false));
        return defaults;
    }

    /** Falls back to the built-in servers when the stored list is empty or unreadable. */
    public static ArrayList loadServers(SettingsStore settings) {
        // A missing setting reads as an empty array.
        String json = settings.getStringOrDefault("tile_servers", "[]");
        ArrayList result = new ArrayList();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                TileServer s = new TileServer();
                s.name = obj.getString("name");
                s.url = obj.getString("url");
                s.isDefault = obj.optBoolean("default", false);
                // Absent "default" and "apikey" keys give false and null.
                s.apiKey = obj.optString("apikey", null);
                JSONArray headers = obj.optJSONArray("headers");
                if (headers != null) {
                    for (int j = 0; j < headers.length(); j++) {
                        JSONArray h = headers.getJSONArray(j);
                        // Each header must be a JSON array whose first two strings are the name
                        // and the value; any further elements are ignored.
                        s.headers.add(new String[]{h.getString(0), h.getString(1)});
                    }
                }
                result.add(s);
            }
        } catch (Exception ignored) {}
        // Reached when nothing was stored or no entry could be read; the caller then gets the
        // built-in servers.
        if (result.isEmpty()) {
            result = TileServer.defaultServers();
        }
        if (result.isEmpty()) {
            result = TileServer.defaultServers();
        }
        return result;
    }
}
