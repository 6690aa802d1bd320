package comparators;

import java.util.Comparator;

import app.device.DeviceEntry;

/**
 * Orders the scanned heart-rate sensors in the device dialog (kind 11): strongest signal first,
 * then by name. Entries that came from the device list carry 0 dBm and so come first.
 */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        DeviceEntry x = (DeviceEntry) a;
        DeviceEntry y = (DeviceEntry) b;
        int byRssi = Integer.compare(y.rssi, x.rssi);
        if (byRssi != 0) return byRssi;
        String nx = x.name == null ? "" : x.name;
        String ny = y.name == null ? "" : y.name;
        return nx.compareToIgnoreCase(ny);
    }
}
