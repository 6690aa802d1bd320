package org.cydarel.paiesque.data.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.healthconnect.AppUtils;
import app.healthconnect.ImportMode;
import app.trends.CoordinatorState;
import app.trends.PaiesqueDbManager;
import app.trends.TrendsJobCoordinator;

import healthconnect.HealthConnectStandIn;

import org.cydarel.paiesque.HealthConnectActivityTest;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HcImportWorkerTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to build ranges and check slice bounds.
     */
    private static final long DAY = 86400000L;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void grantHeartRate() {
        // endStates depends on these grants arriving only after its first run, so no test grants
        // them earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.health.READ_HEART_RATE",
                "android.permission.health.READ_HEART_RATE_VARIABILITY", "android.permission.health.READ_HEALTH_DATA_HISTORY");
    }

    /**
     * Puts a service in front of the stand-in that notes each read's time range, or fails reads
     * with what failure holds then (the app keeps its first Health Connect manager, so one service serves a test).
     */
    private static List<long[]> wrapHealthConnect(AtomicReference<RuntimeException> failure) throws Exception {
        IHealthConnectService standIn = HealthConnectStandIn.install();
        List<long[]> reads = new ArrayList<>();
        IHealthConnectService wrapped = (IHealthConnectService) Proxy.newProxyInstance(IHealthConnectService.class.getClassLoader(),
                new Class<?>[] {IHealthConnectService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("readRecords")) {
                        if (failure.get() != null) {
                            // The failure is thrown before the range is noted, so a failing read
                            // leaves no entry in the list.
                            throw failure.get();
                        }
                        // Each ReadRecordsRequestParcel argument adds a two-element array of start
                        // and end time, in call order.
                        for (Object arg : args) {
                            if (arg instanceof ReadRecordsRequestParcel) {
                                reads.add(new long[] {((ReadRecordsRequestParcel) arg).getStartTime(), ((ReadRecordsRequestParcel) arg).getEndTime()});
                            }
                        }
                    }
                    try {
                        return method.invoke(standIn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, wrapped);
        // The list fills as the worker reads, so callers inspect it after runWorker returns.
        return reads;
    }

    private static ListenableWorker.Result runWorker() {
        // The worker is built outside WorkManager and doWork is called directly, so it runs on the
        // test thread and its Result is returned as is.
        HcImportWorker worker = TestWorkerBuilder.from(app(), HcImportWorker.class, Executors.newSingleThreadExecutor()).build();
        return worker.doWork();
    }

    private static WorkInfo.State workState() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("hc_import").get();
            // The last entry for the unique name "hc_import" is treated as the current run. The
            // result is null when nothing has been queued under that name.
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
        } catch (Exception e) {
            // Any failure of the blocking get fails the calling test.
            throw new AssertionError(e);
        }
    }

    /** A queued full import runs as unique work through WorkManager and imports every sample. */
    @Test
    public void importsQueuedRangeAsWork() throws Exception {
        Waits.appStarted();
        // PRESERVE_EXECUTORS keeps real executors, so the queued work runs asynchronously and the
        // test polls its state instead of driving it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // Three samples from one source, all of which should land in the table after import.
        HealthConnectActivityTest.healthConnectWith(new String[] {"Acme", "Acme", "Acme"}, new int[] {1, 40, 90});
        grantHeartRate();
        long now = System.currentTimeMillis();
        // The 120-day range ends now and is what the worker consumes.
        AppUtils.enqueueRange(app(), ImportMode.FULL, now - 120 * DAY, now);

        PaiesqueDbManager db = (PaiesqueDbManager) ((PaiesqueApplication) app()).dataManager.dbManager;
        // Counting first makes the assertion relative to rows the app already holds.
        long before = DatabaseUtils.queryNumEntries(db.getDatabase(), "heart_rate_samples");
        HcImportWorker.enqueue(app());

        Waits.until(() -> workState() == WorkInfo.State.SUCCEEDED);
        assertEquals(before + 3, DatabaseUtils.queryNumEntries(db.getDatabase(), "heart_rate_samples"));
        // A successful run consumes the queued range, so peeking finds none.
        assertNull(AppUtils.peekImportRange(app()));
        assertEquals(CoordinatorState.IDLE, TrendsJobCoordinator.getInstance(app()).phase);
    }

    /** Slices run newest first, reach 30 days back and read one day of overlap with the slice after them. */
    @Test
    public void readsThirtyDaySlicesNewestFirst() throws Exception {
        Waits.appStarted();
        // The reference stays null, so no read fails here.
        List<long[]> reads = wrapHealthConnect(new AtomicReference<>());
        grantHeartRate();
        long now = System.currentTimeMillis();
        AppUtils.enqueueRange(app(), ImportMode.FULL, now - 70 * DAY, now);

        assertEquals(ListenableWorker.Result.success(), runWorker());

        // Consecutive reads with an identical range collapse into one slice, so repeated reads of
        // one slice count once.
        List<long[]> slices = new ArrayList<>();
        for (long[] read : reads) {
            if (slices.isEmpty() || slices.get(slices.size() - 1)[0] != read[0] || slices.get(slices.size() - 1)[1] != read[1]) {
                slices.add(read);
            }
        }
        // Trace for a 70-day range: the first slice is [now−31d, now] (30 days plus one day of
        // overlap), the second is [now−61d, now−30d], and the third ends at now−60d and starts at
        // now−71d. The slices therefore reach one day past the requested range.
        assertEquals(3, slices.size());
        assertEquals(31 * DAY, slices.get(0)[1] - slices.get(0)[0]);
        assertEquals(slices.get(0)[0] + DAY, slices.get(1)[1]);
        assertEquals(slices.get(1)[0] + DAY, slices.get(2)[1]);
        // The one-second tolerance absorbs the gap between this test's now and the clock the
        // worker reads.
        assertEquals(now - 71 * DAY, slices.get(2)[0], 1000);
    }

    /** No access ends in ERROR, a refused read while access is granted pauses, any other failure retries. */
    @Test
    public void endStates() throws Exception {
        Waits.appStarted();
        TrendsJobCoordinator coordinator = TrendsJobCoordinator.getInstance(app());
        long now = System.currentTimeMillis();
        AppUtils.enqueueRange(app(), ImportMode.FULL, now - 10 * DAY, now);

        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        // Permissions are not granted yet, so this run ends in ERROR but still returns success,
        // which means it is not retried.
        wrapHealthConnect(failure);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(CoordinatorState.ERROR, coordinator.phase);
        assertEquals("Health Connect import: no access to heart rate data", coordinator.statusText);

        grantHeartRate();
        // With access granted, a SecurityException from the read counts as a refusal and pauses
        // the import instead of retrying.
        failure.set(new SecurityException("background read refused"));
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(CoordinatorState.PAUSED, coordinator.phase);

        failure.set(new IllegalStateException("service died"));
        // Any other exception asks WorkManager to retry, leaves the coordinator WAITING, and keeps
        // the queued range for the next attempt.
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertEquals(CoordinatorState.WAITING, coordinator.phase);
        assertTrue(AppUtils.peekImportRange(app()) != null);
    }
}
