package kb;

/** Stands for kotlinx.coroutines context keys. */
public final class Keys {
    /** The Job element of a coroutine context. */
    public static final Object HRV_SETTINGS = new Object();

    private Keys() {
    }
}
