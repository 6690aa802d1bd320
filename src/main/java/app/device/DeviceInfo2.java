package app.device;

/**
 * A simple data class to hold essential information about a remote BLE device.
 */
public final class DeviceInfo2 {
    public long deviceId;
    public String name;
    public String alias;
    public String manufacturer;
    public String model;
    public String bleAddress;
    public boolean hasSyncFailure;


    /**
     * Returns a human-readable display name for the device.
     * Priority: alias > name > "Unknown Device"
     */
    public final String getDisplayName() {
        // An empty alias falls through to name, so an empty string is never returned.
        if (alias != null && !alias.isEmpty()) {
            return alias;
        }
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return "Unknown Device";
    }

    public final String getName() {
        return name;
    }

    /** A device without an advertising name cannot be picked by name, so name lists leave it out. */
    public final boolean isHidden() {
        return name == null || name.isEmpty();
    }

    /**
     * Check if this is a placeholder device with temporary ID
     */
    public final boolean isPlaceholderId() {
        // Negative ids count as placeholders except -999. Zero and positive ids never do.
        return deviceId < 0 && deviceId != -999;
    }

    @Override
    public final String toString() {
        // alias and bleAddress are left out.
        return "DeviceInfo{" +
                "id=" + deviceId +
                ", name='" + name + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", hasSyncFailure=" + hasSyncFailure +
                '}';
    }
}
