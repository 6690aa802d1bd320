/*
 * Coroutine body that returns the set of Health Connect permissions reported by
 * HealthSharingHelper. invoke makes a fresh copy through create and runs invokeSuspend, which
 * calls its helpers in sequence without suspending.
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

import android.content.Context;

import java.util.Set;

public final class PermissionsCheckSuspend extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context $context;

    public PermissionsCheckSuspend(Context context0, Continuation completion) {
        super(2, completion);
        this.$context = context0;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PermissionsCheckSuspend) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PermissionsCheckSuspend(this.$context, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // The client is obtained first, so a failure to get it also ends in the empty set.
            HealthConnectManager healthConnectClient = RepositoryHolder.client(this.$context);
            return HealthSharingHelper.grantedPermissions(this.$context);
        } catch (Exception e) {
            AppLogger.error("HealthConnectHelper", "Error checking permissions", e);
            return EmptySet.INSTANCE;
        }
    }
}
