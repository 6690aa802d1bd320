package text;

/** Host part of a server address as the user typed it, with or without scheme, port or path. */
public final class UrlHelper {
    private UrlHelper() {
    }

    /** "https://example.org:8443/share/" and "example.org/share" both give "example.org". */
    public static String getHost(String address) {
        if (address == null) {
            return "";
        }
        String s = address.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int end = s.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        s = s.substring(0, end);
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            s = s.substring(at + 1);
        }
        if (!s.startsWith("[")) {
            int colon = s.indexOf(':');
            if (colon >= 0) {
                s = s.substring(0, colon);
            }
        }
        return s.toLowerCase(java.util.Locale.ROOT);
    }
}
