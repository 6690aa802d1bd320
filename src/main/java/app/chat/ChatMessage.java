/*
 * Holds one attachment's metadata and converts it to and from JSON. fromJson checks as it reads
 * and rejects a bad object by returning null instead of throwing. It also turns any kind other
 * than image or video into file. toJson writes id through dur back. It leaves out w, h and dur
 * when they are zero or less, which fromJson reads back as 0. state, localPath, thumbPath, error,
 * label, messageId and sources are not written by toJson.
 */
package app.chat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attachment metadata. sources holds a JSON array of {server, dir} objects and is "[]" when empty.
 */
public final class ChatMessage {
    public long durationMs;
    public String error;
    public int height;
    public String id;
    public String kind;
    public String label;
    public String localPath;
    public String messageId;
    public String mime;
    public String name;
    public int parts;
    public int state;
    public long size;
    public String sha256;
    public String key;
    public boolean hasThumb;
    public String thumbPath;
    public int width;

    public String sources = "[]";

    /**
     * Returns [server, dir] pairs in array order, and null input counts as empty. Malformed JSON,
     * or an entry missing either key, stops parsing, and the pairs read before it are kept.
     */
    public static ArrayList parseSources(String json) {
        ArrayList out = new ArrayList();
        try {
            org.json.JSONArray array = new org.json.JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject o = array.getJSONObject(i);
                out.add(new String[]{o.getString("server"), o.getString("dir")});
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", id)
                .put("kind", kind)
                .put("mime", mime)
                .put("name", name)
                .put("size", size)
                .put("sha256", sha256)
                .put("key", key)
                .put("parts", parts)
                .put("thumb", hasThumb);
        if (width > 0) {
            o.put("w", width);
        }
        if (height > 0) {
            o.put("h", height);
        }
        if (durationMs > 0) {
            o.put("dur", durationMs);
        }
        return o;
    }

    public static ChatMessage fromJson(JSONObject o) {
        ChatMessage attachment = new ChatMessage();
        attachment.id = o.optString("id", "");
        // id must be exactly 12 lowercase ASCII letters or digits. A missing id gives "" and is
        // rejected here.
        if (!attachment.id.matches("^[a-z0-9]{12}$")) {
            return null;
        }
        attachment.kind = o.optString("kind", "file");
        if (!"image".equals(attachment.kind) && !"video".equals(attachment.kind)) {
            attachment.kind = "file";
        }
        attachment.mime = o.optString("mime", "application/octet-stream");
        attachment.name = o.optString("name", "file");
        attachment.size = o.optLong("size", 0);
        attachment.sha256 = o.optString("sha256", "");
        attachment.key = o.optString("key", "");
        attachment.parts = o.optInt("parts", 0);
        attachment.hasThumb = o.optBoolean("thumb", false);
        attachment.width = o.optInt("w", 0);
        attachment.height = o.optInt("h", 0);
        attachment.durationMs = o.optLong("dur", 0);
        // parts must be within 1..99, size must be positive, and key and sha256 must be non-empty.
        // For example, parts 0 or 100 returns null.
        if (attachment.parts < 1 || attachment.parts > 99 || attachment.size <= 0 || attachment.key.isEmpty() || attachment.sha256.isEmpty()) {
            return null;
        }
        return attachment;
    }

    /**
     * Returns json unchanged when the same server and dir pair is already present, so repeated
     * calls add no duplicates. Otherwise it rebuilds the array from the parsed pairs and puts the
     * new pair last.
     */
    public static String addSource(String json, String serverUrl, String dir) {
        ArrayList existing = parseSources(json);
        for (String[] server : (ArrayList<String[]>) existing) {
            if (server[0].equals(serverUrl) && server[1].equals(dir)) {
                return json;
            }
        }
        org.json.JSONArray array = new org.json.JSONArray();
        try {
            for (String[] server : (ArrayList<String[]>) existing) {
                array.put(new org.json.JSONObject().put("server", server[0]).put("dir", server[1]));
            }
            array.put(new org.json.JSONObject().put("server", serverUrl).put("dir", dir));
        } catch (Exception ignored) {
        }
        return array.toString();
    }
}
