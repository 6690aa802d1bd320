package scheduler;

import java.util.logging.Logger;

/** Stands for OkHttp's TaskRunner: its companion and task logger. */
public final class WorkRunner {
    public static final Object COMPANION = new Object();
    public static final Logger LOGGER = Logger.getLogger(WorkRunner.class.getName());

    private WorkRunner() {
    }
}
