/*
 * Hands a freshly bound Android service to one of four hosts, chosen by kind, and clears the
 * matching references when the service goes away. For kind 0, RecordingService goes to
 * RecordingActivity, which either restores an active session's devices and controls or starts GPS,
 * BLE discovery and two delayed tasks. For kind 1, a LiveRecordingManager gets the service and a
 * copy of its buffered heart rates. For kind 2, MapDownloadService reaches MapSettingsFragment
 * through StreamHolder and FragmentHolder, and the download rows are rebuilt. Any other kind wires
 * RecordingService into AnalysisActivity and its controllers. Both callbacks cast target without
 * checks, so target must be the type its kind expects.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.MapDownloadService;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

import app.analysis.DownloadServiceBinder;
import app.analysis.LabelledSelection;
import app.analysis.LiveRecordingManager;
import app.analysis.MapSettingsFragment;
import app.analysis.SessionHolder;
import app.analysis.AnalysisSessionController;
import app.analysis.DeviceListController;
import app.analysis.StreamHolder;
import app.chart.ActionClickListener;
import app.concurrent.AppExecutors;
import app.dispatch2.DispatchRunnable;
import app.holder.FragmentHolder;
import app.log.AppLogger;
import app.ui.ChartView;

/**
 * Service connection shared by several screens.
 *
 * <p>{@code kind} selects which service is bound and how {@code target}
 * receives it.
 */
public final class ServiceConnector implements ServiceConnection {

    /**
     * Values 0, 1 and 2 have their own branches in both callbacks, and any other value takes the
     * default branch, so kind and target must be chosen together.
     */
    public final int kind;
    /**
     * Cast per kind: RecordingActivity for 0, LiveRecordingManager for 1, and a StreamHolder for 2
     * and every other value.
     */
    public final Object target;

