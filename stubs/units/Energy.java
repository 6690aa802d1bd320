// recording-stub
// Stand-in for Health Connect's androidx.health.connect.client.units.Energy (a value with its unit),
// whose factory methods the shrinker merged into app.device.db.DatabaseInitializer. Nothing in the
// app calls those factories; only the members they name.
package units;

public final class Energy {
    public final double value;
    public final EnergyUnit unit;

    public Energy(double value, EnergyUnit unit) {
        this.value = value;
        this.unit = unit;
    }
}
