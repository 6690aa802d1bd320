package concurrent;

/** Stands for WorkManager's SerialExecutor: release() starts the next queued task. */
public interface ScopedLock {
    void release();
}
