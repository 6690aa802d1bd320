// Stand-in for Material's SnackbarManager, merged into the app by the shrinker: one bar shows at a
// time, one more waits as next; timeouts run on the main looper. Callers hold lock while they read
// or change currentEntry and nextEntry.
package snackbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class SnackbarQueue {
    public static final int MSG_TIMEOUT = 0;
    /** Durations of LENGTH_SHORT and LENGTH_LONG in milliseconds, as Material has them. */
    public static final int SHORT_DURATION_MS = 1500;
    public static final int LONG_DURATION_MS = 2750;

    public static SnackbarQueue instance;

    public final Object lock = new Object();
    public final Handler handler;
    public SnackbarEntry currentEntry;
    public SnackbarEntry nextEntry;

    public SnackbarQueue() {
        this.handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what != MSG_TIMEOUT) {
                return false;
            }
            handleTimeout((SnackbarEntry) message.obj);
            return true;
        });
    }

    public static synchronized SnackbarQueue getInstance() {
        if (instance == null) {
            instance = new SnackbarQueue();
        }
        return instance;
    }

    public boolean isCurrent(SnackbarCallback callback) {
        return currentEntry != null && callback != null && currentEntry.callbackRef.get() == callback;
    }

    /** Posts the timeout of the entry; an indefinite entry has none. */
    public void scheduleTimeout(SnackbarEntry entry) {
        if (entry.duration == BaseTransientBottomBar.LENGTH_INDEFINITE) {
            return;
        }
        int durationMs = entry.duration > 0 ? entry.duration
                : entry.duration == BaseTransientBottomBar.LENGTH_SHORT ? SHORT_DURATION_MS : LONG_DURATION_MS;
        handler.removeCallbacksAndMessages(entry);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, entry), durationMs);
    }

    /** Dismisses the entry's bar with the event; false when the bar is gone already. */
    public boolean cancelEntry(SnackbarEntry entry, int event) {
        SnackbarCallback callback = entry.callbackRef.get();
        if (callback == null) {
            return false;
        }
        handler.removeCallbacksAndMessages(entry);
        callback.dismiss(event);
        return true;
    }

    /** Moves the next entry to current and shows it. */
    public void showNextEntry() {
        if (nextEntry == null) {
            return;
        }
        currentEntry = nextEntry;
        nextEntry = null;
        SnackbarCallback callback = currentEntry.callbackRef.get();
        if (callback != null) {
            callback.show();
        } else {
            currentEntry = null;
        }
    }

    public void handleTimeout(SnackbarEntry entry) {
        synchronized (lock) {
            if (currentEntry == entry || nextEntry == entry) {
                cancelEntry(entry, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT);
            }
        }
    }

    /** The bar is on screen: its timeout starts. */
    public void onShown(SnackbarCallback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                scheduleTimeout(currentEntry);
            }
        }
    }

    /** The bar is gone: the next one shows. */
    public void onDismissed(SnackbarCallback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                currentEntry = null;
                if (nextEntry != null) {
                    showNextEntry();
                }
            }
        }
    }
}
