package app.util;

import android.os.Handler;

/** Stands for Media3's SystemHandlerWrapper around an android.os.Handler. */
public final class HandlerWrapper {
    public Handler looperHandler;

    public static PooledMessage obtainPooled() {
        return new PooledMessage();
    }
}
