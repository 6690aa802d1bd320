/*
 * Coroutine body that maps Health Connect availability and the granted permission set to a
 * HealthPermissionStatus. invoke makes a fresh copy through create and runs invokeSuspend, which
 * calls its helpers in sequence without suspending. Both permission-status methods of
 * HealthConnectDataSource start it and wait on its result.
 */
package app.health.lambda;

import app.health.HealthSharingHelper;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.HeartRateRecord;

import app.healthconnect.RepositoryHolder;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.log.AppLogger;
import app.math.HealthUtils;

import android.content.Context;

import java.util.Set;

public final class PermissionStatusSuspend extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context $context;

    public PermissionStatusSuspend(Context context0, Continuation completion) {
        super(2, completion);
        this.$context = context0;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PermissionStatusSuspend) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PermissionStatusSuspend(this.$context, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        HealthPermissionStatus notGranted = HealthPermissionStatus.NOT_GRANTED;
        Context context = this.$context;
        // The availability check sits outside the try, so an exception from it is not turned into
        // NOT_GRANTED and instead fails the coroutine's future.
        if (!HealthUtils.isHealthConnectAvailable(context)) {
            return HealthPermissionStatus.NOT_AVAILABLE;
        }
        try {
            HealthConnectManager healthConnectClient = RepositoryHolder.client(context);
            Set grantedPermissions = HealthSharingHelper.grantedPermissions(context);
            boolean hasHeartRate = grantedPermissions.contains("android.permission.health.READ_HEART_RATE");
            boolean hasBackgroundRead = grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY");
            // Heart-rate permission is checked first: without it the result is NOT_GRANTED even
            // when history permission is granted. With it, history permission gives FULLY_GRANTED
            // and its absence gives PARTIALLY_GRANTED.
            if (!hasHeartRate) {
                return notGranted;
            }
            if (hasBackgroundRead) {
                return HealthPermissionStatus.FULLY_GRANTED;
            }
            return HealthPermissionStatus.PARTIALLY_GRANTED;
        } catch (Exception e) {
            AppLogger.error("HealthConnectHelper", "Error getting permission status", e);
            return notGranted;
        }
    }
}
