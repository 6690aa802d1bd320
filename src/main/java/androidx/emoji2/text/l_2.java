package androidx.emoji2.text;

import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.analysis.ActivityActionRunnable;
import app.analysis.AnalysisSessionController;
import app.analysis.LiveModeController;
import app.analysis.MapDownloadTask;
import app.analysis.MapHelper;
import app.analysis.ToastErrorTask;
import app.device.DeviceInfo2;
import app.log.AppLogger;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.MapDownloadService;

/**
 * Not emoji2: the app's merged Runnable, target plus two arguments, the job chosen by kind.
 * Kind 5 of the setup assistant takes the chosen backup file into the draft (UI thread).
 * Kinds of the Trends screen: 14 acts on the Health Connect permission state, 15 applies the
 * finished setup assistant (both on the UI thread).
 * Kinds of the analysis screen:
 * 16 asks how to share the loaded visible range (group or personal link), then uploads it;
 * 17 writes the export files to the chosen folder (background), then reports on the UI thread;
 * 19 remembers a shared device chosen as the selection (background);
 * 20 hands freshly loaded live samples to the live-mode controller (UI thread);
 * 21 loads the live status of a shared device just chosen (background);
 * 23 stores the status of a shared device found in the group index (background);
 * 24 reports a map download that failed after every attempt (main thread);
 * 25 draws the track again once the offline map file has been reloaded (main thread).
 * 27 loads the live status of the shown shared device (background);
 * 28 tests a server from the server editor and shows the answer (background, then UI thread).
 * Kinds of the recording screen: 6 opens the GATT connection to a sensor (BLE worker);
 * 8 applies the altitude recalibration result (UI thread).
 */
