package app.sharing;

/**
 * One row of shared_devices: a device another user shares, keyed by the user's uuid and the
 * device name, with its local id, kind ("browser" for a position shared from the web viewer)
 * and, when members span several groups, the member's group.
 */
public final class DeviceRecord {
    public String userUuid;
    public String userName;
    public String deviceName;
    public long localId;
    public String kind;
    public String groupName;

    /** "Anna · Polar H10", with " (group)" when a group label is set. */
    public String deviceLabel() {
        String label = userName + " · " + deviceName;
        return groupName != null ? label + " (" + groupName + ")" : label;
    }

    /** "Anna · Browser", with " (group)" when a group label is set. */
    public String browserLabel() {
        String label = userName + " · Browser";
        return groupName != null ? label + " (" + groupName + ")" : label;
    }

    public String getDisplayName() {
        return "browser".equals(kind) ? browserLabel() : deviceLabel();
    }
}
