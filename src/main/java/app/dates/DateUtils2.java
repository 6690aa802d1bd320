package app.dates;

import org.json.JSONObject;

/** State of the last upload to the sharing server, and the error code of its JSON replies. */
public final class DateUtils2 {
    /** Set when the server answered 401/403 to an upload, cleared by the next success. */
    public static volatile boolean authRejected;

    private DateUtils2() {
    }

    /** The "error" field of a reply like {"ok":false,"error":"protocol_too_old",...}; null when there is none. */
    public static String parseErrorCode(String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            return new JSONObject(body).optString("error", null);
        } catch (Exception e) {
            return null;
        }
    }
}
