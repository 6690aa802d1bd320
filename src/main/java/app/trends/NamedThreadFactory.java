package app.trends;

import java.util.concurrent.ThreadFactory;

/**
 * All threads of a kind share one name. Daemon live-tick threads do not keep the JVM running at
 * exit.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int i) {
        this.kind = i;
    }

    // Kind 0 names threads for trend jobs; any other kind makes daemon threads for the live tick.
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return new Thread(runnable, "trends-jobs");
            default:
                Thread thread = new Thread(runnable, "live-tick");
                thread.setDaemon(true);
                return thread;
        }
    }
}
