package app.analysis;

/**
 * One offline map file in offline_maps: its file name, the name shown (extension dropped,
 * underscores as spaces) and whether it is the map in use.
 */
public final class Device {
    public final String fileName;
    public final String name;
    public final boolean active;

    public Device(String fileName, String name, boolean active) {
        this.fileName = fileName;
        this.name = name;
        this.active = active;
    }
}
