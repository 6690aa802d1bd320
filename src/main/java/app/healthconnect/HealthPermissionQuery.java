package app.healthconnect;

import android.content.Context;

import app.health.HealthSharingHelper;
import app.log.AppLogger;

import java.util.Set;

import kb.t_2;
import kb.w_2;

/**
 * Reads the granted Health Connect permissions (kind 0) or the resulting
 * {@link HealthPermissionState} (other kinds).
 */
public final  class HealthPermissionQuery extends k8.g_2 implements r8.c_2 {
    public final Context context;

    /**
     * 0 returns the granted permission set, any other value the HealthPermissionState.
     */
    public final int caseIndex;
    public HealthPermissionQuery(Context context, i8.d completion, int kind) {
        super(2, completion);caseIndex=kind;
        this.context = context;
    }



    @Override
    public final Object n(Object result) {
        switch(caseIndex) {
            case 0:
                rc.b_2.N(result);
                Set set;
                try {
                    u4.i client = d1.a_2.a(this.context);
                    set =  (Set) w_2.p(new ChartFragment(client, null, 0));
                } catch (Exception e) {
                    AppLogger.error("HealthConnectHelper", "Error checking permissions", e);
                    // The failure is logged and replaced by f8.x_2.a, so the caller never sees the
                    // exception.
                    set = f8.x_2.a;
                }
                return set;

            default:
                rc.b_2.N(result);
                Context appContext = this.context;
                HealthPermissionState state;
                // Availability is checked before any client is created.
                if (!HealthSharingHelper.isHealthConnectAvailable(appContext)) {
                    state = HealthPermissionState.NOT_AVAILABLE;
                } else {
                    try { u4.i client =
                            d1.a_2.a(appContext);
                        Set grantedPermissions = (Set) w_2.p(new ChartFragment(client, null, 2));
                        // History access without heart rate permission still yields NOT_GRANTED.
                        boolean hasRequiredPermissions = grantedPermissions.contains("android.permission.health.READ_HEART_RATE");
                        boolean hasHistoryPermission = grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY");
                        state= !hasRequiredPermissions ?
                                HealthPermissionState.NOT_GRANTED
                                : hasHistoryPermission ? HealthPermissionState.FULLY_GRANTED :
                                HealthPermissionState.PARTIALLY_GRANTED;

                    } catch (Exception e) {
                        // Any failure while reading permissions maps to NOT_GRANTED without
                        // logging.
                        state = HealthPermissionState.NOT_GRANTED;
                    }
                }
                return state;
        }
    }

    @Override
    public final i8.d l(i8.d completion, Object value) {
        switch(caseIndex) {
            case 0:
                // Keeps the kind: 0 stays 0, any other becomes 1, which n treats the same.
                return new HealthPermissionQuery(this.context, completion,0);
            default:
                return new HealthPermissionQuery(this.context, completion,1);
        }

    }

    @Override
    public final Object k(Object scope, Object completion) {
        switch(caseIndex) {
            case 0:
                t_2 coroutineScope = (t_2) scope;
                i8.d continuation = (i8.d) completion;
                // Each call builds a fresh instance and runs n directly.
                return ((HealthPermissionQuery) l(continuation, coroutineScope)).n(e8.n_2.a);
            default:
                coroutineScope = (t_2) scope;
                continuation = (i8.d) completion;
                return ((HealthPermissionQuery) l(continuation, coroutineScope)).n(e8.n_2.a);

        }
    }

}
