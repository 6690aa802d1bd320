package app.comparators;

import java.util.Comparator;

import app.device.DeviceInfo2;

/**
 * Orders recording participants for the notification (kind 12): by display name, ignoring case,
 * then by device id.
 */
public final class DeviceComparator implements Comparator<DeviceInfo2> {
    public final int kind;

    public DeviceComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(DeviceInfo2 a, DeviceInfo2 b) {
        int byName = a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
        return byName != 0 ? byName : Long.compare(a.deviceId, b.deviceId);
    }
}
