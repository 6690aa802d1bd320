/*
 * Carries one action for a dialog button: the constructor stores an integer kind and a payload,
 * and onClick switches on the kind, casts the payload to the type that branch expects and acts on
 * it. Kinds 0 to 6 each expect a fixed payload type, such as a ScanCaptureController for 0 or a
 * ChatListActivity for 6, and any other kind treats the payload as an optional Runnable. A payload
 * of the wrong type for its kind throws ClassCastException when the button is clicked, not when
 * the listener is built.
 */
package app.dispatch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.work.WorkManager;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Arrays;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanOptions;

import app.background.ActivityActionTask;
import app.core.DeviceDao;
import app.device.BleDevice;
import app.device.BleDeviceInfoFragment;
import app.device.ChatDatabaseHelper;
import app.concurrent.AppExecutors;
import app.health.HealthSharingHelper;
import app.healthconnect.AppUtils;
import app.heartrate.ui.DeleteHeartRateFragment;
import app.log.AppLogger;
import app.trends.CoordinatorState;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;
import app.trends.TrendsJobCoordinator;
import app.trends.TrendsJobTask;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.analysis.OnlineMapBrowserActivity;
import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/**
 * Dialog click listener that runs the action selected by its kind tag on its payload.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; values 0 to 6 have their own action, and any other value
     * falls to the Runnable branch.
     */
    public final int kind;
    /**
     * Must match the type that the kind's branch casts to; null is only harmless for the Runnable
     * branch, which then does nothing.
     */
    public final Object payload;

    public DialogActionListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * The which argument is never read, so every button given this listener runs the same action.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            // Same action as kind 0 of CancelActionListener, so pressing OK and cancelling the
            // error dialog from ScanCaptureController.showError both finish the capture activity.
            case 0: {
                /* request dismissal or termination */
                final CaptureActivity activity = ((ScanCaptureController) this.payload).activity;
                activity.finish();
                break;
            }
            // Stops the hc_import work, resets the trends coordinator, wipes the stored data and
            // sends the user back to setup; if the DeviceDao's host is null, nothing happens.
            case 1:
                final MainActivity this_2 = (MainActivity) ((DeviceDao) this.payload).host;
                if (this_2 != null) {
                    /* cancel the import work and reset the trends coordinator */
                    final TrendsJobCoordinator coordinator = this_2.dataManager;
                    final Context coordinatorContext = coordinator.appContext;
                    WorkManager.getInstance(coordinatorContext).cancelUniqueWork("hc_import");
                    // The four coordinator fields are reset under the coordinator's own lock, so
                    // code that also synchronizes on it sees them change together, and
                    // publishState runs after the lock is released.
                    synchronized (coordinator) {
                        coordinator.phase = CoordinatorState.IDLE;
                        coordinator.statusText = "";
                        coordinator.errorMessage = null;
                        coordinator.retryAction = null;
                    }
                    coordinator.publishState();
                    AppExecutors.getInstance().executor.execute(new TrendsJobTask(coordinator, 1));
                    /* clear the data */
                    final Context context = (Context) this_2.appContainer.context;
                    AppLogger.debug("FileOperationsManager", "=== Starting deleteAllData ===");
                    // The wipe steps run in order: settings, database reset, import queue, chat
                    // data, then DataManager cleanup; any exception is logged and rethrown as a
                    // RuntimeException, so the later cleanup, the task with code 14, the UI reset
                    // and the setup launch are all skipped.
                    try {
                        final DataManager manager = DataManager.getInstance(context);
                        ((PaiesqueDbManager) manager.dbManager).clearSettings();
                        AppLogger.debug("FileOperationsManager", "Cleared all settings from database");
                        ((PaiesqueDbManager) manager.dbManager).resetDatabase();
                        AppLogger.debug("FileOperationsManager", "Reset paiesque database");
                        AppUtils.clearImportQueue(context);
                        AppLogger.debug("FileOperationsManager", "Cleared Health Connect import queue");
                        ChatDatabaseHelper.clearChatData(context);
                        AppLogger.debug("FileOperationsManager", "Cleared chat database");
                        manager.cleanupAfterDelete();
                        AppLogger.debug("FileOperationsManager", "Cleaned up DataManager state");
                        AppLogger.info("FileOperationsManager", "All data deleted successfully");
                    } catch (Exception e) {
                        AppLogger.error("FileOperationsManager", "Error during deleteAllData", e);
                        throw new RuntimeException("Failed to delete all data", e);
                    }
                    // cleanupAfterDelete runs a second time, here on the activity's own
                    // DataManager, and only when that field is not null.
                    final DataManager dataManager = this_2.appContainer;
                    if (dataManager != null) {
                        dataManager.cleanupAfterDelete();
                    }
                    AppExecutors.getInstance().executor.execute(new ActivityActionTask(this_2, 14));
                    /* set the ui accordingly */
                    this_2.currentDevice = null;
                    this_2.deviceList = null;
                    this_2.resetToolbarTitle();
                    AppLogger.debug("MainActivity",
                            "=== startInitializationFlow: setup assistant ===");
                    /* open the setup-assistant screen, once */
                    if (!this_2.setupWizardOpen) {
                        // The flag is set before launching, so a later click while it is still
                        // true does not start a second SetupWizardActivity.
                        this_2.setupWizardOpen = true;
                        this_2.setupWizardLauncher.launch(
                                new Intent(this_2, SetupWizardActivity.class));
                    }
                }
                break;
            case 2: {
                /* skip the setup wizard */
                final Activity activity = (SetupWizardActivity) this.payload;
                // Returns RESULT_OK with the boolean extra setup_skipped set to true, then
                // finishes the wizard.
                final Intent intent = new Intent();
                intent.putExtra("setup_skipped", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                break;
            }
            case 3:
                final BleDeviceInfoFragment this_3 = (BleDeviceInfoFragment) this.payload;
                // Clear diagnostics in memory
                if (this_3.bleManager != null && this_3.macAddress != null) {
                    // Runs only when the manager and MAC address are both set and the device is
                    // found; refreshContent below runs in every case.
                    BleDevice dev = this_3.bleManager.devices.get(this_3.macAddress);
                    if (dev != null) {
                        // Clearing the events and adding the CLEARED one under the device's lock
                        // means code synchronizing on the device sees either the old list or one
                        // holding only the confirmation event.
                        synchronized (dev) {
                            dev.events.clear();
                            // Add a confirmation event to the device
                            dev.addEvent("CLEARED", "Diagnostics cleared");
                        }
                        // Trigger update to reflect empty state
                        this_3.bleManager.notifyDeviceUpdated(this_3.macAddress);
                    }
                }
                this_3.refreshContent();
                break;
            case 4:
                // Requests POST_NOTIFICATIONS with request code 1001, the code a permission result
                // for this request comes back with.
                final OnlineMapBrowserActivity this_4 = ((OnlineMapBrowserActivity) this.payload);
                /* request the notification permission */
                HealthSharingHelper.requestPermissionsSafely(this_4,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                break;
            case 5:
                final DeleteHeartRateFragment this_5 = ((DeleteHeartRateFragment) this.payload);
                // dismiss the dialog
                this_5.dismiss();
                break;
            case 6:
                final ChatListActivity this_6 = (ChatListActivity) this.payload;
                ScanOptions options;
                /* configure options */
                options = new ScanOptions();
                // Limits the scanner to QR codes, turns the beep off and leaves orientation
                // unlocked; the scan is started through pickLauncher.
                options.setDesiredBarcodeFormats(Arrays.asList(new String[]{"QR_CODE"}));
                options.setPrompt("Scan the join code shown in a friend's Group info");
                options.setBeepEnabled(false);
                options.setOrientationLocked(false);
                this_6.pickLauncher.launch(options);
                break;
            // Every other kind, including negative ones, casts the payload to Runnable and skips
            // it when null.
            default:
                final Runnable callback = (Runnable) payload;
                if (callback != null) {
                    callback.run();
                }
                break;
        }
    }
}
