package frames;

/** Stands for Media3's VideoFrameProcessingTaskExecutor.Task. */
public interface TaskRunnable {
    void run() throws Exception;
}
