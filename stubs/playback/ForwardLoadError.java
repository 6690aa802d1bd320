// coreA-stub
// Stand-in for Media3 playlist internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package playback;

public class ForwardLoadError implements Runnable {
    public ForwardLoadError(Object p0, android.util.Pair p1, media.LoadEventInfo p2, media.LoadData p3, java.io.IOException p4, boolean p5, int p6) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }

}
