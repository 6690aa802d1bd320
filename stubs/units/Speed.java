// recording-stub
// Stand-in for Health Connect's androidx.health.connect.client.units.Speed (a value with its unit),
// whose factory methods the shrinker merged into app.device.db.DatabaseInitializer. Nothing in the
// app calls those factories; only the members they name.
package units;

public final class Speed {
    public final double value;
    public final SpeedUnit unit;

    public Speed(double value, SpeedUnit unit) {
        this.value = value;
        this.unit = unit;
    }
}
