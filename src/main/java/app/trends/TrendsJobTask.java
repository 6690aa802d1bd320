/*
 * Runs one of several import and calculation jobs for a TrendsJobCoordinator, chosen by kind when
 * the task executes. Kinds 0 and 4 queue a Health Connect import range, store the current time in
 * seconds as the sync checkpoint and start the import worker. Kind 1 clears the queue, kind 3
 * restarts the worker only when a range is waiting, kind 2 runs a trend calculation, kind 5 polls
 * import state, and any other kind ticks the coordinator. Queue state is read and written under
 * the AppUtils class monitor.
 */
package app.trends;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cydarel.paiesque.data.healthconnect.HcImportWorker;

import app.core.SettingsStore;
import app.healthconnect.AppUtils;
import app.healthconnect.ImportMode;
import app.log.AppLogger;

public final class TrendsJobTask implements Runnable {
    public final int kind;
    public final TrendsJobCoordinator owner;

    public TrendsJobTask(TrendsJobCoordinator trendsJobCoordinator, int i) {
        this.kind = i;
        this.owner = trendsJobCoordinator;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Forced full import: reset stored data, keep only file ranges in the queue,
                // then queue the last 3650 days.
                TrendsJobCoordinator coordinator = this.owner;
                long currentTimeMillis = System.currentTimeMillis();
                SettingsStore settings = (SettingsStore) coordinator.store.settingsManager;
                // Both resets run under the settings store's monitor, so other code synchronized
                // on it never sees imported data cleared while derived data is not.
                synchronized (settings) {
                    settings.resetImportedData();
                    settings.resetDerivedData();
                }
                Context context = coordinator.appContext;
                // The load, filter and save of the queue state form one step under the AppUtils
                // class lock, the same lock case 3 takes to peek.
                synchronized (AppUtils.class) {
                    try {
                        JSONObject state = AppUtils.loadQueueState(context);
                        JSONArray ranges = state.getJSONArray("ranges");
                        JSONArray kept = new JSONArray();
                        for (int i = 0; i < ranges.length(); i++) {
                            JSONObject range = ranges.getJSONObject(i);
                            // An unknown kind string makes valueOf throw; the catch then skips the
                            // save, so the queue keeps all its ranges, sync ones included.
                            if (ImportMode.valueOf(range.getString("kind")) == ImportMode.FILE) {
                                kept.put(range);
                            }
                        }
                        state.put("ranges", kept);
                        AppUtils.saveQueueState(context, state);
                    } catch (Exception e) {
                        AppLogger.error("HcImportQueue", "removeSyncRanges failed", e);
                    }
                }
                // 315360000000 ms is 3650 days of 86400000 ms each, counted back from the instant
                // read at the start of this case.
                AppUtils.enqueueRange(coordinator.appContext, ImportMode.FULL, currentTimeMillis - 315360000000L, currentTimeMillis);
                ((SettingsStore) coordinator.store.settingsManager)
                        .putStringSetting("health_connect_last_sync", String.valueOf(currentTimeMillis / 1000L), "general");
                HcImportWorker.enqueue(coordinator.appContext);
                break;
            }
            case 1:
                AppUtils.clearImportQueue(this.owner.appContext);
                break;
            case 2: {
                TrendsJobCoordinator coordinator = this.owner;
                // The progress fields are set together under the coordinator's monitor, starting
                // at 0 of 7 steps, and are published before the calculation begins.
                synchronized (coordinator) {
                    coordinator.calculating = true;
                    coordinator.calcLabel = "Calculating";
                    coordinator.calcDone = 0;
                    coordinator.calcTotal = 7;
                }
                coordinator.calcRequested.set(false);
                coordinator.publishState();
                // The lock is released in finally, so a calculation that throws does not block
                // later runs.
                coordinator.lock.lock();
                try {
                    coordinator.runCalculation();
                } finally {
                    coordinator.lock.unlock();
                }
                break;
            }
            case 3: {
                Context context = this.owner.appContext;
                boolean queueEmpty;
                synchronized (AppUtils.class) {
                    queueEmpty = AppUtils.peekNextRange(context) == null;
                }
                if (!queueEmpty) {
                    HcImportWorker.enqueue(context);
                }
                break;
            }
            case 4: {
                // Incremental import from the last sync checkpoint (seconds or millis), one day back;
                // a missing or invalid checkpoint falls back to a full import.
                TrendsJobCoordinator coordinator = this.owner;
                long currentTimeMillis = System.currentTimeMillis();
                DataManager dataManager = coordinator.store;
                String lastSync = ((SettingsStore) dataManager.settingsManager).getStringSetting("health_connect_last_sync", "0");
                long lastSyncMillis;
                try {
                    lastSyncMillis = Long.parseLong(lastSync);
                    // Values up to 10000000000 are read as seconds and scaled, so 1700000000
                    // becomes 1700000000000 ms; larger values are taken as milliseconds already.
                    if (lastSyncMillis <= 10000000000L) {
                        lastSyncMillis *= 1000L;
                    }
                } catch (NumberFormatException e) {
                    AppLogger.warn("TrendsJobCoordinator", "Invalid sync checkpoint value: " + lastSync + ", resetting to 0");
                    lastSyncMillis = 0L;
                }
                // The default "0", a parse failure and any negative value all land here and queue
                // a full import.
                if (lastSyncMillis <= 0L) {
                    AppUtils.enqueueRange(coordinator.appContext, ImportMode.FULL, currentTimeMillis - 315360000000L, currentTimeMillis);
                } else {
                    // Starts one day (86400000 ms) before the checkpoint so the new range overlaps
                    // the last import, clamped at 0.
                    AppUtils.enqueueRange(coordinator.appContext, ImportMode.UPDATE, Math.max(0L, lastSyncMillis - 86400000L), currentTimeMillis);
                }
                ((SettingsStore) dataManager.settingsManager).putStringSetting("health_connect_last_sync", String.valueOf(currentTimeMillis / 1000L), "general");
                HcImportWorker.enqueue(coordinator.appContext);
                break;
            }
            case 5:
                this.owner.pollImportState();
                break;
            default:
                this.owner.tick();
                break;
        }
    }
}
