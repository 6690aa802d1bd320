// coreA-stub
// Stand-in for the MapLibre Android location engine, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package location;

public class CallbackListener {
    public CallbackListener(org.maplibre.android.location.engine.LocationEngineCallback p0) {
    }

}
