package org.cydarel.paiesque.analysis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.analysis.BackgroundTask;
import app.analysis.DownloadServiceBinder;
import app.analysis.LabelledSelection;
import app.analysis.MapDownloadTask;
import app.compat.NotificationAction;
import app.compat.NotificationBuilder;
import app.concurrent.AppExecutors;
import app.dispatch2.DispatchRunnable;
import app.log.AppLogger;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background service for downloading offline map packages.
 *
 * <p>It runs as a foreground service while downloads are active.
 * Multiple downloads can be tracked at once, and users can cancel all downloads via the
 * notification action.
 */
public class MapDownloadService extends Service
    {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Concurrent map of active downloads by filename.
     * Thread-safe collection for tracking multiple simultaneous downloads.
     */
    public final ConcurrentHashMap activeDownloads = new ConcurrentHashMap<>();
    /** Registered download progress listeners. */
    public final CopyOnWriteArrayList progressListeners = new CopyOnWriteArrayList<>();
    /** Handler for posting results back to the main (UI) thread. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Binder for activity-service communication. */
    public final DownloadServiceBinder binder = new DownloadServiceBinder(this);
    public NotificationManager notificationManager;
    /** Track if we have called startForeground() to avoid repeated foreground promotions. */
    public boolean foregroundStarted = false;

    /**
     * Creates a notification for active downloads.
     */
    public final Notification buildNotification() {
        // The overall percent is the sum of pickCount over the sum of the positive selectedIndex
        // values. For example, 30 of 100 plus 20 of 300 gives 50*100/400 = 12%. It multiplies
        // before dividing in long arithmetic.
        int count = activeDownloads.size();
        String text;
        if (count == 0) {
            text = "No active downloads";
        } else {
            // Calculate overall completion percentage
            long totalProgress = 0L;
            long totalMax = 0L;
            for (LabelledSelection dl : (Collection<LabelledSelection>) activeDownloads.values()) {
                totalProgress += (long) dl.pickCount;
                if (dl.selectedIndex > 0) totalMax += (long) dl.selectedIndex;
            }
            // When no size is known (totalMax is 0), the notification shows the count without a
            // percent.
            if (totalMax <= 0 || totalProgress < 0) {
                text = "Downloading " + count + " map(s)...";
            } else {
                int percent = (int)(totalProgress * 100L / totalMax);
                text = "Downloading " + count + " map(s): " + percent + "%";
            }
        }
        Intent cancelIntent = new Intent(this, MapDownloadService.class);
        cancelIntent.setAction("CANCEL_ALL");
        // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // rebuilds. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This channel ID must match the channel created in onCreate.
        NotificationBuilder builder = new NotificationBuilder(this, "map_download_channel");
        builder.contentTitle = NotificationBuilder.limitLength("Offline Map Download");
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.notification.icon = android.R.drawable.stat_sys_download;
        builder.setFlag(2);
        NotificationAction cancelAction = new NotificationAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel all", cancelPendingIntent);
        builder.actions.add(cancelAction);
        // -1 is Notification.PRIORITY_LOW, which matches the channel's IMPORTANCE_LOW.
        builder.priority = -1;
        return builder.build();
    }

    /**
     * Removes a download: deletes its file and drops it from the active downloads.
     * 
     * @param fileName key of the download to be removed
     * @param filePath file to be deleted
     */
    public final void removeDownload(String fileName, File filePath) {
        // The file is deleted before the entry is dropped. The result of delete() is not checked.
        if (filePath.exists()) {
            filePath.delete();
        }
        activeDownloads.remove(fileName);

        // Listener notification is posted to the main thread with code 2.
        mainHandler.post(new MapDownloadTask(this, fileName, 2));
    }

    /**
     * Updates the foreground notification.
     */
    public final void updateNotification() {
        if (notificationManager != null) {
            // Only update if there are active downloads; otherwise stop foreground
            if (!activeDownloads.isEmpty()) {
                // ID 3001 must match the one given to startForeground, so this replaces the
                // foreground notification rather than adding a second one.
                notificationManager.notify(3001, buildNotification());
            } else if (foregroundStarted) {
                // No more downloads: exit foreground and remove notification
                stopForeground(true);
                foregroundStarted = false;
                stopSelf();
            }
        }
    }

    /**
     * Called when an activity binds to the service.
     *
     * @param intent the intent used to bind
     * @return the IBinder for activity-service communication
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Initializes the service when it is created.
     *
     * <p>Sets up the notification channel and manager.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        // Creating a channel that already exists has no effect, so this is safe to repeat on every
        // create.
        NotificationChannel channel = new NotificationChannel("map_download_channel", "Map Downloads", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null)
            {
            manager.createNotificationChannel(channel);
            }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Cleans up the service when it is destroyed.
     *
     * <p>Clears the active downloads; partial files are <em>not</em> deleted from disk.
     */
    @Override
    public final void onDestroy() {
        for (LabelledSelection dl : (Collection<LabelledSelection>)activeDownloads.values()) {
            // Nothing is done per outstanding download
        }
        activeDownloads.clear();
        super.onDestroy();
    }

    /**
     * Handles incoming download requests and cancellation actions.
     *
     * <p>This method processes:
     * <ul>
     *   <li>New download requests with URL and filename parameters</li>
     *   <li>The cancel-all action from the notification.</li>
     * </ul>
     *
     * @param intent The download request parameters or cancellation action
     * @param flags Additional data about this request
     * @param startId A unique integer representing this specific request
     * @return START_STICKY to ensure service restart if killed during download
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("CANCEL_ALL".equals(intent.getAction())) {
                // ConcurrentHashMap iterators are weakly consistent, so removing entries during
                // this loop does not throw. Each cancelled file is reported on the main thread
                // with code 0.
                for (Iterator<String> iterator = activeDownloads.keySet().iterator(); iterator.hasNext(); ) {
                    String fileName = (String) iterator.next();
                    LabelledSelection selection = (LabelledSelection) activeDownloads.get(fileName);
                    activeDownloads.remove(fileName);
                    mainHandler.post(new MapDownloadTask(this, fileName, 0));
                }
            } else {
                String url = intent.getStringExtra("url");
                String fileName = intent.getStringExtra("fileName");
                if (url != null && fileName != null) {
                    // Requests are keyed by fileName, not URL. A second request for the same name
                    // is ignored and the existing download keeps running.
                    if (activeDownloads.containsKey(fileName)) {
                        AppLogger.warn("MapDownloadService", "Download already active for " + fileName);
                        return Service.START_STICKY;
                    }
                    LabelledSelection selection = new LabelledSelection(fileName, url);
                    // Added before the notification is built, so the notification's count includes
                    // this download.
                    activeDownloads.put(fileName, selection);
                    // Promote to foreground if not already in the foreground.
                    if (!foregroundStarted)
                        {
                        // Only the first download promotes the service. Later ones just update the
                        // notification.
                        startForeground(3001, buildNotification());
                        foregroundStarted = true;
                        }
                    AppExecutors.getInstance().workExecutor.execute(new BackgroundTask(this, 0, selection));
                    mainHandler.post(new DispatchRunnable(9, this));
                }
            }
        }
        // After the system kills the service, START_STICKY may restart it with a null intent,
        // which the check above ignores.
        return Service.START_STICKY;
    }
}
