package app.devices;

/**
 * One row of the devices table in paiesque.db.
 */
public final class DeviceInfo {
    public final long id;
    public final String name;
    public final String manufacturer;
    public final String model;
    public final int type;
    public final String packageName;

    public DeviceInfo(long id, String name, String manufacturer, String model, int type, String packageName) {
        this.id = id;
        this.name = name;
        this.manufacturer = manufacturer;
        this.model = model;
        this.type = type;
        this.packageName = packageName;
    }

    /**
     * The stored name, or "manufacturer model" when the device has no name.
     */
    public String getName() {
        if (name != null && !name.trim().isEmpty()) return name;
        String label = ((manufacturer == null ? "" : manufacturer) + " " + (model == null ? "" : model)).trim();
        return label.isEmpty() ? "Device " + id : label;
    }

    public String getDisplayName() {
        return getName();
    }
}
