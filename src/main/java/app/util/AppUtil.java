package app.util;

import app.text.NameFormatter;

/** Small shared helpers. */
public final class AppUtil {
    private AppUtil() {
    }

    /** A member as shown in a chat: the name followed by a short id, e.g. "Anna (3f9a2c)". */
    public static String formatDisplay(String name, String memberId) {
        return NameFormatter.format(name, memberId);
    }
}
