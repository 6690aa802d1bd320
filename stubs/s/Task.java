package s;

/** Stands for androidx.concurrent's CallbackToFutureAdapter.Resolver. */
public interface Task {
    Object execute(Environment environment);
}
