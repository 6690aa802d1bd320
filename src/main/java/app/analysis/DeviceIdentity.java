/*
 * Holds a device's identity fields and defines equality and hashing over only some of them.
 */
package app.analysis;

/**
 * Immutable identity tuple for a device.
 */
public final class DeviceIdentity {
    public final long deviceId;
    public final String advertisingName;
    public final boolean hasDetails;
    public final String manufacturer;
    public final String model;

    public DeviceIdentity(long deviceId, String advertisingName,
                          boolean hasDetails, String manufacturer, String model) {
        this.deviceId        = deviceId;
        this.advertisingName = advertisingName;
        this.hasDetails      = hasDetails;
        this.manufacturer    = manufacturer;
        this.model           = model;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceIdentity)) return false;
        DeviceIdentity d = (DeviceIdentity) o;
        // advertisingName never takes part, and manufacturer and model are compared only when both
        // sides have hasDetails true. Example: two objects with id 7, hasDetails false and
        // different models are equal.
        return deviceId == d.deviceId
                && hasDetails == d.hasDetails
                && (!hasDetails || (java.util.Objects.equals(manufacturer, d.manufacturer)
                        && java.util.Objects.equals(model, d.model)));
    }

    @Override
    public int hashCode() {
        // Mixes only the fields that equals compares, so equal objects always hash alike; with
        // hasDetails false the strings are skipped, just as in equals.
        int result = Long.hashCode(deviceId);
        result = 31 * result + (hasDetails ? 1 : 0);
        if (hasDetails) {
            result = 31 * result + (manufacturer != null ? manufacturer.hashCode() : 0);
            result = 31 * result + (model != null ? model.hashCode() : 0);
        }
        return result;
    }
}
