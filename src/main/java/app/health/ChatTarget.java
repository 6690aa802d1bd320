package app.health;

/**
 * What a sharing group receives from this phone's recordings. wire is the value stored in the
 * group entry and in the setup profile; label is shown on the radio buttons.
 */
public enum ChatTarget {
    NOTHING("nothing", "Nothing"),
    STATUS("status", "Live status"),
    FULL("full", "Live status and recordings");

    public final String wire;
    public final String label;

    ChatTarget(String wire, String label) {
        this.wire = wire;
        this.label = label;
    }

    /** The value with this wire name; NOTHING for null or an unknown name. */
    public static ChatTarget of(String wire) {
        for (ChatTarget target : values()) {
            if (target.wire.equals(wire)) return target;
        }
        return NOTHING;
    }
}
