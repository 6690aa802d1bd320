package app.healthconnect;

import android.content.Context;

import app.health.HealthSharingHelper;
import app.log.AppLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kb.t_2;
import kb.w_2;

import l1.q0_2;

import ui.FragmentHolder;

/**
 * Reads the last day of heart rate data page by page, updates the device count and logs totals;
 * nothing is stored.
 */
public final class HeartRateStreamer extends k8.g_2 implements r8.c_2 {
    public final Context context;
    public final FragmentHolder progress;

    public HeartRateStreamer(Context context, FragmentHolder progress, i8.d completion) {
        super(2, completion);
        this.context = context;
        this.progress = progress;
    }

    @Override
    public final Object n(Object result) {
        e8.n_2 unit = e8.n_2.a;
        FragmentHolder progressUi= this.progress;
        rc.b_2.N(result);
        try {
            u4.i client = d1.a_2.a(this.context);

// Check if we have permission to read heart rate data
            Set grantedPermissions = (Set) w_2.p(new ChartFragment(client, null, 3));
            // Without heart rate permission it returns before any read, logging the missing
            // permission as an error.
            if (!grantedPermissions.contains("android.permission.health.READ_HEART_RATE")) {
                AppLogger.debug("HealthConnectHelper", "No heart rate permission, skipping read");
                AppLogger.error("HealthConnectActivity", "Error reading device count",
                        new SecurityException("Missing heart rate permission"));
                return unit;
            }

            // Missing history access only warns; the read goes ahead.
            if (!grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY")) {
                AppLogger.warn("HealthConnectHelper", "History permission missing – only own data will be read.");
            }

// Read the last day of heart rate data from Health Connect

            Instant endTime = Instant.now();
            // 1440 * 60 = 86,400 seconds, one day back from now.
            Instant startTime = endTime.minusSeconds(1440L * 60L);

            int pageCount = 0;
            int totalRecords = 0;
            String pageToken = null;

            do {
                // Empty pages count too.
                pageCount++;
                y8.c_2 sampleClass = s8.p_2.a.b(q0_2.class);
                // Cannot fail here, since startTime is always one day before endTime.
                if (!startTime.isBefore(endTime)) {
                    throw new IllegalArgumentException("end time needs be after start time");
                }
                p1.a_2 timeRange = new p1.a_2(startTime, endTime);
                n1.a_2 readRequest = new n1.a_2(sampleClass, timeRange, pageToken);

                o1.a_2 pageResult = (o1.a_2) w_2.p(new RepositoryHolder(client, readRequest, null, 2));
                ArrayList records = pageResult.a;

                if (!records.isEmpty()) {
                    Map deviceMap = HealthSharingHelper.indexByKey(records);
                    ((AtomicInteger) progressUi.deviceCount).set(deviceMap.size());

                    Iterator iterator = records.iterator();
                    int pageSamples = 0;
                    while (iterator.hasNext()) {
                        // Counts samples, not records, so totalRecords is a sample total.
                        pageSamples += ((q0_2) iterator.next()).e.size();
                    }
                    totalRecords += pageSamples;
                }

                pageToken = pageResult.b;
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
    public final i8.d l(i8.d completion, Object scope) {
        return new HeartRateStreamer(this.context, this.progress,completion);
    }

    @Override
    public final Object k(Object scope, Object completion) {
        t_2 coroutineScope = (t_2) scope;
        i8.d continuation = (i8.d) completion;
        HeartRateStreamer streamer = (HeartRateStreamer) l(continuation, coroutineScope);
        e8.n_2 unit = e8.n_2.a;
        // The result of n is ignored; unit is returned in every case.
        streamer.n(unit);
        return unit;
    }
}
