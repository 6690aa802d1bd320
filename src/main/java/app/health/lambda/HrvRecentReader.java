/*
 * Reads heart rate variability (RMSSD) records from Health Connect as a coroutine body, from one
 * day before the given last-sync time up to now. After the HRV permission check it pages through
 * read requests until no next page token remains, logs the count and returns the accumulated list.
 * A missing permission or any exception gives an empty list instead.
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

public final class HrvRecentReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context appContext;
    /**
     * Epoch milliseconds of the previous sync, used only to place the window start.
     */
    public final long lastSyncTime;

    public HrvRecentReader(Context context, long syncTime, Continuation continuation) {
        super(2, continuation);
        this.appContext = context;
        this.lastSyncTime = syncTime;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies context and sync time into a new instance tied to the given continuation, so each
        // run has its own captured state.
        return new HrvRecentReader(this.appContext, this.lastSyncTime, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument only reaches create and is not used.
        return ((HrvRecentReader) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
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
            Instant now = Instant.now();
            // The same 86,400 s overlap as the heart rate reader, so HRV from the day before the
            // last sync is read again; for example, lastSyncTime 500,000,000 ms gives a start of
            // 413,600,000 ms.
            Instant minusSeconds = Instant.ofEpochMilli(this.lastSyncTime).minusSeconds(86400L);
            ArrayList arrayList = new ArrayList();
            String pageToken = null;
            do {
                Class recordType = HeartRateVariabilityRmssdRecord.class;
                // A last-sync time at least one day after now makes this throw on the first page,
                // and the generic catch turns that into the empty list.
                if (!minusSeconds.isBefore(now)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                ReadRecordsResponse response = RepositoryHolder.read(client, RepositoryHolder.request(recordType, minusSeconds, now, pageToken));
                arrayList.addAll(response.getRecords());
                // A null token ends the loop; records from all pages are kept in page order.
                pageToken = RepositoryHolder.nextPageToken(response);
            } while (pageToken != null);
            AppLogger.info("HealthConnectHelper", "✅ Successfully read " + arrayList.size() + " HRV records");
            return arrayList;
        } catch (SecurityException e) {
            AppLogger.debug("HealthConnectHelper", "SecurityException reading HRV - permission likely missing");
        } catch (Exception e) {
            AppLogger.debug("HealthConnectHelper", "Error reading HRV: " + e.getMessage());
        }
        return emptyList;
    }
}
