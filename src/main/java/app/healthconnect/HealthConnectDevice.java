/*
 * Immutable value type describing the device behind a Health Connect record: source package name,
 * manufacturer, model and type code. Equality and hashing cover all four fields, so instances can
 * serve as map values compared across pages.
 */
package app.healthconnect;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

/**
 * Device information of a Health Connect record.
 */
public final class HealthConnectDevice {
  public final   String packageName; public final String manufacturer;
  public final  String model; public final int type;
    /**
     * Parameter order differs from field order: the type comes first, then package name,
     * manufacturer and model.
     */
    public HealthConnectDevice(int t, String p, String m, String mi) { packageName = p; manufacturer = m; model = mi; type = t;}

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HealthConnectDevice)) return false;
        HealthConnectDevice other = (HealthConnectDevice) o;
        if (!Intrinsics.areEqual(this.packageName, other.packageName)) return false;
        if (!Intrinsics.areEqual(this.manufacturer, other.manufacturer)) return false;
        if (!Intrinsics.areEqual(this.model, other.model)) return false;
        return type == other.type;
    }

    @Override
    public final int hashCode() {
        // Chains the three strings with the usual multiply-by-31 step, then adds the type's hash;
        // null strings contribute 0 through Objects.hashCode.
        return Integer.hashCode(type) + ((Objects.hashCode(packageName) * 31 + Objects.hashCode(manufacturer)) * 31 + Objects.hashCode(model)) * 31;
    }

    @Override
    public final String toString() {
        return  new StringBuilder("HealthConnectDevice(packageName=").append(packageName).append(", manufacturer=")
                .append(manufacturer).append(", model=").append(model) .append(", type=" ).append(type) .append(")").toString();
    }
}
