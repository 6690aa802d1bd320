// coreA-stub
// Stand-in for the mapsforge observable base, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.listeners;

public class ListenerBase {
    public ListenerBase(int p0) {
    }

    public void notifyListeners() {
        throw new UnsupportedOperationException();
    }
}
