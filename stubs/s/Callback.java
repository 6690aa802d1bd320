package s;

import java.util.concurrent.Executor;

/** Stands for the future a Completer resolves: cancellation listeners run on the executor. */
public final class Callback {
    public void register(Runnable listener, Executor executor) {
        throw new UnsupportedOperationException("Futures are not available");
    }
}
