package scheduler;

/** Stands for OkHttp's concurrent Task (name only). */
public class ScheduledTask {
    public final String name;

    public ScheduledTask(String name) {
        this.name = name;
    }
}
