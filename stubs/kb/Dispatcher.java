package kb;

/** Stands for kotlinx.coroutines CoroutineStart / dispatcher argument of launch. */
public interface Dispatcher {
}
