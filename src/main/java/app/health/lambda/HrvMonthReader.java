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
 * Reads all HRV records up to now. How far back it reads depends on whether the history-read
 * permission is granted.
 */
public final class HrvMonthReader extends o1.f implements u1.c_2 {
    public final Context appContext;

    public HrvMonthReader(Context context, m1.d_2 continuation) {
        super(2, continuation);
        this.appContext = context;
    }

    @Override
    public final m1.d_2 i(Object obj, m1.d_2 continuation) {
        return new HrvMonthReader(this.appContext, continuation);
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        return ((HrvMonthReader) i(obj, (m1.d_2) obj2)).j(i1.l_2.a);
    }

    @Override
    public final Object j(Object obj) {
        // Missing permission and any exception both give this empty list.
        j1.t_2 emptyList = j1.t_2.c;
        try {
            B_2 client = HealthConnectClientProvider.getClient(this.appContext);
            Object granted = M2.t_2.g(new ResumeLambda(client, null));
            Set set = (Set) granted;
            if (!set.contains("android.permission.health.READ_HEART_RATE_VARIABILITY")) {
                AppLogger.debug("HealthConnectHelper", "No HRV permission, skipping read");
                return emptyList;
            }
            // The history permission only widens the read window and is never required.
            boolean contains = set.contains("android.permission.health.READ_HEALTH_DATA_HISTORY");
            Instant now = Instant.now();
            // With history access the window is 315,360,000 s (3,650 days); without it, 2,592,000
            // s (30 days).
            Instant minusSeconds = contains ? now.minusSeconds(315360000L) : now.minusSeconds(2592000L);
            if (!minusSeconds.isAfter(now) && !minusSeconds.equals(now)) {
                ArrayList arrayList = new ArrayList();
                String pageToken = null;
                // Pages are requested with the token from the previous response until none is
                // returned, and every page is appended to one list.
                do {
                    B1.c_2 recordType = v1.p_2.a.b(S_2.class);
                    if (!minusSeconds.isBefore(now)) {
                        throw new IllegalArgumentException("end time needs be after start time");
                    }
                    f0.a_2 response = (f0.a_2) M2.t_2.g(new CancelLambda(client, new e0.a_2(recordType, new g0.a_2(minusSeconds, now), pageToken), null));
                    arrayList.addAll(response.a);
                    pageToken = response.b;
                } while (pageToken != null);
                return arrayList;
            }
            minusSeconds = now.minusSeconds(2592000L);
            B1.c_2 fallbackType = v1.p_2.a.b(S_2.class);
            if (!minusSeconds.isBefore(now)) {
                throw new IllegalArgumentException("end time needs be after start time");
            }
            return ((f0.a_2) M2.t_2.g(new PauseLambda(client, new e0.a_2(fallbackType, new g0.a_2(minusSeconds, now), null), null))).a;
        } catch (SecurityException e) {
            AppLogger.debug("HealthConnectHelper", "SecurityException reading HRV - permission likely missing");
        } catch (Exception e) {
            AppLogger.debug("HealthConnectHelper", "Error reading HRV: " + e.getMessage());
        }
        return emptyList;
    }
}
