/*
 * Runs a Health Connect heart rate import as WorkManager work, reading one slice at a time from
 * the newest end of a stored import range back toward its floor. doWork marks the shared
 * TrendsJobCoordinator as importing. It then loops: check for a stop request, peek the next range,
 * read it through HealthConnectImporter while holding the coordinator's lock, and advance the
 * stored range. The loop's final state sets the coordinator's phase and the work Result: DONE,
 * PAUSED and ERROR return success, and any other state returns retry. showNotification keeps the
 * work in the foreground with a data-sync notification, posting only when its text changes.
 */
package org.cydarel.paiesque.data.healthconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import render.MultiTypeHandler;

import app.healthconnect.AppUtils;
import app.healthconnect.HealthConnectImporter;
import app.healthconnect.ImportJob;
import app.healthconnect.ImportMode;
import app.healthconnect.ImportState;

import app.health.HealthSharingHelper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.log.AppLogger;

import org.cydarel.paiesque.MainActivity;

import app.trends.CoordinatorState;
import app.trends.TrendsJobCoordinator;

/**
 * Imports Health Connect heart rate data slice by slice as WorkManager work.
 * An interrupted run asks WorkManager to retry it.
 */
public final class HcImportWorker extends Worker {

    private static final String CHANNEL_ID = "hc_import";
    private static final String LOG_TAG = "HcImporter";
    /**
     * One fixed id, so each new foreground notification replaces the previous one instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 4201;

    /** Text of the notification shown last, so the same text is not posted again. */
    public String lastNotificationText;

    /**
     * Enqueues the import as unique work with an exponential backoff of 30 seconds.
     */
    public static void enqueue(Context context) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(HcImportWorker.class);
        long backoffMillis = TimeUnit.SECONDS.toMillis(30L);
        // WorkManager clamps the delay into 10 s to 5 h; 30 s lies inside that range.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffMillis, TimeUnit.MILLISECONDS);

