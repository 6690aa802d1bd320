package app.task;

import java.util.ArrayDeque;

import app.log.AppLogger;

/**
 * Deliveries waiting to run in order. BackgroundTask kind 0 drains pending under lock, then runs
 * its own final task; once closed, only a flushing drain still runs.
 */
public final class TickQueue {
    public final Object lock = new Object();
    public final ArrayDeque<TickDeliveryTask> pending = new ArrayDeque<>();
    public boolean closed;

    /** A failed delivery stops the drain; the rest stay queued for the next one. */
    public void handleError(Exception e) {
        AppLogger.error("TickQueue", "Tick delivery failed", e);
    }
}
