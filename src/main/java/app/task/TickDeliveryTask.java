package app.task;

/** One queued delivery of a TickQueue; BackgroundTask kind 0 runs them in order. */
public interface TickDeliveryTask {
    void run() throws Exception;
}
