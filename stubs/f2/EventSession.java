// Stands for Media3's DefaultAnalyticsCollector as its release step calls it.
package f2;

public abstract class EventSession {
    public Listeners listeners;

    public abstract Object eventTime();

    public abstract void sendEvent(Object eventTime, int eventId, c3.EventCallback event);

    /** Stands for Media3's ListenerSet. */
    public interface Listeners {
        void release();
    }
}
