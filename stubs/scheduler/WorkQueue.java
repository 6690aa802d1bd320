package scheduler;

/** Stands for OkHttp's TaskQueue (its label only). */
public class WorkQueue {
    public final String label;

    public WorkQueue(String label) {
        this.label = label;
    }
}
