/*
 * Carries out one of a set of small MainActivity actions, picked by the integer code given to the
 * constructor; run() switches on that code and each case performs a single step. Several cases
 * chain into another ActivityActionTask: 0 hands off to 11 on the shared executor, 4 posts 10 to
 * the UI thread, 10 loads devices with 16 as the callback, and 7 hands off to 13 on the executor.
 * Cases 5, 11, 13 and 20 hand their results to the UI thread through runOnUiThread. Cases that
 * show a Toast must already be running on the main thread. Any code above 20 falls to the default
 * case, which starts a trends job unless the coordinator is busy.
 */
package app.background;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.device.ChatDatabaseHelper;
import app.device.RecordingRepository;
import app.healthconnect.AppUtils;
import app.listeners2.UiUpdateTask;
import app.log.AppLogger;
import app.tasks.DataManagerTask;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;
import app.trends.TrendsJobCoordinator;
import app.trends.TrendsJobTask;

import java.io.File;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class ActivityActionTask implements Runnable {
    /**
     * Selects the switch case in run(); codes 0 to 20 have their own case and any other value
     * takes the default.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = this.activity;
                // The database check in case 11 is moved onto the executor, and case 11 posts its
                // answer back to the UI thread.
                AppExecutors.get().executor.execute(new ActivityActionTask(activity, 11));
                return;
            }
            case 1: {
                SettingsStore settings = (SettingsStore) this.activity.appContainer.settingsManager;
                settings.markFirstRunComplete();
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                activity.startPaiCalculation();
                return;
            }
            case 3: {
                TrendsJobCoordinator manager = this.activity.dataManager;
                Runnable pendingRetry;
                // The pending retry is read under the coordinator's monitor. clearError and the
                // retry then run outside that lock, so the retry does not hold the monitor while
                // it works.
                synchronized (manager) {
                    pendingRetry = manager.retryAction;
                }
            
                manager.clearError();
                
                // When no retry was stored, this action only clears the error.
                if (pendingRetry != null) {
                    pendingRetry.run();
                }
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                SettingsStore settings = (SettingsStore) activity.appContainer.settingsManager;
                settings.markFirstRunComplete();
                // The first-run flag is written before the device reload is posted, so the steps
                // that follow see the flag as complete.
                activity.runOnUiThread(new ActivityActionTask(activity, 10));
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                activity.currentDataset = activity.dataStore.loadChartSettings();
                
                SettingsStore settings = (SettingsStore) activity.appContainer.settingsManager;
                // This value is read on the calling thread and passed to UiUpdateTask, so the UI
                // task does not read settings itself.
                boolean isFirstRun = settings.isFirstRunComplete();

                RecordingRepository repository = activity.appContainer.getRepository();
                // A non-empty cache database holds samples of an unfinished recording; an empty or unreadable one is deleted
                Context context = (Context) repository.appContext;
                File cacheFile = new File(context.getCacheDir(), "recording_cache.db");
                boolean hasPending = false;
                if (cacheFile.exists()) {
                    SQLiteDatabase database = null;
                    SQLiteOpenHelper helper = null;
                    try {
                        helper = new ChatDatabaseHelper(context, cacheFile.getAbsolutePath());
                        database = helper.getReadableDatabase();
                        try (Cursor cursor = database.query("cache_samples", new String[]{"COUNT(*)"}, null, null,
                                null, null, null)) {
                            // A single COUNT(*) row is read. Zero rows, or an empty cursor, leads
                            // to deleting the file.
                            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                                hasPending = true;
                            } else {
                                // The database and helper are closed before deleteDatabase so the
                                // file is not deleted while still open. The finally block only
                                // closes what is still open, which covers the positive-count path
                                // and the exception path.
                                database.close();
                                helper.close();
                                SQLiteDatabase.deleteDatabase(cacheFile);
                            }
                        }
                    } catch (Exception e) {
                        // A file that cannot be opened or queried is removed, so hasPending stays
                        // false.
                        SQLiteDatabase.deleteDatabase(cacheFile);
                    } finally {
                        if (database != null && database.isOpen()) {
                            database.close();
                        }
                        if (helper != null) {
                            helper.close();
                        }
                    }
                }
                
                // True only when cached samples exist and RecordingService reports no recording in
                // progress. For example, 40 cached rows with recordingActive false give true, and
                // the same rows during a live recording give false.
                boolean hasActiveRec = hasPending && !RecordingService.recordingActive;
                
                activity.runOnUiThread(new UiUpdateTask(activity, hasActiveRec, repository, isFirstRun));
                return;
            }
            case 6: {
                MainActivity activity = this.activity;
                activity.startPaiCalculation();
                return;
            }
            case 7: {
                MainActivity activity = this.activity;
                // With no device selected, nothing is scheduled.
                if (activity.currentDevice != null) {
                    TrendsJobCoordinator manager = activity.dataManager;
                    boolean isImporting;
                    // The importing flag is read under the coordinator's lock, the same lock that
                    // case 3 uses for retryAction.
                    synchronized (manager) {
                        isImporting = manager.importing;
                    }
                    if (isImporting) {
                        AppLogger.debug("MainActivity","App start during the import: no calculation");
                        return;
                    }
                    // The import-range lookup in case 13 runs on the executor. A start-up that
                    // happens during an import returns earlier and schedules nothing.
                    AppExecutors.get().executor.execute(new ActivityActionTask(activity, 13));
                }
                return;
            }
            case 8: {
                MainActivity activity = this.activity;
                activity.resetToolbarTitle();
                return;
            }
            case 9: {
                MainActivity activity = this.activity;
                activity.dataManager.requestCalculation();
                return;
            }
            case 10: {
                MainActivity activity = this.activity;
                activity.loadDevices(new ActivityActionTask(activity, 16));
                return;
            }
            case 11: {
                MainActivity activity = this.activity;
                boolean hasData = false;
                // A missing device counts as no data, and the UI is still notified with false.
                if (activity.currentDevice == null) {
                    AppLogger.debug("MainActivity","hasHeartRateDataInDatabase: currentDevice is null");
                } else {
                    int deviceId = activity.getDeviceIdForCurrentDevice();
                    PaiesqueDbManager db = (PaiesqueDbManager) activity.appContainer.dbManager;
                    // The device has data exactly when the database returns a date range for its
                    // id. A null range means no heart-rate rows.
                    hasData = db.getDateRange(deviceId) != null;
                    AppLogger.debug("MainActivity","hasHeartRateDataInDatabase: deviceId=" + deviceId + ", hasData=" + hasData);
                }
                activity.runOnUiThread(new MainActivityRunnable(activity, hasData, 0));
                return;
            }
            case 12: {
                MainActivity activity = this.activity;
                activity.dataManager.requestCalculation();
                return;
            }
            case 13: {
                MainActivity activity = this.activity;
                boolean hasRange;
                // The range lookup is serialised on the AppUtils class lock, so other code locking
                // that class cannot interleave with it.
                synchronized (AppUtils.class) {
                    hasRange = AppUtils.peekImportRange(activity) != null;
                }
                activity.runOnUiThread(new MainActivityRunnable(activity, hasRange, 1));
                return;
            }
            case 14: {
                SettingsStore settings = (SettingsStore) this.activity.appContainer.settingsManager;
                // The reset is made while holding the settings monitor, so it does not interleave
                // with other synchronized writers of the settings store.
                synchronized (settings) {
                    settings.putBooleanSetting("first_run_complete", "general", false);
                    AppLogger.debug("SettingsManager", "First-run flag reset");
                }
                return;
            }
            case 15: {
                MainActivity activity = this.activity;
                activity.refreshLegendIfExpanded();
                return;
            }
            case 16: {
                MainActivity activity = this.activity;
                // The calculation starts only after loadDevices has produced a selection; with no
                // device, nothing happens.
                if (activity.currentDevice != null) {
                    activity.startPaiCalculation();
                }
                return;
            }
            case 17: {
                MainActivity activity = this.activity;
                if (activity.currentDevice != null) {
                    activity.startPaiCalculation();
                }
                return;
            }
            case 18: {
                MainActivity activity = this.activity;
                DataManager progress = activity.progressView;
                ((MainActivity) progress.context).runOnUiThread(new DataManagerTask(progress, false, 3));
                Toast.makeText(activity, "No samples deleted", Toast.LENGTH_SHORT).show();
                return;
            }
            case 19: {
                SettingsStore settings = (SettingsStore) this.activity.appContainer.settingsManager;
                settings.markFirstRunComplete();
                return;
            }
            case 20: {
                MainActivity activity = this.activity;
                // The device id is resolved here, and only the integer is passed to
                // DeviceUpdateRunnable on the UI thread.
                int deviceId = activity.getDeviceIdForCurrentDevice();
                activity.runOnUiThread(new DeviceUpdateRunnable(activity, deviceId, 1));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                TrendsJobCoordinator manager = activity.dataManager;
                // When an import or calculation is already running, the user is asked to wait and
                // no new job is queued.
                if (manager.isBusy()) {
                    Toast.makeText(activity, "Please wait until the import or calculation has finished.", Toast.LENGTH_LONG).show();
                } else {
                    // The previous error is cleared before TrendsJobTask mode 0 is submitted, so
                    // the new job does not start with a stale error shown.
                    manager.clearError();
                    AppExecutors.get().executor.execute(new TrendsJobTask(manager, 0));
                }
                return;
            }
        }
    }
}
