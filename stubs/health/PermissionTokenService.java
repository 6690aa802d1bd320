package health;

import android.content.Context;

/** Stands for the Health Connect client's HealthDataSdkService; only its context is read. */
public final class PermissionTokenService {
    public Context context;
}
