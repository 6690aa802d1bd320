package util;

import java.util.ArrayList;
import java.util.List;

/** Address helpers of the server settings screen. */
public final class DateUtils2 {
    private DateUtils2() {
    }

    /**
     * The host and path parts of a server address, without scheme and empty segments:
     * "https://example.org/share/" gives [example.org, share]. A blank address gives an empty list.
     */
    public static List<String> splitAddress(String url) {
        ArrayList<String> parts = new ArrayList<>();
        if (url == null) return parts;
        String s = url.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        for (String part : s.split("/")) {
            if (!part.trim().isEmpty()) parts.add(part.trim());
        }
        return parts;
    }

    /** The address as the user sees and shares it: host and path, without scheme or trailing slash. */
    public static String toDisplayAddress(String url) {
        return String.join("/", splitAddress(app.common.DateUtils2.normalizeUrl(url)));
    }
}
