/*
 * Coroutine body that answers one of two Health Connect permission questions, chosen by caseIndex:
 * kind 0 returns the set of granted permission strings, and any other kind returns a
 * HealthPermissionState. invoke builds a fresh copy through create and runs invokeSuspend at once
 * with Unit, so the answer is returned directly to the caller. Failures inside either check do not
 * reach the caller; they become an empty set or NOT_GRANTED.
 */
package app.healthconnect;

import android.content.Context;

import app.health.HealthSharingHelper;
import app.log.AppLogger;

import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Reads the granted Health Connect permissions (kind 0) or the resulting
 * {@link HealthPermissionState} (other kinds).
 */
public final  class HealthPermissionQuery extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    /**
     * 0 selects the permission-set query; every other value selects the state query.
     */
    public final int caseIndex;
    public HealthPermissionQuery(Context context, Continuation completion, int kind) {
        super(2, completion);caseIndex=kind;
        this.context = context;
    }



    @Override
    public final Object invokeSuspend(Object result) {
        switch(caseIndex) {
            case 0:
                // Rethrows only when the coroutine was resumed with a failure; with the Unit
                // passed by invoke it does nothing.
                ResultKt.throwOnFailure(result);
                Set set;
                try {
                    set = HealthSharingHelper.grantedPermissions(this.context);
                } catch (Exception e) {
                    AppLogger.error("HealthConnectHelper", "Error checking permissions", e);
                    // The failure is logged and replaced by an empty set, so the caller never sees the
                    // exception.
                    set = java.util.Collections.EMPTY_SET;
                }
                return set;

            default:
                ResultKt.throwOnFailure(result);
                Context appContext = this.context;
                HealthPermissionState state;
                // Availability is checked first, so NOT_AVAILABLE is returned even when the
                // permission lookup would succeed.
                if (!HealthSharingHelper.isHealthConnectAvailable(appContext)) {
                    state = HealthPermissionState.NOT_AVAILABLE;
                } else {
                    try {
                        Set grantedPermissions = HealthSharingHelper.grantedPermissions(appContext);
                        boolean hasRequiredPermissions = grantedPermissions.contains("android.permission.health.READ_HEART_RATE");
                        boolean hasHistoryPermission = grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY");
                        // The heart rate permission decides granted versus not, and the history
                        // permission then splits granted into full or partial. Example: only
                        // READ_HEART_RATE present gives PARTIALLY_GRANTED, while only the history
                        // permission gives NOT_GRANTED.
                        state= !hasRequiredPermissions ?
                                HealthPermissionState.NOT_GRANTED
                                : hasHistoryPermission ? HealthPermissionState.FULLY_GRANTED :
                                HealthPermissionState.PARTIALLY_GRANTED;

                    } catch (Exception e) {
                        // Unlike kind 0, this failure is not logged; it only reports NOT_GRANTED.
                        state = HealthPermissionState.NOT_GRANTED;
                    }
                }
                return state;
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch(caseIndex) {
            case 0:
                return new HealthPermissionQuery(this.context, completion,0);
            default:
                // Any non-zero kind is normalized to 1, which takes the same default branch in
                // every switch.
                return new HealthPermissionQuery(this.context, completion,1);
        }

    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        switch(caseIndex) {
            case 0:
                CoroutineScope coroutineScope = (CoroutineScope) scope;
                Continuation continuation = (Continuation) completion;
                return ((HealthPermissionQuery) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                coroutineScope = (CoroutineScope) scope;
                continuation = (Continuation) completion;
                return ((HealthPermissionQuery) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);

        }
    }

}
