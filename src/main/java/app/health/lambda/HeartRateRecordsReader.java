package app.health.lambda;

import client.HealthConnectClientProvider;
import collections.CollectionUtil;
import collections.EmptyList;
import comparators.RecordComparator;
import continuation.Continuation;
import core.UnitValue;
import coroutines.BlockingRunner;
import functions.Function2;
import jvm.ResolverProvider;
import app.log.AppLogger;
import metrics.AcwrResult;
import records.HeartRateRecord;
import records.HeartRateSample;
import reflect.ClassReference;
import request.ReadRecordsRequest;
import util.pair.ListWithLabel;
import suspending.SuspendLambda;
import timerange.TimeRange;

import android.content.Context;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reads all heart rate records in a window ending now, following page tokens until the last page.
 */
public final class HeartRateRecordsReader extends SuspendLambda implements Function2 {
    public final Context $context;
    public final int $days;

    public HeartRateRecordsReader(Context context0, int days, Continuation completion) {
        super(2, completion);
        this.$context = context0;
        this.$days = days;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((HeartRateRecordsReader) create(scope, (Continuation) completion)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new HeartRateRecordsReader(this.$context, this.$days, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        EmptyList emptyRecords = EmptyList.INSTANCE;
        try {
            AcwrResult healthConnectClient = HealthConnectClientProvider.getOrCreate(this.$context);
            // Without READ_HEART_RATE no query is made and an empty list is returned.
            Set grantedPermissions = (Set) BlockingRunner.runBlocking(new DisconnectLambda(healthConnectClient, null));
            if (!grantedPermissions.contains("android.permission.health.READ_HEART_RATE")) {
                AppLogger.debug("HealthConnectHelper", "No heart rate permission, skipping read");
                return emptyRecords;
            }

            boolean hasBackgroundRead = grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY");
            Instant endTime = Instant.now();
            int days = this.$days;
            Instant startTime;
            // 315360000 s = 3650 × 86400 s, used only when days is 0 and history read is granted.
            if (hasBackgroundRead && days == 0) {
                // 3650 days back
                startTime = endTime.minusSeconds(315360000L);
            } else if (days > 0) {
                // days × 1440 is computed in int before widening, so days above 1491308 wraps. For
                // example, days = 7 gives 604800 s.
                startTime = endTime.minusSeconds(days * 1440 * 60L);
            } else {
                // 30 days back
                startTime = endTime.minusSeconds(2592000L);
            }

            // Reached only for an empty or reversed window, such as a wrapped negative product. It
            // then reads the last 24 hours once, without paging.
            if (startTime.isAfter(endTime) || startTime.equals(endTime)) {
                // Single unpaged read of the last 24 hours
                Instant fallbackStart = endTime.minusSeconds(86400L);
                ClassReference recordType = ResolverProvider.factory.classOf(HeartRateRecord.class);
                if (!fallbackStart.isBefore(endTime)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                ReadRecordsRequest request = new ReadRecordsRequest(recordType, new TimeRange(fallbackStart, endTime), null);
                return ((ListWithLabel) BlockingRunner.runBlocking(new UpdateLambda(healthConnectClient, request, null))).items;
            }

            List records = new ArrayList();
            // A null token requests the first page. The loop ends when a response carries no next
            // token.
            String pageToken = null;
            int pageNumber = 0;

            while (true) {
                pageNumber++;
                ClassReference recordType = ResolverProvider.factory.classOf(HeartRateRecord.class);
                // Always passes here, since a reversed or empty window already returned through
                // the fallback branch.
                if (!startTime.isBefore(endTime)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                ReadRecordsRequest request = new ReadRecordsRequest(recordType, new TimeRange(startTime, endTime), pageToken);
                ListWithLabel pageResponse = (ListWithLabel) BlockingRunner.runBlocking(new RefreshLambda(healthConnectClient, request, null));
                int pageSize = pageResponse.items.size();
                pageToken = pageResponse.label;
                boolean hasNextPage = pageToken != null;

                AppLogger.debug(
                    "HealthConnectHelper",
                    "Page " + pageNumber + ": received " + pageSize + " records, hasNextPage=" + hasNextPage
                );
                // Pages accumulate in memory. A failure on any later page discards all pages read
                // so far, because the catch returns an empty list.
                records.addAll(pageResponse.items);

                if (pageToken == null) {
                    Iterator iterator = records.iterator();
                    int totalSamples = 0;
                    while (iterator.hasNext()) {
                        totalSamples += ((HeartRateRecord) iterator.next()).samples.size();
                    }
                    AppLogger.info(
                        "HealthConnectHelper",
                        "\u2705 Successfully read "
                            + records.size()
                            + " heart rate records across "
                            + pageNumber
                            + " pages with "
                            + totalSamples
                            + " samples"
                    );
                    if (!records.isEmpty()) {
                        // The sorted copy only feeds the range log. The returned list keeps page
                        // order.
                        List sortedRecords = CollectionUtil.sortedWith(records, new RecordComparator(4));
                        // If the first or last record has no samples, firstOrNull or lastOrNull
                        // gives null and the range line is skipped.
                        HeartRateSample firstSample = (HeartRateSample) CollectionUtil.firstOrNull(((HeartRateRecord) CollectionUtil.first(sortedRecords)).samples);
                        Instant firstSampleTime;
                        if (firstSample != null) {
                            firstSampleTime = firstSample.time;
                        } else {
                            firstSampleTime = null;
                        }

                        Instant lastSampleTime = null;
                        HeartRateSample lastSample = (HeartRateSample) CollectionUtil.lastOrNull(((HeartRateRecord) CollectionUtil.last(sortedRecords)).samples);
                        if (lastSample != null) {
                            lastSampleTime = lastSample.time;
                        }

                        if (firstSampleTime != null && lastSampleTime != null) {
                            AppLogger.debug("HealthConnectHelper", "Overall range: " + firstSampleTime + " to " + lastSampleTime);
                        }
                    }

                    return records;
                }
            }
        } catch (SecurityException e) {
            AppLogger.debug("HealthConnectHelper", "SecurityException reading heart rate - permission likely missing");
            return emptyRecords;
        } catch (Exception e) {
            AppLogger.debug("HealthConnectHelper", "Error reading heart rate: " + e.getMessage());
            return emptyRecords;
        }
    }
}
