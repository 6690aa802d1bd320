package s;

/** Stands for androidx.concurrent's CallbackToFutureAdapter.Completer. */
public final class Environment {
    public Callback callback;
}
