package app.sharing;

/**
 * The last known position of a shared device, read from shared_devices (last status fix) or
 * from its newest shared sample. A shared device is keyed by the sharing user's uuid and the
 * device name; callers name that pair by their own key names: recordingId/deviceId (a shared
 * recording) and manufacturer/model (the DeviceIdentity of a shared selection carries the uuid
 * as manufacturer and the device name as model). {@link #set} fills all of them.
 */
public final class DeviceLocation {
    public String userUuid;
    public String deviceName;
    public String recordingId;
    public String deviceId;
    public String manufacturer;
    public String model;
    public double latitude;
    public double longitude;

    /** Sets the device key under every name callers read it by. */
    public void set(String userUuid, String deviceName) {
        this.userUuid = this.recordingId = this.manufacturer = userUuid;
        this.deviceName = this.deviceId = this.model = deviceName;
    }
}