        // With APPEND_OR_REPLACE, a request made while this unique work is pending or running is
        // chained after it, and a failed or cancelled chain is replaced.
        WorkManager.getInstance(context).enqueueUniqueWork("hc_import", ExistingWorkPolicy.APPEND_OR_REPLACE, builder.build());
    }

    public HcImportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        TrendsJobCoordinator coordinator = TrendsJobCoordinator.getInstance(context);
        // The three fields are written under the coordinator's monitor so they change together,
        // and publishState runs after the block, outside it.
        synchronized (coordinator) {
            coordinator.importing = true;
            coordinator.phase = CoordinatorState.IMPORTING;
            coordinator.statusText = "Reading Health Connect";
        }
        coordinator.publishState();
        showNotification("Reading Health Connect");

        HcImportWorker worker = this;
        HealthConnectImporter importer =
                new HealthConnectImporter(context, coordinator, new MultiTypeHandler(22, worker));
        MultiTypeHandler callback = importer.worker;
        TrendsJobCoordinator importCoordinator = importer.progressSink;
        Context importContext = importer.appContext;
        ImportState state;
        if (!HealthSharingHelper.isAvailable(importContext)) {
            importer.errorMessage = "Health Connect is not available on this phone";
            state = ImportState.ERROR;
        } else {
            Set<String> grantedPermissions = HealthSharingHelper.grantedPermissions(importContext);
            if (grantedPermissions.contains("android.permission.health.READ_HEART_RATE")) {
                boolean includeHrv =
                        grantedPermissions.contains("android.permission.health.READ_HEART_RATE_VARIABILITY");
                try {
                    // Walk newest to oldest, one bounded Health Connect read per slice.
                    while (true) {
                        // Checked once per slice, so a stop request takes effect only between
                        // slices; a slice already reading runs to the end of importRange.
                        if (((HcImportWorker) callback.target).isStopped()) {
                            state = ImportState.STOPPED;
                            break;
                        }
                        // The range is only peeked here and is moved only by advanceImportRange
                        // after a successful read, so an interrupted slice is read again on the
                        // next run.
                        ImportJob job = AppUtils.peekImportRange(importContext);
                        if (job == null) {
                            state = ImportState.DONE;
                            break;
                        }
                        ImportMode mode = job.mode;
                        long sliceEnd = job.sinceMillis;
                        long floor = job.windowStart;
                        // A slice reaches at most 30 days back from its end
                        long monthBefore = sliceEnd - 2592000000L;
                        // Example: with the floor 10 days before sliceEnd, sliceStart is the
                        // floor; with the floor 90 days back, sliceStart is sliceEnd minus 30
                        // days.
                        long sliceStart = Math.max(floor, monthBefore);
                        // True when sinceMillis is at or past windowEnd; it selects the label and,
                        // in FULL mode, starts a calculation after this slice.
                        boolean firstSlice = job.sinceMillis >= job.windowEnd;
                        String label = importer.baseLabel = HealthConnectImporter.describe(job, firstSlice);
                        ((HcImportWorker) callback.target).showNotification(label);
                        importer.publishProgress(true);
                        // The lock is taken before the try, and the finally releases it on every
                        // exit: normal end, break or exception. It is held across the whole read
                        // and range update.
                        importCoordinator.lock.lock();
                        // Read from one day before the slice start, so neighbouring slices overlap
                        long readFrom = sliceStart - 86400000L;
                        try {
                            int rows = importer.importRange(readFrom, sliceEnd, includeHrv);
                            // A negative count stops the run before the range is advanced, so the
                            // same slice is read again on the next run.
                            if (rows < 0) {
                                state = ImportState.STOPPED;
                                break;
                            }
                            // Records sliceStart rather than readFrom, so the one-day overlap is
                            // not counted as covered.
                            AppUtils.advanceImportRange(importContext, job.startedAt, sliceStart);
                            // The older-data flag is set only when the slice returned rows and the
                            // mode is not UPDATE.
                            if (rows > 0 && mode != ImportMode.UPDATE) {
                                AppUtils.markOlderDataImported(importContext);
                            }
                            AppLogger.debug(LOG_TAG,
                                    mode + " slice " + sliceStart + ".." + sliceEnd + ": " + rows + " rows");
                        } finally {
                            importCoordinator.lock.unlock();
                        }
                        // In FULL mode the calculation starts after the first slice, while older
                        // slices go on importing.
                        if (firstSlice && mode == ImportMode.FULL) {
                            importCoordinator.startCalculation();
                        }
                    }
                } catch (SecurityException e) {
                    // Permissions are read again to separate a refused background read (access
                    // still granted, PAUSED) from revoked access (ERROR).
                    Set<String> grantedNow = HealthSharingHelper.grantedPermissions(importContext);
                    if (grantedNow.contains("android.permission.health.READ_HEART_RATE")) {
                        AppLogger.info(LOG_TAG, "Health Connect refused a background read: " + e.getMessage());
                        state = ImportState.PAUSED;
                    } else {
                        importer.errorMessage = "Health Connect import: no access to heart rate data";
                        state = ImportState.ERROR;
                    }
                } catch (Exception e) {
                    AppLogger.warn(LOG_TAG, "Import interrupted, will continue: " + e.getMessage());
                    state = ImportState.STOPPED;
                }
            } else {
                importer.errorMessage = "Health Connect import: no access to heart rate data";
                state = ImportState.ERROR;
            }
        }

        AppLogger.info("HcImportWorker", "Import run ended: " + state);
        return switch (state) {
            case DONE -> {
                // DONE and ERROR both start a calculation, so rows imported before an error are
                // still used.
                coordinator.setPhase(CoordinatorState.IDLE, null);
                coordinator.startCalculation();
                yield Result.success();
            }
            case PAUSED -> {
                coordinator.setPhase(CoordinatorState.PAUSED,
                        "Import paused \u00b7 continues when the app is open");
                // PAUSED returns success rather than retry, so WorkManager does not rerun this
                // work on its own; the run continues only when the work is enqueued again.
                yield Result.success();
            }
            case ERROR -> {
                coordinator.setPhase(CoordinatorState.ERROR, importer.errorMessage);
                coordinator.startCalculation();
                yield Result.success();
            }
            // Covers STOPPED and any other state; retry waits for the exponential backoff set in
            // enqueue.
            default -> {
                coordinator.setPhase(CoordinatorState.WAITING,
                        "Import interrupted \u00b7 continues shortly");
                yield Result.retry();
            }
        };
    }

    public final Notification buildNotification(String text) {
        Context context = getApplicationContext();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The channel is created only when it is missing, so later calls reuse it and keep its
        // settings.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Health Connect import", NotificationManager.IMPORTANCE_LOW));
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one, and request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle("Health Connect import");
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        builder.setOngoing(true);
        // Updates to the ongoing notification do not sound or vibrate again.
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(openApp);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        return builder.build();
    }

    public final void showNotification(String text) {
        // A null text throws NullPointerException here. The text is stored before the try, so if
        // posting fails, the same text is not tried again.
        if (text.equals(lastNotificationText)) return;
        lastNotificationText = text;
        try {
            Notification notification = buildNotification(text);
            ForegroundInfo foregroundInfo = new ForegroundInfo(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            // get() blocks the worker thread until the foreground request completes; a failure is
            // logged and the import goes on.
            setForegroundAsync(foregroundInfo).get();
        } catch (Exception e) {
            AppLogger.warn("HcImportWorker", "Could not show the import notification: " + e.getMessage());
        }
    }
}