    public ServiceConnector(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        switch (kind) {
            case 0: {
                // The cast succeeds only when the bound service returns a RecordingBinder, whose
                // service field holds the RecordingService instance.
                RecordingBinder binder = (RecordingBinder) service;
                RecordingActivity activity = (RecordingActivity) target;
                activity.recordingService = binder.service;
                // The activity is registered as a listener before the restore logic below runs.
                activity.recordingService.addListener(activity);
                activity.bound = true;
                AppLogger.debug("RecordingActivity", "Service bound");
                // This static flag chooses between restoring a session that is already running and
                // a fresh start that begins GPS and BLE discovery.
                if (RecordingService.recordingActive) {
                    RecordingActivity recordingActivity = activity;
                    recordingActivity.recording = true;
                    Set<DeviceInfo2> participants = recordingActivity.recordingService.participants;
                    // Pausing the tracker batches changes: clearing and re-adding devices while
                    // paused only sets changedWhilePaused, so the listener fires once at most, at
                    // the unpause step, instead of once per device.
                    recordingActivity.deviceTracker.paused = true;
                    DeviceSetTracker trackController = recordingActivity.deviceTracker;
                    // An empty tracker is left as it is, so a first bind with no devices marks
                    // nothing as changed.
                    if (!trackController.keys.isEmpty()) {
                        trackController.keys.clear();
                        if (trackController.paused) {
                            trackController.changedWhilePaused = true;
                        } else {
                        ActivityResultHandler callback = trackController.listener;
                        if (callback != null) {
                            RecordingActivity topologyReconciler = callback.activity;
                            topologyReconciler.onDevicesChanged();
                        }
                        }
                    }

                    // Every participant is tracked again by name and id, but only those with a BLE
                    // address get a DeviceEntry in deviceEntries.
                    for (DeviceInfo2 device : participants) {
                        recordingActivity.deviceTracker.addDevice(device.name, device.deviceId);

                        String address = device.bleAddress;
                        if (address != null) {
                            recordingActivity.deviceEntries.put(address,
                                    new DeviceEntry(device.name, address, 0));
                        }
                    }

                    DeviceSetTracker trackController2 = recordingActivity.deviceTracker;
                    trackController2.paused = false;
                    // The flag is reset before the listener runs, so exactly one change
                    // notification covers the whole batch above.
                    if (trackController2.changedWhilePaused) {
                        trackController2.changedWhilePaused = false;
                        ActivityResultHandler callback = trackController2.listener;
                        if (callback != null) {
                            RecordingActivity topologyReconciler = callback.activity;
                            topologyReconciler.onDevicesChanged();
                        }
                    }

                    // onDevicesChanged is also called directly here, whether or not the tracker
                    // had a listener or any changes.
                    recordingActivity.updateControls();
                    recordingActivity.onDevicesChanged();
                    recordingActivity.sessionStarted = true;
                    // The UI follows the service's paused flag, so a paused session shows PAUSED
                    // and a running one shows RECORDING.
                    recordingActivity.paused = recordingActivity.recordingService.paused;
                    recordingActivity.applyRecordingState(recordingActivity.paused ? RecordingState.PAUSED : RecordingState.RECORDING);
                    // The start/pause button stays disabled when this branch ends, and the updater
                    // built with 1 runs afterwards on the UI handler.
                    recordingActivity.startPauseButton.setEnabled(false);
                    recordingActivity.delayedUpdate = new RecordingUiUpdater(recordingActivity, 1);
                    recordingActivity.uiHandler.post(recordingActivity.delayedUpdate);
                } else {
                    ((RecordingActivity) target).recordingService.startGps();
                    ((RecordingActivity) target).scheduleUiUpdate();
                    RecordingActivity recordingActivity = (RecordingActivity) target;
                    // Without BLE permissions no scan starts and RecordingTask 7 is not run, but
                    // the two delayed tasks below are still scheduled.
                    if (recordingActivity.hasBlePermissions()) {
                        BluetoothManager bleManager = (BluetoothManager) recordingActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter btAdapter = bleManager.getAdapter();

                        // A null adapter is handled the same as Bluetooth being switched off.
                        if (btAdapter != null && btAdapter.isEnabled()) {
                            AppLogger.debug("RecordingActivity", "handlePostBind: Bluetooth on, starting BLE discovery");
                            try {
                                // A SecurityException is caught so that a missing runtime
                                // permission does not stop the bind, and task 7 still runs.
                                recordingActivity.bleManager.startScan();
                            } catch (SecurityException se) {
                                AppLogger.warn("RecordingActivity", "Cannot start BLE discovery: " + se.getMessage());
                            }
                            // RecordingTask 7 runs on the shared executor in both the Bluetooth-on
                            // and Bluetooth-off branches.
                            AppExecutors.getInstance().executor.execute(new RecordingTask(recordingActivity, 7));
                        } else {
                            AppLogger.debug("RecordingActivity", "handlePostBind: Bluetooth off, requesting user to enable");
                            Toast.makeText(recordingActivity, "Bluetooth is off \u2013 heart rate unavailable. GPS recording works.", Toast.LENGTH_LONG).show();
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            try {
                                // Devices with no activity for the enable request throw
                                // ActivityNotFoundException; it is only logged, and GPS recording
                                // goes on.
                                recordingActivity.permissionLauncher.launch(enableIntent);
                            } catch (ActivityNotFoundException e) {
                                AppLogger.warn("RecordingActivity", "Cannot request Bluetooth enable \u2013 continuing without BLE");
                            }
                            AppExecutors.getInstance().executor.execute(new RecordingTask(recordingActivity, 7));
                        }
                    } else {
                        AppLogger.warn("RecordingActivity", "handlePostBind: missing BLE permissions");
                    }
                    ((RecordingActivity) target).stopTask = new RecordingFinishTask(this, 0);
                    new Handler(Looper.getMainLooper()).postDelayed(((RecordingActivity) target).stopTask, 2500L);
                    ((RecordingActivity) target).finishTask = new RecordingFinishTask(this, 1);
                    new Handler(Looper.getMainLooper()).postDelayed(((RecordingActivity) target).finishTask, 10500L);
                }
                break;
            }

            case 1: {
                RecordingBinder binder = (RecordingBinder) service;
                LiveRecordingManager host = (LiveRecordingManager) target;
                // The service reference is set before listening is enabled and the listener is
                // added.
                host.recordingService = binder.service;
                host.listening = true;
                host.recordingService.addListener(host);

                // The session and pause flags are copied once, at bind time, from the service.
                host.recording = host.recordingService.sessionActive;
                host.paused = host.recordingService.paused;

                // Copy the buffered values, then continue on a background thread
                LiveRecordingManager host2 = (LiveRecordingManager) target;
                RecordingService rs = host2.recordingService;
                // The ArrayList constructor copies the buffered values at this moment, so later
                // changes to the service's map do not change the list handed to the background
                // task.
                host2.pendingEvents = new ArrayList<>(rs.pendingHeartRates.values());
                // DispatchRunnable 7 gets this connector and runs on the shared executor, off the
                // binder callback thread.
                AppExecutors.getInstance().executor.execute(new DispatchRunnable(7, this));

                // Polling starts only for a session that is active and not paused; otherwise it is
                // left off.
                if (host2.recording && !host2.paused) {
                    host2.startPolling();
                }
                break;
            }

            case 2: {
                DownloadServiceBinder binder = (DownloadServiceBinder) service;
                StreamHolder binderHolder = (StreamHolder) target;
                // failed is set true on connect and false on disconnect, so it follows whether
                // codec holds a live service.
                binderHolder.codec = binder.service;
                binderHolder.failed = true;
                AppLogger.debug("MapDownloadBinder", "Service connected");

                // finder is expected to be a FragmentHolder whose target is the
                // MapSettingsFragment that owns the downloads UI.
                FragmentHolder holder = (FragmentHolder) binderHolder.finder;
                MapDownloadService host3 = (MapDownloadService) binderHolder.codec;
                MapSettingsFragment frag = (MapSettingsFragment) holder.target;
                frag.downloadService = host3;
                SessionHolder cb = frag.serviceCallback;
                // The fragment's callback is added to the service's progress listeners, so it
                // hears progress for downloads already running.
                host3.progressListeners.add(cb);

                // Restore UI for active downloads
                MapDownloadService svc = host3;
                // A null container means the fragment has no view yet, so the row rebuild and
                // progress updates are skipped.
                if (frag.downloadsContainer != null) {
                    ConcurrentHashMap<String, LabelledSelection> active = svc.activeDownloads;
                    // All rows are removed first, so the tag check below only compares against
                    // rows added earlier in this same loop.
                    frag.downloadsContainer.removeAllViews();
                    for (Map.Entry<String, LabelledSelection> dl : active.entrySet()) {
                        String dlName = dl.getKey();
                        LabelledSelection state = dl.getValue();
                        // Add if not already shown
                        if (frag.downloadsContainer != null) {
                            boolean found = false;
                            for (int i = 0; i < frag.downloadsContainer.getChildCount(); i++) {
                                View child = frag.downloadsContainer.getChildAt(i);
                                // Rows are matched by their tag, which is set to the download name
                                // when each row is built.
                                if (child.getTag() != null && child.getTag().equals(dlName)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                LinearLayout item = new LinearLayout(frag.requireContext());
                                item.setOrientation(LinearLayout.VERTICAL);
                                item.setPadding(0, 8, 0, 8);
                                // Tagging the row with the download name lets the duplicate check
                                // above find it.
                                item.setTag(dlName);

                                LinearLayout titleRow = new LinearLayout(frag.requireContext());
                                titleRow.setOrientation(LinearLayout.HORIZONTAL);
                                titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                TextView title = new TextView(frag.requireContext());
                                title.setText(dlName);
                                // Zero width with weight 1 lets the title take the space the
                                // cancel button leaves, which keeps the button at the row's end.
                                title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                titleRow.addView(title);
                                Button cancelBtn = new Button(frag.requireContext());
                                cancelBtn.setText("Cancel");
                                cancelBtn.setMinWidth(0);
                                cancelBtn.setMinHeight(0);
                                cancelBtn.setPadding(16, 8, 16, 8);
                                // The click listener gets action 6 and the download name, so each
                                // row's button targets its own download.
                                cancelBtn.setOnClickListener(new ActionClickListener(frag, 6, dlName));
                                titleRow.addView(cancelBtn);
                                item.addView(titleRow);

                                // The horizontal bar style is passed as the default style
                                // attribute; max 100 matches the percentage computed below.
                                ProgressBar bar = new ProgressBar(frag.requireContext(), null, 
                                        android.R.attr.progressBarStyleHorizontal);
                                bar.setMax(100);
                                bar.setProgress(0);
                                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                barParams.topMargin = 4;
                                bar.setLayoutParams(barParams);
                                item.addView(bar);

                                TextView status = new TextView(frag.requireContext());
                                status.setText("Starting...");
                                status.setTextSize(12);
                                status.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                item.addView(status);

                                frag.downloadsContainer.addView(item);
                            }
                        }
                        // Update progress
                        if (state.selectedIndex > 0) {
                            // 100L makes the product long, so large byte counts do not overflow
                            // int; for example, 512 of 2048 gives 51200 / 2048 = 25 percent.
                            int pct = (int) (state.pickCount * 100L / state.selectedIndex);
                            frag.updateDownloadProgress(pct, state.selectedIndex, dlName,
                                    state.pickCount + " / " + state.selectedIndex);
                        } else {
                            // With no known total, -1 is passed for both the percentage and the
                            // total, and the label shows only the byte count.
                            frag.updateDownloadProgress(-1, -1, dlName,
                                    state.pickCount + " bytes");
                        }
                    }
                }
                break;
            }

            default: {
                RecordingBinder binder = (RecordingBinder) service;
                StreamHolder binderHolder = (StreamHolder) target;
                binderHolder.codec = binder.service;
                binderHolder.failed = true;
                AppLogger.debug("RecordingServiceBinder", "Service connected");

                StreamHolder serviceHolder = (StreamHolder) target;
                // For this kind, finder is expected to be a FragmentHolder whose target is the
                // AnalysisActivity.
                AnalysisActivity outer = ((AnalysisActivity) ((FragmentHolder) serviceHolder.finder).target);
                RecordingService svc = (RecordingService) serviceHolder.codec;
                outer.recordingService = svc;
                AppLogger.debug("AnalysisActivity", "onServiceConnected: binding to RecordingService");
                AnalysisSessionController trackController3 = outer.trackController;
                // Each controller is checked for null and gets the service only if the activity
                // has already created it.
                if (trackController3 != null) trackController3.recordingService = svc;
                DeviceListController rvc = outer.trackLoader;
                if (rvc != null) rvc.recordingService = svc;

                // Register the live mode controller as listener
                if (outer.liveModeController != null) {
                    // If liveModeController is still null, no listener is registered on this path
                    // and only a warning is logged.
                    outer.recordingService.addListener(outer.liveModeController);

                    // If recording is still running and live mode is off,
                    // enter it now
                    if (outer.recordingService.sessionActive && !outer.liveMode) {
                        outer.enterLiveMode();
                    }
                } else {
                    AppLogger.warn("AnalysisActivity", "onServiceConnected: liveModeController not ready yet");
                }

                // liveMode is read after the possible enterLiveMode call, so the chart is bound
                // only if live mode is on at this point.
                if (outer.liveMode) {
                    ChartView chart = outer.deviceSpinnerController;
                    if (chart != null) {
                        chart.bindRecordingService(outer.recordingService);
                    }
                }
                if (outer.trackLoader != null) {
                    // The device list is refreshed after the service has been handed to it above.
                    outer.trackLoader.refresh();
                }
                break;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (kind) {
            case 0: {
                RecordingActivity recordingActivity = (RecordingActivity) target;
                // Only the bound flag is cleared; recordingService keeps its reference and the
                // activity stays registered as a listener.
                recordingActivity.bound = false;
                AppLogger.debug("RecordingActivity", "Service unbound");
                break;
            }
            case 1: {
                LiveRecordingManager host = (LiveRecordingManager) target;
                host.listening = false;
                // Clearing the reference makes later code in the manager see that no service is
                // available.
                host.recordingService = null;
                break;
            }

            case 2: {
                StreamHolder binderHolder = (StreamHolder) target;
                // This undoes the connect step, setting failed to false and dropping the service
                // reference, before the fragment's reference is also cleared.
                binderHolder.failed = false;
                binderHolder.codec = null;
                AppLogger.debug("MapDownloadBinder", "Service disconnected");
                ((MapSettingsFragment) ((FragmentHolder) binderHolder.finder).target).downloadService = null;
                break;
            }

            default: {
                StreamHolder binderHolder = (StreamHolder) target;
                binderHolder.failed = false;
                binderHolder.codec = null;
                AppLogger.debug("RecordingServiceBinder", "Service disconnected");
                AnalysisActivity outer = ((AnalysisActivity) ((FragmentHolder) binderHolder.finder).target);
                AnalysisActivity analysisActivity = outer;
                // Only the activity's own field is cleared; trackController and trackLoader keep
                // the service references they were given on connect.
                analysisActivity.recordingService = null;
                AppLogger.debug("AnalysisActivity", "onServiceDisconnected: service unbound");
                break;
            }
        }
    }
}
