package kb;

import i8.ServiceLocator;

/** Stands for kotlinx.coroutines' CoroutineScope(context) and launch. Coroutines do not run here. */
public final class CoroutineLauncher {
    private CoroutineLauncher() {
    }

    public static Object scopeOf(ServiceLocator context) {
        throw new UnsupportedOperationException("Coroutines are not available");
    }

    public static Object launch$default(Object scope, Object context, Dispatcher start, Object block, int mask) {
        throw new UnsupportedOperationException("Coroutines are not available");
    }
}
