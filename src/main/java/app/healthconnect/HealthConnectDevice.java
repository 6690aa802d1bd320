package app.healthconnect;

import text.StringJoiner;

/**
 * Device information of a Health Connect record.
 */
public final class HealthConnectDevice {
  public final   String packageName; public final String manufacturer;
  public final  String model; public final int type;
    /**
     * Argument order is type, packageName, manufacturer, model, unlike the field order.
     */
    public HealthConnectDevice(int t, String p, String m, String mi) { packageName = p; manufacturer = m; model = mi; type = t;}

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HealthConnectDevice)) return false;
        HealthConnectDevice other = (HealthConnectDevice) o;
        // Equality uses all four fields, while ImportPageTask groups records by manufacturer and
        // model only.
        if (!s8.i.a(this.packageName, other.packageName)) return false;
        if (!s8.i.a(this.manufacturer, other.manufacturer)) return false;
        if (!s8.i.a(this.model, other.model)) return false;
        return type == other.type;
    }

    @Override
    public final int hashCode() {
        // Combines all four fields, consistent with equals.
        return Integer.hashCode(type)+ StringJoiner.mixHash(StringJoiner.mixHash(packageName.hashCode() * 31, 31, manufacturer), 31, model);
    }

    @Override
    public final String toString() {
        return  StringJoiner.builder("HealthConnectDevice(packageName=", packageName, ", manufacturer=",
                manufacturer, ", model=").append(model) .append(", type=" ).append(type) .append(")").toString();
    }
}
