// Stands for WorkManager's ExecutionListener.
package app.jobs;

public interface Listener {
    void onExecuted(app.core.JobId id, boolean needsReschedule);
}
