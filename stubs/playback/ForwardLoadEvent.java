// coreA-stub
// Stand-in for Media3 playlist internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package playback;

public class ForwardLoadEvent implements Runnable {
    public ForwardLoadEvent(Object p0, android.util.Pair p1, media.LoadEventInfo p2, media.LoadData p3, int p4) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }

}
