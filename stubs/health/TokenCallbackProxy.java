package health;

import android.os.IBinder;

/** Stands for the Health Connect IGetPermissionTokenCallback proxy; only its remote binder is used. */
public final class TokenCallbackProxy {
    public IBinder remote;
}
