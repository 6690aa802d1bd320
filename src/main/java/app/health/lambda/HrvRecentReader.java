package app.health.lambda;

import F1.B_2;

import android.content.Context;

import c0.S_2;

import healthconnect.HealthConnectClientProvider;

import app.log.AppLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Set;

/**
 * Reads HRV records from one day before lastSyncTime up to now, merging all pages. It returns an
 * empty list on missing permission or error.
 */
public final class HrvRecentReader extends o1.f implements u1.c_2 {
    public final Context appContext;
    public final long lastSyncTime;

    public HrvRecentReader(Context context, long syncTime, m1.d_2 continuation) {
        super(2, continuation);
        this.appContext = context;
        this.lastSyncTime = syncTime;
    }

    @Override
    public final m1.d_2 i(Object obj, m1.d_2 continuation) {
        return new HrvRecentReader(this.appContext, this.lastSyncTime, continuation);
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        return ((HrvRecentReader) i(obj, (m1.d_2) obj2)).j(i1.l_2.a);
    }

    @Override
    public final Object j(Object obj) {
        // Missing permission and any exception both give this empty list.
        j1.t_2 emptyList = j1.t_2.c;
        try {
            B_2 client = HealthConnectClientProvider.getClient(this.appContext);
            Object granted = M2.t_2.g(new SaveLambda(client, null));
            Set set = (Set) granted;
            if (!set.contains("android.permission.health.READ_HEART_RATE_VARIABILITY")) {
                AppLogger.debug("HealthConnectHelper", "No HRV permission, skipping read");
                return emptyList;
            }
            Instant now = Instant.now();
            // lastSyncTime is epoch milliseconds, and the start is 86,400 s earlier as overlap.
            // For example, 1,000,000,000 ms gives 913,600,000 ms.
            Instant minusSeconds = Instant.ofEpochMilli(this.lastSyncTime).minusSeconds(86400L);
            ArrayList arrayList = new ArrayList();
            String pageToken = null;
            do {
                B1.c_2 recordType = v1.p_2.a.b(S_2.class);
                // This throws only if lastSyncTime is at least one day after now. The catch then
                // returns an empty list.
                if (!minusSeconds.isBefore(now)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                f0.a_2 response = (f0.a_2) M2.t_2.g(new LoadLambda(client, new e0.a_2(recordType, new g0.a_2(minusSeconds, now), pageToken), null));
                arrayList.addAll(response.a);
                pageToken = response.b;
            } while (pageToken != null);
            // The count covers all pages merged together.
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
