package text;

/**
 * Server addresses as the user typed them, with or without scheme, port or path: the host part,
 * and the short form shown in lists.
 */
public final class UrlHelper {
    private UrlHelper() {
    }

    /** Without scheme and trailing slash: "https://example.org/share/" gives "example.org/share". */
    public static String shortForm(String address) {
        if (address == null) {
            return "";
        }
        String s = address.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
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
