package mediautil;

import java.util.ArrayList;

import events.ExportEvent;

/** Stands for Media3 ListenerSet: events are queued, then delivered together by flushEvents. */
public final class ListenerQueue {
    public final ArrayList<ExportEvent> queued = new ArrayList<>();
    public final ArrayList<Runnable> listeners = new ArrayList<>();

    /**
     * eventFlag is ignored and listeners never see the event, unlike ListenerSet.
     */
    public void queueEvent(int eventFlag, ExportEvent event) {
        queued.add(event);
    }

    public void flushEvents() {
        ArrayList<ExportEvent> events = new ArrayList<>(queued);
        queued.clear();
        for (ExportEvent ignored : events) {
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    }
}
