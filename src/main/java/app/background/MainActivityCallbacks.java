/*
 * Serves three callback roles for the main screen. As an observer of coordinator snapshots, it
 * refreshes the progress view, reloads devices when calculationStamp moves past lastSyncTime, and
 * rebuilds the options menu when the busy state flips. As the swipe-refresh listener, it either
 * asks for a calculation during an import or checks permissions on a new thread. As an
 * activity-result callback, it branches on kind to start backup export or import, apply or skip
 * the setup assistant, import a CSV file, or react to the permission dialog and settings screens.
 * It keeps its state in activity fields: lastSyncTime, pendingFlag and setupWizardOpen.
 */
package app.background;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.concurrent.AppExecutors;
import app.dispatch.EventDispatcher;
import app.health.HealthSharingHelper;
import app.listeners2.DispatchTask;
import app.listeners2.SetupProfile;
import app.log.AppLogger;
import app.trends.CoordinatorSnapshot;
import app.trends.CoordinatorState;
import app.trends.DataManager;
import app.tasks.DataManagerTask;
import app.trends.TrendsJobCoordinator;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

/**
 * Callback host for {@link MainActivity}: swipe refresh, coordinator status observer
 * and activity results, selected by {@code kind}.
 */
public final class MainActivityCallbacks
        implements ActivityResultCallback<ActivityResult>, Observer<CoordinatorSnapshot>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only onActivityResult reads this. Kinds 0, 1, 2, 3, 5 and 9 have their own branches; any
     * other kind takes the default settings-saved branch.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity o, int i) {
        kind = i;
        activity = o;
    }

    @Override
    public void onChanged(CoordinatorSnapshot t) {
        CoordinatorSnapshot state=(CoordinatorSnapshot) t;
        // The progress update goes through runOnUiThread on the progress view's context, so it
        // runs on the UI thread whichever thread delivers the snapshot.
        DataManager progress=activity.progressView;
        ((MainActivity) progress.context).runOnUiThread(new EventDispatcher(progress,21,state));
        // Detect calculation completion
        long last=activity.lastSyncTime;
        // A negative lastSyncTime turns detection off. Otherwise a strictly newer stamp means a
        // calculation finished: with last 100 and stamp 150, devices reload; a second snapshot
        // with stamp 150 does nothing.
        if (last>=0 && state.calculationStamp>last) {
            AppLogger.debug(TAG,"=== calculation finished ===");
            activity.loadDevices(new ActivityActionTask(activity,0));
        }
        // This is stored even when no reload happened, so each snapshot is compared against the
        // one before it.
        activity.lastSyncTime=state.calculationStamp;
        // The screen counts as busy in exactly three states: importing, calculating or working;
        // every other status counts as idle.
        boolean pendingNow=(state.status==CoordinatorState.IMPORTING
                ||state.status==CoordinatorState.CALCULATING
                ||state.status==CoordinatorState.WORKING);
        // The menu is rebuilt only when the busy state changes, not on every snapshot.
        if (pendingNow!=activity.pendingFlag) {
            activity.pendingFlag=pendingNow;
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; this method never leaves it showing while work
        // runs.
        activity.swipeRefreshLayout.setRefreshing(false);
        AppLogger.debug(TAG,"=== refreshDatabaseFromHealthConnect CALLED ===");
        TrendsJobCoordinator dataManager=activity.dataManager;
        boolean importing;
        // The importing flag is read while holding the coordinator's monitor, and the local copy
        // is used after the lock is released.
        synchronized (dataManager) {
            importing=dataManager.importing;
        }
        // During an import, a swipe only asks for a calculation and starts no new permission
        // check.
        if (importing) {
            activity.dataManager.startCalculation();
            return;
        }
        // When Health Connect is missing, the message goes to the progress view and no thread is
        // started.
        if (!HealthSharingHelper.isAvailable(((androidx.emoji2.text.n_2) activity.appContainer.dbExecutor).a)) {
            activity.progressView.postStatus("Health Connect is not available on this phone");
            return;
        }

        ActivityActionTask onComplete;
        // Completion task 12 is handed to DeviceListLoader, which runs on a new thread named
        // "hc-permission-check" rather than on the UI thread.
        onComplete = new ActivityActionTask(activity, 12);
        // Re-check permissions on a background thread.
        new Thread(new DeviceListLoader(activity,onComplete,1),
                "hc-permission-check").start();
    }

    @Override
    public void onActivityResult(ActivityResult o) {
        final ActivityResult result=o;
        switch (kind) {
            case 0: {
                int[] markers=MainActivity.menuItemIds;
                // A cancelled picker, missing data or a null URI all end here silently, with
                // nothing logged.
                if (result.getResultCode()==Activity.RESULT_OK) {
                    Intent data=result.getData();
                    if (data!=null) {
                        Uri uri=data.getData();
                        if (uri!=null) {
                            String exportPrefs;
                            exportPrefs = activity.getString(R.string.toast_starting_backup_export);
                            // BackupTask mode 1 and ResultHandler 1 serve export, while the import
                            // branch uses mode 0 for both. runWorking receives the localized toast
                            // text as its first argument.
                            activity.dataManager.runWorking(exportPrefs,new BackupTask(activity,uri,1),new ResultHandler(activity,1));
                        }
                    }
                }
                break;
            }
            case 1: {
                int[] markers=MainActivity.menuItemIds;
                int resultCode=result.getResultCode();
                Intent data=result.getData();
                AppLogger.debug(TAG,"Import backup result: "+resultCode+", data: "+data);
                int code=result.getResultCode();
                // A non-OK code and a missing intent are both logged under the same "cancelled or
                // failed" message.
                if (code==Activity.RESULT_OK && data!=null) {
                    Uri uri=data.getData();
                    AppLogger.debug(TAG,"Backup URI: "+uri);
                    if (uri!=null) {
                        String backupPrefs;
                        backupPrefs = activity.getString(R.string.toast_starting_backup_import);
                        activity.dataManager.runWorking(backupPrefs,new BackupTask(activity,uri,0),new ResultHandler(activity,0));
                    } else {
                        AppLogger.error(TAG,"Backup URI is null");
                    }
                } else {
                    AppLogger.debug(TAG,"Import cancelled or failed, result code: "+code);
                }
                break;
            }
            case 2: {
                // The flag is cleared first, so it resets whether the assistant saved, skipped or
                // was dismissed.
                activity.setupWizardOpen=false;
                Intent data=result.getData();
                if (result.getResultCode()==Activity.RESULT_OK && data!=null) {
                    if (data.getBooleanExtra("setup_skipped",false)){
                        AppLogger.debug(TAG,"Setup assistant skipped: defaults kept");
                        // A skipped setup runs ActivityActionTask 4 on the shared background
                        // executor and never reads a draft.
                        AppExecutors.getInstance().backgroundExecutor.execute(
                                new ActivityActionTask(activity, 4));
                    } else {
                        Bundle bundle = data.getBundleExtra("setup_draft");
                        // When the draft bundle is absent, nothing is applied and nothing is
                        // logged.
                        if (bundle != null) {
                            SetupProfile draft = SetupProfile.fromBundle(bundle);
                            // Both UI updates are queued on the UI thread before DispatchTask 14
                            // applies the draft on the background executor.
                            DataManager progress=activity.progressView;
                            ((MainActivity) progress.context).runOnUiThread(new DataManagerTask(progress,true,3));
                            DataManager progressBanner=activity.progressView;
                            ((MainActivity) progressBanner.context).runOnUiThread(new a6.h(19,progressBanner));
                            AppExecutors.getInstance().backgroundExecutor.execute(
                                    new DispatchTask(activity,
                                            14,
                                            draft));
                        }
                    }
                } else {
                    AppLogger.debug(TAG,"Setup assistant closed without saving");
                }
                break;
            }
            case 3: {
                int[] markers=MainActivity.menuItemIds;
                if (result.getResultCode()==Activity.RESULT_OK) {
                    Intent data=result.getData();
                    if (data!=null) {
                        final Uri csvUri=data.getData();
                        if (csvUri!=null) {
                            // Shared between the import task and its result handler
                            int[] importCount={0};
                            // These one-element arrays act as mutable cells held by both the task
                            // and the consumer; they start as 0 and null before the import runs.
                            String[] importError={null};
                            activity.dataManager.runWorking("Importing CSV file…",new CsvImportTask(csvUri,activity,importCount,importError),new CsvImportResultConsumer(csvUri,activity,importCount,importError));
                        }
                    }
                }
                break;
            }
            case 5: {
                int[] markers=MainActivity.menuItemIds;
                AppLogger.debug(TAG, "Health Connect permission dialog completed");
                ActivityActionTask onComplete;
                onComplete=new ActivityActionTask(activity,9);
                // This matches the swipe-refresh check but uses completion task 9, and it runs
                // whatever result code the dialog returned.
                new Thread(
                        new DeviceListLoader(activity,onComplete,1),
                        "hc-permission-check").start();
                break;
            }
            case 9: {
                int[] markers=MainActivity.menuItemIds;
                if (result.getResultCode()==Activity.RESULT_OK) {
                    AppLogger.debug(TAG,"Method settings saved, triggering recalculation");
                    // Recalculation starts only on RESULT_OK.
                    activity.startPaiCalculation();
                }
                // The legend is refreshed whether or not the method settings were saved.
                activity.refreshLegendIfExpanded();
                break;
            }
            default: {
                int[] markers=MainActivity.menuItemIds;
                if (result.getResultCode()==Activity.RESULT_OK) {
                    AppLogger.debug(TAG,"Settings saved");
                    // After a save, task 1 runs on the background executor while loadDevices is
                    // called with task 2 as its follow-up step.
                    AppExecutors.getInstance().backgroundExecutor.execute(new ActivityActionTask(activity,1));
                    // reload devices/samples after a settings change
                    activity.loadDevices(new ActivityActionTask(activity, 2));
                }
                activity.refreshLegendIfExpanded();
                break;
            }
        }
    }

    /**
     * Logs from this class appear under the main screen's tag.
     */
    private static final String TAG = "MainActivity";
}
