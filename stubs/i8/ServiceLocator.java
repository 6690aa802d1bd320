package i8;

/** Stands for a Kotlin CoroutineContext: elements looked up by key. */
public interface ServiceLocator {
    Object get(Object key);
}
