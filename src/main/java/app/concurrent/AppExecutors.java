package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The app's shared executors. Database work goes through one thread so that writes never
 * overlap; network calls and other background work get pools of their own. Callers name the
 * same executors in several ways, so each is reachable under each of those names.
 */
public final class AppExecutors {
    private static AppExecutors instance;

    public final ExecutorService diskIO;
    public final ExecutorService diskIo;
    public final ExecutorService io;
    public final ExecutorService ioExecutor;
    public final ExecutorService background;
    public final ExecutorService backgroundExecutor;
    public final ExecutorService executor;
    public final ExecutorService workExecutor;
    public final ExecutorService network;
    public final ExecutorService networkIo;
    public final ExecutorService secondaryExecutor;
    public final ExecutorService singleExecutor;
    public final Executor mainThread;

    private AppExecutors() {
        diskIO = Executors.newSingleThreadExecutor(named("disk-io"));
        diskIo = io = ioExecutor = diskIO;
        background = Executors.newFixedThreadPool(4, named("background"));
        backgroundExecutor = executor = workExecutor = background;
        network = Executors.newCachedThreadPool(named("network"));
        networkIo = secondaryExecutor = network;
        singleExecutor = Executors.newSingleThreadExecutor(named("single"));
        Handler main = new Handler(Looper.getMainLooper());
        mainThread = main::post;
    }

    private static java.util.concurrent.ThreadFactory named(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public static AppExecutors get() {
        return getInstance();
    }

    public static AppExecutors instance() {
        return getInstance();
    }

    /**
     * Runs the task on the background pool and waits up to timeoutMs for its result. On timeout
     * the task is cancelled (interrupting it when interrupt is true) and a TimeoutException is
     * thrown; the task's own exception is rethrown as it came.
     */
    public Object submitAndWait(Callable<?> task, long timeoutMs, boolean interrupt) throws Exception {
        Future<?> future = background.submit(task);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(interrupt);
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    /** As submitAndWait, for callers from Kotlin code that declare no checked exceptions: the failure is rethrown as it is. */
    public Object runWithTimeout(Callable<?> task, long timeoutMs, boolean interrupt) {
        try {
            return submitAndWait(task, timeoutMs, interrupt);
        } catch (Exception e) {
            return AppExecutors.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Exception> Object rethrow(Exception e) throws T {
        throw (T) e;
    }

    public Object callWithTimeout(Callable<?> task, long timeoutMs, boolean interrupt) throws Exception {
        return submitAndWait(task, timeoutMs, interrupt);
    }

    public Object submitWithTimeout(Callable<?> task, long timeoutMs, boolean interrupt) throws Exception {
        return submitAndWait(task, timeoutMs, interrupt);
    }
}
