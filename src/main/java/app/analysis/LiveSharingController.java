/*
 * Drives live sharing for AnalysisActivity. refreshSharing starts at most one background scan at a
 * time, guarded by the running flag, and otherwise re-posts itself through ControllerTask on a
 * main-thread handler after getIntervalMillis. syncLiveSharing hands per-entry status updates,
 * per-owner reconciliation and pruning of old samples to AppExecutors, each with a 30 s timeout.
 * The volatile fields make writes on one thread visible to the others.
 */
package app.analysis;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.UiUpdateTask;
import app.sharing.HistorySharingHelper;
import app.concurrent.AppExecutors;
import app.core.LoadResult;
import app.csvimport.CollectionFactory;
import app.health.EntryKey;
import app.health.GroupStore;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.sharing.SharedRecordingRepository;
import app.time.DateUtils2;
import app.trends.RunnableCallable;
import media.store.MediaEntry;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/** Live-sharing refresh and reconciliation for {@link AnalysisActivity}. */
public final class LiveSharingController {

    public final AnalysisActivity activity;
    /**
     * Bound to the main looper, so the ControllerTask retries run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean active = false;
    public volatile HistorySharingHelper sharingState;
    public volatile String sharingKey;
    public volatile Runnable pendingRunnable;

    public LiveSharingController(AnalysisActivity activity) {
        new AtomicBoolean(false);
        this.activity = activity;
    }

    /**
     * Pushes the status of every entry, reconciles the titles per owner and prunes
     * expired samples; returns the owner keys seen.
     */
    public java.util.HashSet syncLiveSharing(LoadResult state) {
        AnalysisActivity activity = this.activity;
        SharedRecordingRepository repo = SharedRecordingRepository.getInstance(activity);
        // The result starts from the keys of state.keyMap and gains the owner of every entry that
        // has a track status.
        java.util.HashSet result = new java.util.HashSet<>(((java.util.HashMap) state.keyMap).keySet());
        java.util.HashMap active = new java.util.HashMap();
        for (MediaEntry cur : (java.util.ArrayList<MediaEntry>) state.entries) {
            if (cur.trackStatus == null) {
                continue;
            }
            String title = cur.trackStatus.title;
            String s;
            // A null or empty status title falls back to the entry name, so a title of "" with
            // entry name "Run" gives "Run".
            if (title != null && !title.isEmpty()) {
                s = cur.trackStatus.title;
            } else {
                s = cur.entryName;
            }
            result.add(cur.ownerId);
            // Names are grouped by owner, and a set from CollectionFactory(11) is created the
            // first time an owner appears. This local map shadows the active field.
            Set p = (Set) active.computeIfAbsent(cur.ownerId, new CollectionFactory(11));
            p.add(s);
            try {
                AppExecutors executors = AppExecutors.getInstance();
                androidx.emoji2.text.l_2 task = new androidx.emoji2.text.l_2(repo, cur, s, 23);
                executors.submitWithTimeout(new RunnableCallable(task, 1), 30000L, false);
            } catch (Exception ex) {
                AppLogger.warn("LiveSharingHelper", "setStatus failed for " + cur.entryName, ex);
            }
        }
        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) active.entrySet()) {
            try {
                AppExecutors executors = AppExecutors.getInstance();
                DispatchTask dispatch = new DispatchTask(repo, 28, entry);
                executors.submitWithTimeout(new RunnableCallable(dispatch, 1), 30000L, false);
            } catch (Exception ex) {
                AppLogger.warn("LiveSharingHelper", "reconcile failed for " + ((String) entry.getKey()), ex);
            }
        }
        // The prune cutoff is the earliest group cutoff and never later than now. With cutoffs 800
        // and 900 and now at 1000 it is 800; with no groups it is now.
        long earliestSince = java.lang.System.currentTimeMillis();
        java.util.ArrayList<EntryKey> groups = (java.util.ArrayList<EntryKey>) GroupStore.loadGroups(activity);
        for (EntryKey info : groups) {
            earliestSince = java.lang.Math.min(earliestSince, DateUtils2.getCutoffMillis(activity, info));
        }
        try {
            AppExecutors executors = AppExecutors.getInstance();
            com.google.android.material.datepicker.e_2 prune =
                    new com.google.android.material.datepicker.e_2(4, earliestSince, repo);
            executors.submitWithTimeout(new RunnableCallable(prune, 1), 30000L, false);
        } catch (Exception ex) {
            AppLogger.warn("LiveSharingHelper", "cleanup of expired samples failed", ex);
        }
        return result;
    }

    /** The sharing poll interval in milliseconds; never below 10 seconds. */
    public final long getIntervalMillis() {
        // With the setting at 5 the interval is 10000 ms, and at 60 it is 60000 ms. Multiplying by
        // 1000L does the arithmetic in long.
        int seconds = activity.settings.getIntSetting(60, "sharing_interval_sec");
        if (seconds < 10) {
            seconds = 10;
        }
        return seconds * 1000L;
    }

    /** Starts a background scan if none is running, or re-schedules the next refresh. */
    public final void refreshSharing(boolean immediate) {
        // An immediate refresh needs active to be set, while a non-immediate one goes ahead
        // regardless. For example, immediate true with active false does nothing.
        if (!immediate || active) {
            if (!app.dates.DateUtils2.authRejected) {
                // Only the caller that flips running from false to true starts a scan;
                // UiUpdateTask receives the immediate flag.
                if (running.compareAndSet(false, true)) {
                    AppExecutors.getInstance().backgroundExecutor.execute(new UiUpdateTask(this, immediate, 8));
                    return;
                }
                // A scan is already running, so an immediate, active refresh retries with code 4
                // after the interval.
                if (immediate && active) {
                    pendingRunnable = new ControllerTask(this, 4);
                    handler.postDelayed(pendingRunnable, getIntervalMillis());
                }
            } else if (immediate && active) {
                // While authRejected is set no scan starts; an immediate, active refresh is only
                // re-posted with code 0.
                pendingRunnable = new ControllerTask(this, 0);
                handler.postDelayed(pendingRunnable, getIntervalMillis());
            }
        }
    }

    /** True while a live-sharing scan is in progress. */
    public final AtomicBoolean running = new AtomicBoolean(false);
}
