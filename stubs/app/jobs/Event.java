// Stands for WorkManager's StartStopToken: the token a started work is stopped by.
package app.jobs;

public final class Event {
    public final app.core.JobId id;

    public Event(app.core.JobId id) {
        this.id = id;
    }
}
