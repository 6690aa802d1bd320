// coreA-stub
// Stand-in for Health Connect units (androidx.health.connect.client.units), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package units;

public interface SpeedUnit {
    Object METERS_PER_SECOND = null;

}
