package listeners;

/** Stands for a Kotlin-coroutines/Guava future listener receiving a result value. */
public interface ResultListener {
    void onResult(Object value);
}
