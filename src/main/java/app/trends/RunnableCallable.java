/*
 * Adapts a Runnable to a Callable so it can be submitted where a result is expected; call runs it
 * and returns null.
 */
package app.trends;

import java.util.concurrent.Callable;

public final class RunnableCallable implements Callable {

    public final int kind;

    public final Runnable runnable;

    public RunnableCallable(Runnable runnable, int i6) {
        this.kind = i6;
        this.runnable = runnable;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int i6 = this.kind;
        Runnable runnable = this.runnable;
        switch (i6) {
            case 0:
                runnable.run();
                return null;
            default:
                runnable.run();
                return null;
        }
    }
}
