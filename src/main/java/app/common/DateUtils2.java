package app.common;

import java.util.Locale;

/**
 * Sharing-server state and address helpers. uploadRejected is set when the server refused an
 * upload with 401 or 403 and cleared by the next accepted one.
 */
public final class DateUtils2 {
    public static volatile boolean uploadRejected;

    private DateUtils2() {
    }

    /**
     * A server address in one form: trimmed, "https://" added when no scheme is given, the scheme
     * and host in lower case and trailing slashes removed. "Example.org/share/" gives
     * "https://example.org/share".
     */
    public static String normalizeUrl(String url) {
        if (url == null) return "";
        String s = url.trim();
        if (!s.contains("://")) s = "https://" + s;
        int scheme = s.indexOf("://") + 3;
        int pathStart = s.indexOf('/', scheme);
        if (pathStart < 0) pathStart = s.length();
        s = s.substring(0, pathStart).toLowerCase(Locale.ROOT) + s.substring(pathStart);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
