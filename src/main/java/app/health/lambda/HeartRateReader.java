/*
 * Reads heart rate records from Health Connect as a coroutine body, from one day before the given
 * last-sync time up to now, and returns them as a list. invokeSuspend first checks the read
 * permission. It then pages through read requests built by RepositoryHolder until no next page
 * token remains, counts samples, and logs each record's sample span in start-time order, warning
 * on gaps. A missing permission or any exception ends in an empty list rather than a thrown error,
 * so every path returns a list.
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

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Arity-2 suspend lambda: the receiver argument given to invoke is ignored, and the two fields are
 * the only captured state carried into each new instance made by create.
 */
public final class HeartRateReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context appContext;
    /**
     * Epoch milliseconds of the previous sync; the read window starts 86,400 s before it.
     */
    public final long lastSyncTime;

    public HeartRateReader(Context context, long syncTime, Continuation continuation) {
        // The 2 is the lambda's arity, matching Function2.
        super(2, continuation);
        this.appContext = context;
        this.lastSyncTime = syncTime;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies the captured context and sync time into a new instance bound to the given
        // continuation, so each invocation runs with its own state.
        return new HeartRateReader(this.appContext, this.lastSyncTime, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs the new instance at once; the first argument only reaches create, which does not
        // use it.
        return ((HeartRateReader) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // One shared empty result serves the permission, security and error paths.
        EmptyList emptyList = EmptyList.INSTANCE;
        try {
            HealthConnectManager client = RepositoryHolder.client(this.appContext);
            Set set = HealthSharingHelper.grantedPermissions(this.appContext);
            // Without heart rate read permission, no request is made at all.
            if (!set.contains("android.permission.health.READ_HEART_RATE")) {
                AppLogger.debug("HealthConnectHelper", "No heart rate permission, skipping read");
                return emptyList;
            }
            Instant now = Instant.now();
            // For example, a lastSyncTime of 1,000,000,000 ms gives a start of 913,600,000 ms
            // (1,000,000,000 − 86,400,000).
            Instant lastSync = Instant.ofEpochMilli(this.lastSyncTime);
            // Reads one day further back than the last sync as overlap.
            Instant start = lastSync.minusSeconds(86400L);
            AppLogger.debug("HealthConnectHelper", String.format("Since sync: start=%d (with overlap=%d), end=%d, overlap=%d",
                    lastSync.toEpochMilli(), start.toEpochMilli(), now.toEpochMilli(), 86400L));
            ArrayList records = new ArrayList();
            String pageToken = null;
            int page = 0;
            // Each pass reads one page and passes the previous page's token back, so pages follow
            // in order; the loop ends when nextPageToken yields null. The page counter only feeds
            // the log lines.
            do {
                page++;
                Class recordType = HeartRateRecord.class;
                // If the last sync lies at least one day after now, start is not before now and
                // this throws on the first page; the generic catch below turns that into an empty
                // list.
                if (!start.isBefore(now)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                ReadRecordsResponse response = RepositoryHolder.read(client, RepositoryHolder.request(recordType, start, now, pageToken));
                int size = response.getRecords().size();
                pageToken = RepositoryHolder.nextPageToken(response);
                AppLogger.debug("HealthConnectHelper", "Page " + page + ": received " + size + " records, hasNextPage=" + (pageToken != null));
                records.addAll(response.getRecords());
            } while (pageToken != null);
            int sampleCount = 0;
            // Total samples across all records, used only for the summary log.
            for (Object record : records) {
                sampleCount += ((HeartRateRecord) record).getSamples().size();
            }
            AppLogger.info("HealthConnectHelper", "✅ Successfully read " + records.size() + " heart rate records across " + page + " pages with " + sampleCount + " samples");
            if (!records.isEmpty()) {
                // Sorted copy by record start time; records keeps the read order and is the list
                // that gets returned.
                List sorted = CollectionsKt.sortedWith(records, java.util.Comparator.comparing(HeartRateRecord::getStartTime));
                AppLogger.debug("HealthConnectHelper", "--- Heart Rate Records Time Ranges ---");
                int index = 0;
                for (Object item : sorted) {
                    int number = index + 1;
                    List samples = ((HeartRateRecord) item).getSamples();
                    HeartRateRecord.HeartRateSample first = (HeartRateRecord.HeartRateSample) CollectionsKt.firstOrNull(samples);
                    HeartRateRecord.HeartRateSample last = (HeartRateRecord.HeartRateSample) CollectionsKt.lastOrNull(samples);
                    if (first != null && last != null) {
                        Instant startTime = first.getTime();
                        Instant endTime = last.getTime();
                        AppLogger.debug("HealthConnectHelper", "  Record " + number + ": " + startTime + " to " + endTime + " (" + samples.size() + " samples)");
                        // The gap runs from the previous record's last sample to this record's
                        // first sample, for example 0 s to 720 s gives 720 > 600 and a warning
                        // between records 1 and 2. The previous record is taken by position, so if
                        // it has no samples no gap is checked.
                        if (index > 0) {
                            HeartRateRecord.HeartRateSample previousLast = (HeartRateRecord.HeartRateSample) CollectionsKt.lastOrNull(((HeartRateRecord) sorted.get(index - 1)).getSamples());
                            if (previousLast != null) {
                                long seconds = Duration.between(previousLast.getTime(), startTime).getSeconds();
                                // Gaps of more than ten minutes between consecutive records are reported.
                                if (seconds > 600L) {
                                    AppLogger.warn("HealthConnectHelper", "  \u26a0\ufe0f GAP detected: " + seconds + "s between record " + index + " and " + number);
                                }
                            }
                        }
                    }
                    // Advances the position for every record, including ones with no samples.
                    index = number;
                }
                // The overall start comes from the earliest-starting record's first sample and the
                // end from the latest-starting record's last sample; if either has no samples the
                // range line is skipped. The list is non-empty here, so first and last do not
                // throw.
                HeartRateRecord.HeartRateSample firstSample = (HeartRateRecord.HeartRateSample) CollectionsKt.firstOrNull(((HeartRateRecord) CollectionsKt.first(sorted)).getSamples());
                Instant overallStart = firstSample != null ? firstSample.getTime() : null;
                HeartRateRecord.HeartRateSample lastSample = (HeartRateRecord.HeartRateSample) CollectionsKt.lastOrNull(((HeartRateRecord) CollectionsKt.last(sorted)).getSamples());
                Instant overallEnd = lastSample != null ? lastSample.getTime() : null;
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
