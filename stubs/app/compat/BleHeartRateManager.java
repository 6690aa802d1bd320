// coreA-stub
// Stand-in for a shrinker-merged part of AndroidX NotificationManagerCompat, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.compat;

public class BleHeartRateManager {
    public android.os.Handler handler;

    public BleHeartRateManager(android.content.Context p0) {
    }

}
