package executors;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Stands for WorkManager's SerialExecutor: runs queued commands one at a time on a backing executor. */
public final class SerialExecutor {
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public final Executor executor;
    public Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
