package app.dispatch2;

import java.util.concurrent.Executor;

/** Stands for androidx.work's DirectExecutor: runs the task on the calling thread. */
public enum DefaultHandler implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