public final class l_2 implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final int kind;

    public l_2(Object target, Object first, Object second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 16: {
                // UI thread: first is the shown device, second its samples in the visible range.
                AnalysisActivity activity = (AnalysisActivity) target;
                android.widget.RadioGroup scope = new android.widget.RadioGroup(activity);
                scope.setPadding(48, 16, 48, 0);
                android.widget.RadioButton groupRadio = new android.widget.RadioButton(activity);
                groupRadio.setText("Group link (opens all public shares in the group)");
                scope.addView(groupRadio);
                android.widget.RadioButton personalRadio = new android.widget.RadioButton(activity);
                personalRadio.setText("Personal link (only your own shares)");
                scope.addView(personalRadio);
                personalRadio.setChecked(true);
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                        .setTitle("Share visible range?")
                        .setMessage(((ArrayList) second).size() + " samples")
                        .setView(scope)
                        .setPositiveButton("Share", new app.device.ConfirmClickListener(activity, first, second, personalRadio, 2))
                        .setNegativeButton("Cancel", null)
                        .show();
                return;
            }
            case 17: {
                AnalysisActivity activity = (AnalysisActivity) target;
                Uri treeUri = (Uri) first;
                String baseName = (String) second;
                DeviceInfo2 device = activity.pendingSession;
                ArrayList samples = activity.pendingItems;
                try {
                    activity.exportTrackFiles(treeUri, baseName, device, samples);
                    activity.runOnUiThread(new ActivityActionRunnable(activity, 7));
                } catch (Exception e) {
                    AppLogger.error("AnalysisActivity", "Export failed", e);
                    activity.runOnUiThread(new ToastErrorTask(activity, e, 2));
                }
                return;
            }
            case 19: {
                AnalysisSessionController controller = (AnalysisSessionController) target;
                controller.settings.putStringSetting("analysis_last_device_type", "remote", "general");
                controller.settings.putStringSetting("analysis_last_remote_uuid", (String) first, "general");
                controller.settings.putStringSetting("analysis_last_remote_name", (String) second, "general");
                return;
            }
            case 20: {
                LiveModeController controller = (LiveModeController) target;
                DeviceInfo2 session = (DeviceInfo2) first;
                // Samples loaded for a session that is no longer shown are dropped.
                DeviceInfo2 current = controller.sessionSource.currentDevice();
                if (current != null && current.deviceId == session.deviceId) {
                    controller.updateSamples((ArrayList) second);
                }
                return;
            }
            case 24: {
                MapDownloadService service = (MapDownloadService) target;
                String fileName = (String) first;
                Exception error = (Exception) second;
                String reason = error != null ? error.getMessage() : "unknown error";
                AppLogger.error("MapDownloadService", "Map download failed: " + fileName + ": " + reason);
                Toast.makeText(service, "Download failed: " + fileName + " (" + reason + ")", Toast.LENGTH_LONG).show();
                // Drops the row from any open map settings dialog and updates the notification.
                new MapDownloadTask(service, fileName, 2).run();
                return;
            }
            case 27: {
                // Live status of the shown shared device: first is the user uuid, second the
                // device name.
                ((app.core.DeviceRegistry) target).load((String) first, (String) second);
                return;
            }
            case 21: {
                // Live status of the shared device just chosen (background): first is the user
                // uuid, second the device name; shown in the analysis screen's live-status panel.
                app.core.DeviceRegistry registry = ((app.analysis.LiveSharingController) target).activity.liveStatusController;
                if (registry != null) {
                    registry.load((String) first, (String) second);
                }
                return;
            }
            case 28: {
                // Server test of the server editor (background): first is the server as entered,
                // second the label the answer is shown in (UI thread).
                app.server.ServerSettingsPresenter presenter = (app.server.ServerSettingsPresenter) target;
                String answer = app.health.HealthSharingHelper.testServerConnection(presenter.activity, (app.health.ServerConfig) first);
                android.widget.TextView label = (android.widget.TextView) second;
                presenter.activity.runOnUiThread(() -> label.setText(answer));
                return;
            }
            case 23: {
                // Stores the status of a shared device from the group index (background): first
                // is the MediaEntry, second its display name.
                ((app.sharing.SharedRecordingRepository) target).setStatus((media.store.MediaEntry) first, (String) second);
                return;
            }
            case 5: {
                // Setup assistant, UI thread: the backup file just chosen (first its Uri, second
                // its name) goes into the draft, and the data step shows it.
                org.cydarel.paiesque.onboarding.SetupWizardActivity wizard = (org.cydarel.paiesque.onboarding.SetupWizardActivity) target;
                if (wizard.isFinishing() || wizard.isDestroyed() || wizard.draft == null) return;
                wizard.draft.backupUri = first.toString();
                wizard.draft.backupName = (String) second;
                if (wizard.draftSaver != null) wizard.draftSaver.run();
                return;
            }
            case 14: {
                // Trends screen, UI thread, after the Health Connect permission check of a pull to
                // refresh or a sync: first is the permission state, second the step to run with
                // access (import and calculation). Without access the permissions are requested;
                // their result checks again and then calculates.
                org.cydarel.paiesque.MainActivity activity = (org.cydarel.paiesque.MainActivity) target;
                app.healthconnect.HealthPermissionState state = (app.healthconnect.HealthPermissionState) first;
                if (state == app.healthconnect.HealthPermissionState.NOT_AVAILABLE) {
                    activity.progressView.postStatus("Health Connect is not available on this phone");
                } else if (state == app.healthconnect.HealthPermissionState.NOT_GRANTED
                        && second instanceof app.background.ActivityActionTask && ((app.background.ActivityActionTask) second).action == 9) {
                    // The check after the request itself: the user said no, so no second request.
                    activity.progressView.postStatus("Health Connect access was not granted");
                } else if (state == app.healthconnect.HealthPermissionState.NOT_GRANTED) {
                    AppLogger.debug("MainActivity", "Health Connect access not granted: asking for it");
                    activity.healthPermissionLauncher.launch(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
                            .createIntent(activity, activity.sessionHelper.j().toArray(new String[0])));
                } else if (second != null) {
                    ((Runnable) second).run();
                }
                return;
            }
            case 15: {
                // Trends screen, UI thread, once the setup assistant's answers are stored: first is
                // the reloaded chart settings, second the draft. The data source then fills the
                // database: 0 imports from Health Connect, 1 restores the chosen backup, 2 (chest
                // strap only) loads the devices recorded so far.
                org.cydarel.paiesque.MainActivity activity = (org.cydarel.paiesque.MainActivity) target;
                app.listeners2.SetupProfile draft = (app.listeners2.SetupProfile) second;
                activity.currentDataset = (app.share.ChartSettings) first;
                new app.tasks.DataManagerTask(activity.progressView, false, 3).run();
                // The chart and the method button show the method and layers just chosen.
                if (activity.chartView != null) {
                    activity.methodSelector.setMode(activity.currentDataset.trimpMethod);
                    new app.background.ChartUpdateRunnable(activity, activity.currentDataset, 2).run();
                }
                if (draft.dataSource == 1 && draft.backupUri != null) {
                    activity.dataManager.runWorking(activity.getString(org.cydarel.paiesque.R.string.toast_starting_backup_import),
                            new app.background.BackupTask(activity, Uri.parse(draft.backupUri), 0), new app.background.ResultHandler(activity, 0));
                } else if (draft.dataSource == 0) {
                    new Thread(new app.background.DeviceListLoader(activity, new app.background.ActivityActionTask(activity, 12), 1),
                            "hc-permission-check").start();
                } else {
                    activity.loadDevices(new app.background.ActivityActionTask(activity, 16));
                }
                return;
            }
            case 25: {
                MapHelper helper = (MapHelper) target;
                List samples = (List) first;
                int[] thresholds = (int[]) second;
                if (samples != null && thresholds != null) {
                    helper.plotSamples(samples, thresholds);
                }
                return;
            }
            case 6: {
                // Opens the GATT connection to a chosen sensor (BLE worker thread): first is the
                // address, second the name. Callbacks come on the worker handler; the connect
                // attempt ends in onConnectionStateChange.
                app.device.BleHeartRateManager manager = (app.device.BleHeartRateManager) target;
                String address = (String) first;
                android.bluetooth.BluetoothGatt gatt = manager.bluetoothAdapter.getRemoteDevice(address).connectGatt(manager.appContext,
                        false, manager.stateReceiver, android.bluetooth.BluetoothDevice.TRANSPORT_LE,
                        android.bluetooth.BluetoothDevice.PHY_LE_1M_MASK, manager.workerHandler);
                if (gatt == null) {
                    manager.connectingSet.remove(address);
                    manager.log(address, "connectGatt failed to start (null GATT)");
                } else {
                    manager.log(address, "Connecting to " + second);
                }
                return;
            }
            case 8: {
                // Altitude recalibration result (UI thread): first is the "Recalibrating altitude"
                // dialog, second the GPS-minus-barometer offsets taken; their mean becomes the
                // calibrated offset, applied as RecordingUiTask applies a baseline at start.
                org.cydarel.paiesque.recording.RecordingActivity activity = (org.cydarel.paiesque.recording.RecordingActivity) target;
                ((android.app.Dialog) first).dismiss();
                List offsets = (List) second;
                if (offsets.isEmpty()) {
                    Toast.makeText(activity, "Recalibration failed: no GPS/barometer samples", Toast.LENGTH_LONG).show();
                    return;
                }
                double sum = 0.0;
                for (Object offset : offsets) {
                    sum += (Double) offset;
                }
                double baseline = sum / offsets.size();
                activity.calibrator.baseline = baseline;
                org.cydarel.paiesque.recording.RecordingService service = activity.recordingService;
                if (service != null) {
                    service.baselinePressure = baseline;
                    service.baselineSet = true;
                    if (service.state != null) {
                        service.state.altitudeOffset = baseline;
                    }
                }
                AppLogger.info("RecordingActivity", "Altitude recalibrated from " + offsets.size() + " samples: offset=" + baseline);
                Toast.makeText(activity, "Altitude recalibrated", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
