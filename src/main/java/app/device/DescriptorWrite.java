/*
 * Immutable holder that pairs a GATT descriptor with the bytes to write to it and a name; it has
 * no behavior of its own.
 */
package app.device;

import android.bluetooth.BluetoothGattDescriptor;

public final class DescriptorWrite {
    public final BluetoothGattDescriptor descriptor;
    public final byte[] value;
    public final String name;

    public DescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value, String name) {
        this.descriptor = descriptor;
        this.value = value;
        this.name = name;
    }
}
