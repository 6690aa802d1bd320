package app.text;

/** Server addresses as shown in lists. */
public final class AddressFormat {
    private AddressFormat() {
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
}
