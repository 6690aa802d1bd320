// Stands for WorkManager's WorkGenerationalId: a work spec id and its generation.
package app.core;

public final class JobId {
    public final String workSpecId;
    public final int generation;

    public JobId(String workSpecId, int generation) {
        this.workSpecId = workSpecId;
        this.generation = generation;
    }
}
