/*
 * Wraps the platform notification service for one context and forwards import-state work items to
 * a single process-wide worker. The worker is held in a static field, so every instance shares it.
 * It is created on the first enqueue call. sQueueLock guards the null check, the creation and the
 * message send together, so concurrent first calls cannot create two workers.
 */
package app.compat;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;

import java.util.HashSet;

/**
 * Holds the notification service and hands work items to a shared background worker.
 */
public final class NotificationHelper {

    public static String sCachedString;
    public static BleHeartRateManager sWorker;
    public static final Object sCacheLock = new Object();
    public static HashSet sCachedEntries = new HashSet<>();
    public static final Object sQueueLock = new Object();

    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final void enqueue(final ImportState importState) {
        synchronized (sQueueLock) {
            if (sWorker == null) {
                // The static worker can outlive this helper, so it receives the application
                // context rather than the caller's context, which may be an Activity.
                sWorker = new BleHeartRateManager(context.getApplicationContext());
            }
            // The message carries code 0 with the import state as its payload, and sendToTarget
            // posts it to the worker's handler for processing there.
            Message msg = sWorker.handler.obtainMessage(0, importState);
            msg.sendToTarget();
        }
    }
}
