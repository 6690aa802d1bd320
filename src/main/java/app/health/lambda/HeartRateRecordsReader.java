/*
 * Coroutine body that reads HeartRateRecord entries from Health Connect over a look-back window
 * chosen from the days argument and the granted permissions. invoke makes a fresh copy through
 * create and runs invokeSuspend, which makes its calls in sequence without suspending. It follows
 * next-page tokens until none remain and accumulates every page. A missing permission and any
 * exception both produce an empty list, so a failed read cannot be told apart from one that found
 * nothing.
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

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class HeartRateRecordsReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context $context;
    /**
     * Look-back in days: 0 means 3650 days with history permission and 30 days without it. A
     * positive value is used as it stands, and a negative value falls back to 30 days.
     */
    public final int $days;

    public HeartRateRecordsReader(Context context0, int days, Continuation completion) {
        super(2, completion);
        this.$context = context0;
        this.$days = days;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((HeartRateRecordsReader) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new HeartRateRecordsReader(this.$context, this.$days, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        EmptyList emptyRecords = EmptyList.INSTANCE;
        try {
            HealthConnectManager healthConnectClient = RepositoryHolder.client(this.$context);
            Set grantedPermissions = HealthSharingHelper.grantedPermissions(this.$context);
            // Without heart-rate read permission, no request is made at all.
            if (!grantedPermissions.contains("android.permission.health.READ_HEART_RATE")) {
                AppLogger.debug("HealthConnectHelper", "No heart rate permission, skipping read");
                return emptyRecords;
            }

            boolean hasBackgroundRead = grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY");
            Instant endTime = Instant.now();
            int days = this.$days;
            Instant startTime;
            // History permission widens the window only when days is 0; with days 7 the window is
            // 7 days whether or not it is granted.
            if (hasBackgroundRead && days == 0) {
                // 3650 days back
                startTime = endTime.minusSeconds(315360000L);
            } else if (days > 0) {
                // days * 1440 is computed in int before widening to long. So 7 gives 10080 minutes
                // and then 604800 seconds, but 1491309 * 1440 wraps to a negative number and moves
                // the start past the end.
                startTime = endTime.minusSeconds(days * 1440 * 60L);
            } else {
                // 30 days back
                startTime = endTime.minusSeconds(2592000L);
            }

            // A start at or after the end can only come from such a wrapped product. In that case
            // a single unpaged read of the last 24 hours replaces the requested window.
            if (startTime.isAfter(endTime) || startTime.equals(endTime)) {
                // Single unpaged read of the last 24 hours
                Instant fallbackStart = endTime.minusSeconds(86400L);
                Class recordType = HeartRateRecord.class;
                if (!fallbackStart.isBefore(endTime)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                android.health.connect.ReadRecordsRequestUsingFilters request = RepositoryHolder.request(recordType, fallbackStart, endTime, null);
                return new ArrayList(RepositoryHolder.read(healthConnectClient, request).getRecords());
            }

            List records = new ArrayList();
            String pageToken = null;
            int pageNumber = 0;

            // Each pass requests one page with the token from the previous response, starting with
            // null. The loop has no page limit and ends only when nextPageToken returns null or an
            // exception reaches the catch blocks.
            while (true) {
                pageNumber++;
                Class recordType = HeartRateRecord.class;
                if (!startTime.isBefore(endTime)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                android.health.connect.ReadRecordsRequestUsingFilters request = RepositoryHolder.request(recordType, startTime, endTime, pageToken);
                ReadRecordsResponse pageResponse = RepositoryHolder.read(healthConnectClient, request);
                int pageSize = pageResponse.getRecords().size();
                pageToken = RepositoryHolder.nextPageToken(pageResponse);
                boolean hasNextPage = pageToken != null;

                AppLogger.debug(
                    "HealthConnectHelper",
                    "Page " + pageNumber + ": received " + pageSize + " records, hasNextPage=" + hasNextPage
                );
                // Records are appended in page order, which is also the order of the returned
                // list.
                records.addAll(pageResponse.getRecords());

                if (pageToken == null) {
                    Iterator iterator = records.iterator();
                    int totalSamples = 0;
                    while (iterator.hasNext()) {
                        totalSamples += ((HeartRateRecord) iterator.next()).getSamples().size();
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
                        // The sorted copy is used only to log the first sample of the
                        // earliest-starting record and the last sample of the latest-starting one.
                        // The method returns the unsorted records.
                        List sortedRecords = CollectionsKt.sortedWith(records, java.util.Comparator.comparing(HeartRateRecord::getStartTime));
                        HeartRateRecord.HeartRateSample firstSample = (HeartRateRecord.HeartRateSample) CollectionsKt.firstOrNull(((HeartRateRecord) CollectionsKt.first(sortedRecords)).getSamples());
                        Instant firstSampleTime;
                        if (firstSample != null) {
                            firstSampleTime = firstSample.getTime();
                        } else {
                            firstSampleTime = null;
                        }

                        Instant lastSampleTime = null;
                        HeartRateRecord.HeartRateSample lastSample = (HeartRateRecord.HeartRateSample) CollectionsKt.lastOrNull(((HeartRateRecord) CollectionsKt.last(sortedRecords)).getSamples());
                        if (lastSample != null) {
                            lastSampleTime = lastSample.getTime();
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
