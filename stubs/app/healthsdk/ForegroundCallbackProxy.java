package app.healthsdk;

import android.os.IBinder;

/** Stands for the Health Connect SDK's IGetIsInForegroundCallback binder proxy. */
public final class ForegroundCallbackProxy {
    public IBinder remote;
}
