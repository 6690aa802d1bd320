/*
 * Scans the last 24 hours of Health Connect heart rate records page by page without storing them.
 * After each non-empty page it publishes the running number of distinct devices to
 * progress.deviceCount and adds up that page's samples. When all pages are read, it logs the page
 * and sample totals. Errors inside the read, including a missing permission, are logged and
 * swallowed, and Unit is returned.
 */
package app.healthconnect;

import android.content.Context;

import app.health.HealthSharingHelper;
import app.log.AppLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.HeartRateRecord;

import app.support.FragmentHolder;

public final class HeartRateStreamer extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final FragmentHolder progress;

    public HeartRateStreamer(Context context, FragmentHolder progress, Continuation completion) {
        super(2, completion);
        this.context = context;
        this.progress = progress;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        FragmentHolder progressUi= this.progress;
        // Sits outside the try block, so a failed resumption still propagates; everything after it
        // is caught below.
        ResultKt.throwOnFailure(result);
        try {
            HealthConnectManager client = RepositoryHolder.client(this.context);

// Check if we have permission to read heart rate data
            Set grantedPermissions = HealthSharingHelper.grantedPermissions(this.context);
            // Without heart rate permission nothing is read and the device count is left
            // unchanged; the error is logged under the activity tag with a newly created
            // SecurityException.
            if (!grantedPermissions.contains("android.permission.health.READ_HEART_RATE")) {
                AppLogger.debug("HealthConnectHelper", "No heart rate permission, skipping read");
                AppLogger.error("HealthConnectActivity", "Error reading device count",
                        new SecurityException("Missing heart rate permission"));
                return unit;
            }

            // A missing history permission only produces a warning; reading still goes ahead.
            if (!grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY")) {
                AppLogger.warn("HealthConnectHelper", "History permission missing – only own data will be read.");
            }

// Read the last day of heart rate data from Health Connect

            Instant endTime = Instant.now();
            // 1440 minutes times 60 gives 86,400 seconds, so the window is the 24 hours before
            // now.
            Instant startTime = endTime.minusSeconds(1440L * 60L);

            // Counts every page read, including empty ones.
            int pageCount = 0;
            // Despite its name, this sums the samples inside the records, not the records
            // themselves.
            int totalRecords = 0;
            String pageToken = null;
            // Keys are gathered across all pages, so the published count covers distinct devices
            // over the whole window, not just the current page.
            Set allDeviceKeys = new HashSet();

            do {
                pageCount++;
                Class sampleClass = HeartRateRecord.class;
                // Guards the request against an empty or reversed window before each page is read.
                if (!startTime.isBefore(endTime)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                // A null pageToken requests the first page; later iterations pass the token from
                // the previous response.
                ReadRecordsRequestUsingFilters readRequest = RepositoryHolder.request(sampleClass, startTime, endTime, pageToken);

                ReadRecordsResponse pageResult = RepositoryHolder.read(client, readRequest);
                ArrayList records = new ArrayList(pageResult.getRecords());

                if (!records.isEmpty()) {
                    // Groups the page's records by device key; only the keys are used here.
                    Map deviceMap = HealthSharingHelper.indexByKey(records);
                    allDeviceKeys.addAll(deviceMap.keySet());
                    ((AtomicInteger) progressUi.deviceCount).set(allDeviceKeys.size());

                    Iterator iterator = records.iterator();
                    int pageSamples = 0;
                    while (iterator.hasNext()) {
                        // Each HeartRateRecord can carry many samples, so a page of 3 records with
                        // 60 samples each adds 180.
                        pageSamples += ((HeartRateRecord) iterator.next()).getSamples().size();
                    }
                    totalRecords += pageSamples;
                }

                // A null token in the response ends the loop after the last page.
                pageToken = RepositoryHolder.nextPageToken(pageResult);
            } while (pageToken != null);

            AppLogger.info("HealthConnectHelper", "Heart rate streaming complete: " + pageCount + " pages, " + totalRecords + " total samples");
        } catch (SecurityException e) {
            AppLogger.error("HealthConnectHelper", "SecurityException reading heart rate", e);
            AppLogger.error("HealthConnectActivity", "Error reading device count", e);
        } catch (Exception e) {
            AppLogger.debug("HealthConnectHelper", "Error reading heart rate: " + e.getMessage());
            AppLogger.error("HealthConnectActivity", "Error reading device count", e);
        }
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new HeartRateStreamer(this.context, this.progress,completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        HeartRateStreamer streamer = (HeartRateStreamer) create(coroutineScope, continuation);
        Unit unit = Unit.INSTANCE;
        // The result of invokeSuspend is ignored; unit is returned in every case.
        streamer.invokeSuspend(unit);
        return unit;
    }
}
