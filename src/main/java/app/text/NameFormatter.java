package app.text;

/** Names of group members: the chosen name, told apart from equal names by a short id. */
public final class NameFormatter {
    private NameFormatter() {
    }

    public static String shortId(String id) {
        return id == null ? "" : id.length() > 6 ? id.substring(0, 6) : id;
    }

    /** The name, or "Member <short id>" when it is empty. */
    public static String displayName(String name, String id) {
        return name != null && !name.trim().isEmpty() ? name.trim() : "Member " + shortId(id);
    }

    /** The display name followed by the short id, e.g. "Anna (3f9a2c)". */
    public static String format(String name, String id) {
        return displayName(name, id) + " (" + shortId(id) + ")";
    }
}
