package app.health.lambda;

import F1.B_2;

import android.content.Context;

import c0.P_2;
import c0.Q_2;

import healthconnect.HealthConnectClientProvider;

import app.log.AppLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads heart-rate records from one day before lastSyncTime up to now, following every page. It
 * returns an empty list when permission is missing or when any exception is thrown.
 */
public final class HeartRateReader extends o1.f implements u1.c_2 {
    public final Context appContext;
    public final long lastSyncTime;

    public HeartRateReader(Context context, long syncTime, m1.d_2 continuation) {
        super(2, continuation);
        this.appContext = context;
        this.lastSyncTime = syncTime;
    }

    @Override
    public final m1.d_2 i(Object obj, m1.d_2 continuation) {
        return new HeartRateReader(this.appContext, this.lastSyncTime, continuation);
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        return ((HeartRateReader) i(obj, (m1.d_2) obj2)).j(i1.l_2.a);
    }

    @Override
    public final Object j(Object obj) {
        // Every failure path returns this same empty list, so callers cannot tell a missing
        // permission, an error or an empty window apart.
        j1.t_2 emptyList = j1.t_2.c;
        try {
            B_2 client = HealthConnectClientProvider.getClient(this.appContext);
            Set set = (Set) M2.t_2.g(new HeartRatePermissionsLambda(client, null));
            if (!set.contains("android.permission.health.READ_HEART_RATE")) {
                AppLogger.debug("HealthConnectHelper", "No heart rate permission, skipping read");
                return emptyList;
            }
            Instant now = Instant.now();
            // lastSyncTime is epoch milliseconds. For example, 1,000,000,000 ms gives a start of
            // 913,600,000 ms, which is 86,400 s earlier.
            Instant lastSync = Instant.ofEpochMilli(this.lastSyncTime);
            // Reads one day further back than the last sync as overlap.
            Instant start = lastSync.minusSeconds(86400L);
            AppLogger.debug("HealthConnectHelper", String.format("Since sync: start=%d (with overlap=%d), end=%d, overlap=%d",
                    lastSync.toEpochMilli(), start.toEpochMilli(), now.toEpochMilli(), 86400L));
            ArrayList records = new ArrayList();
            String pageToken = null;
            int page = 0;
            // The first request is sent with a null token, and the loop ends when a response
            // carries no next token. page counts requests for the summary log only.
            do {
                page++;
                B1.c_2 recordType = v1.p_2.a.b(Q_2.class);
                // This throws only when lastSyncTime is at least one day after now. The catch
                // below turns that into an empty result.
                if (!start.isBefore(now)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                f0.a_2 response = (f0.a_2) M2.t_2.g(new HeartRatePageLambda(client, new e0.a_2(recordType, new g0.a_2(start, now), pageToken), null));
                int size = response.a.size();
                pageToken = response.b;
                AppLogger.debug("HealthConnectHelper", "Page " + page + ": received " + size + " records, hasNextPage=" + (pageToken != null));
                records.addAll(response.a);
            } while (pageToken != null);
            int sampleCount = 0;
            for (Object record : records) {
                sampleCount += ((Q_2) record).e.size();
            }
            AppLogger.info("HealthConnectHelper", "✅ Successfully read " + records.size() + " heart rate records across " + page + " pages with " + sampleCount + " samples");
            if (!records.isEmpty()) {
                // The sorted copy is used only for logging, and the returned list keeps the order
                // in which pages arrived.
                List sorted = j1.l_2.y0(records, new E1.f(5));
                AppLogger.debug("HealthConnectHelper", "--- Heart Rate Records Time Ranges ---");
                int index = 0;
                for (Object item : sorted) {
                    int number = index + 1;
                    List samples = ((Q_2) item).e;
                    P_2 first = (P_2) j1.l_2.i0(samples);
                    P_2 last = (P_2) j1.l_2.p0(samples);
                    // A record with no samples is left out of the range log, but index still
                    // advances so numbering follows its sorted position.
                    if (first != null && last != null) {
                        Instant startTime = first.a;
                        Instant endTime = last.a;
                        AppLogger.debug("HealthConnectHelper", "  Record " + number + ": " + startTime + " to " + endTime + " (" + samples.size() + " samples)");
                        if (index > 0) {
                            // The gap is measured from the previous record's last sample. For
                            // example, 10:00:00 to 10:11:00 is 660 s, which is warned. If the
                            // previous record has no samples, nothing is checked.
                            P_2 previousLast = (P_2) j1.l_2.p0(((Q_2) sorted.get(index - 1)).e);
                            if (previousLast != null) {
                                long seconds = Duration.between(previousLast.a, startTime).getSeconds();
                                // Gaps of more than ten minutes between consecutive records are reported.
                                if (seconds > 600L) {
                                    AppLogger.warn("HealthConnectHelper", "  \u26a0\ufe0f GAP detected: " + seconds + "s between record " + index + " and " + number);
                                }
                            }
                        }
                    }
                    index = number;
                }
                P_2 firstSample = (P_2) j1.l_2.i0(((Q_2) j1.l_2.g0(sorted)).e);
                Instant overallStart = firstSample != null ? firstSample.a : null;
                P_2 lastSample = (P_2) j1.l_2.p0(((Q_2) j1.l_2.o0(sorted)).e);
                Instant overallEnd = lastSample != null ? lastSample.a : null;
                // The overall range is logged only when both end samples exist.
                if (overallStart != null && overallEnd != null) {
                    AppLogger.debug("HealthConnectHelper", "Overall range: " + overallStart + " to " + overallEnd);
                }
                AppLogger.debug("HealthConnectHelper", "--------------------------------------");
            }
            return records;
        } catch (SecurityException e) {
            AppLogger.debug("HealthConnectHelper", "SecurityException reading heart rate - permission likely missing");
            return emptyList;
        } catch (Exception e) {
            AppLogger.debug("HealthConnectHelper", "Error reading heart rate: " + e.getMessage());
            return emptyList;
        }
    }
}
