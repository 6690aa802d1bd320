package tasks;

/** Stands for kotlin.coroutines.Continuation: resumed with a value or a failure. */
public interface Step {
    void resume(Object result);
}
