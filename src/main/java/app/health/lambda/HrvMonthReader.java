/*
 * Reads heart rate variability (RMSSD) records from Health Connect as a coroutine body, over a
 * window ending now whose length depends on the granted permissions. With the history-read
 * permission the window reaches back 315,360,000 s (3,650 days); otherwise it reaches back
 * 2,592,000 s (30 days). Pages are followed until no next token remains, and the combined list is
 * returned. A missing HRV permission, a SecurityException or any other exception gives an empty
 * list.
 */
package app.health.lambda;


import app.health.HealthSharingHelper;
import android.content.Context;


import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;

import app.healthconnect.RepositoryHolder;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.log.AppLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Set;

/**
 * Arity-2 suspend lambda whose only captured state is the context; create copies it into each new
 * instance.
 */
public final class HrvMonthReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context appContext;

    public HrvMonthReader(Context context, Continuation continuation) {
        super(2, continuation);
        this.appContext = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new HrvMonthReader(this.appContext, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh instance for the given continuation and runs it immediately with Unit as
        // the resume value.
        return ((HrvMonthReader) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        EmptyList emptyList = EmptyList.INSTANCE;
        try {
            HealthConnectManager client = RepositoryHolder.client(this.appContext);
            Object granted = HealthSharingHelper.grantedPermissions(this.appContext);
            Set set = (Set) granted;
            if (!set.contains("android.permission.health.READ_HEART_RATE_VARIABILITY")) {
                AppLogger.debug("HealthConnectHelper", "No HRV permission, skipping read");
                return emptyList;
            }
            // The history permission only widens the window; the HRV permission checked above is
            // still required.
            boolean contains = set.contains("android.permission.health.READ_HEALTH_DATA_HISTORY");
            Instant now = Instant.now();
            Instant minusSeconds = contains ? now.minusSeconds(315360000L) : now.minusSeconds(2592000L);
            if (!minusSeconds.isAfter(now) && !minusSeconds.equals(now)) {
                ArrayList arrayList = new ArrayList();
                String pageToken = null;
                // Each page's token feeds the next request and a null token ends the loop; records
                // are appended in page order.
                do {
                    Class recordType = HeartRateVariabilityRmssdRecord.class;
                    if (!minusSeconds.isBefore(now)) {
                        throw new IllegalArgumentException("end time needs be after start time");
                    }
                    ReadRecordsResponse response = RepositoryHolder.read(client, RepositoryHolder.request(recordType, minusSeconds, now, pageToken));
                    arrayList.addAll(response.getRecords());
                    pageToken = RepositoryHolder.nextPageToken(response);
                } while (pageToken != null);
                return arrayList;
            }
            // This fallback reads the last 30 days with one request and no page token, so it
            // returns only that first page's records, as a new ArrayList.
            minusSeconds = now.minusSeconds(2592000L);
            Class fallbackType = HeartRateVariabilityRmssdRecord.class;
            if (!minusSeconds.isBefore(now)) {
                throw new IllegalArgumentException("end time needs be after start time");
            }
            return new ArrayList(RepositoryHolder.read(client, RepositoryHolder.request(fallbackType, minusSeconds, now, null)).getRecords());
        } catch (SecurityException e) {
            AppLogger.debug("HealthConnectHelper", "SecurityException reading HRV - permission likely missing");
        } catch (Exception e) {
            AppLogger.debug("HealthConnectHelper", "Error reading HRV: " + e.getMessage());
        }
        return emptyList;
    }
}
