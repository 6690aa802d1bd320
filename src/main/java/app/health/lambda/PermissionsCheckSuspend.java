package app.health.lambda;

import client.HealthConnectClientProvider;
import collections.EmptySet;
import continuation.Continuation;
import core.UnitValue;
import coroutines.BlockingRunner;
import functions.Function2;
import app.log.AppLogger;
import metrics.AcwrResult;
import suspending.SuspendLambda;

import android.content.Context;

import java.util.Set;

/**
 * Coroutine body that returns the granted permission set from the given context's Health Connect
 * client.
 */
public final class PermissionsCheckSuspend extends SuspendLambda implements Function2 {
    public final Context $context;

    public PermissionsCheckSuspend(Context context0, Continuation completion) {
        super(2, completion);
        this.$context = context0;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each invocation builds a fresh instance through create, so state never carries over
        // between runs.
        return ((PermissionsCheckSuspend) create(scope, (Continuation) completion)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The value argument is ignored. Only the context is carried into the new instance.
        return new PermissionsCheckSuspend(this.$context, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            AcwrResult healthConnectClient = HealthConnectClientProvider.getOrCreate(this.$context);
            return (Set) BlockingRunner.runBlocking(new ObserveLambda(healthConnectClient, null));
        } catch (Exception e) {
            AppLogger.error("HealthConnectHelper", "Error checking permissions", e);
            return EmptySet.INSTANCE;
        }
    }
}
