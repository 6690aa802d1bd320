package app.device;

/**
 * A heart-rate device offered on the recording screen: its name, address and the signal strength
 * of the scan that found it (0 when it came from the database or a running session).
 */
public final class DeviceEntry {
    public final String name;
    public final String address;
    public final int rssi;

    public DeviceEntry(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }
}
