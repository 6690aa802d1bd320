/*
 * Immutable record of a Bluetooth device's name, address and service UUID, together with a
 * connected flag and a status code.
 */
package app.device;

import android.bluetooth.BluetoothProfile;

public final class DeviceInfo {
    public final boolean connected;
    public final int status;
    public final String name;
    public final String address;
    public final String serviceUuid;

    public DeviceInfo(String name, String address, String serviceUuid) {
        // The three-argument form describes a device that is not connected, with status
        // BluetoothProfile.STATE_DISCONNECTED.
        this(false, BluetoothProfile.STATE_DISCONNECTED, name, address, serviceUuid);
    }

    public DeviceInfo(boolean connected, int status, String name, String address, String serviceUuid) {
        this.connected = connected;
        this.status = status;
        this.name = name;
        this.address = address;
        this.serviceUuid = serviceUuid;
    }
}
