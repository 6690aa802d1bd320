// Stands for a Media3 ListenerSet.Event; kind names the listener call (17: player released).
package c3;

public final class EventCallback {
    public final int kind;

    public EventCallback(int kind) {
        this.kind = kind;
    }
}
