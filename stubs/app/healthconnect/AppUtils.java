// coreA-stub
// Stand-in for a kotlinx.coroutines await helper, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.healthconnect;

public interface AppUtils {
    static Object awaitCoroutine(Object p0, Object p1, app.coroutine.ChannelContinuation p2) {
        throw new UnsupportedOperationException();
    }

}
