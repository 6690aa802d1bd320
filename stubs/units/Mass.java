// recording-stub
// Stand-in for Health Connect's androidx.health.connect.client.units.Mass (a value with its unit),
// whose factory methods the shrinker merged into app.device.db.DatabaseInitializer. Nothing in the
// app calls those factories; only the members they name.
package units;

public final class Mass {
    public final double value;
    public final MassUnit unit;

    public Mass(double value, MassUnit unit) {
        this.value = value;
        this.unit = unit;
    }
}
