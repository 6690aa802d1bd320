/*
 * Applies one boolean flag to one target, choosing among eleven branches by kind: cases 0 to 9,
 * plus a default for any other value. Each branch casts the target to its own type. Branches
 * finish or stop a recording service, toggle camera preview or a control, rearm a timer, show or
 * hide a view, feed a Consumer, and end a migration. Others switch live mode, run one live sharing
 * sync and reschedule it, swap between offline and online maps, or set sharing active.
 */
package app.camera;

import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import app.trends.DataManager;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import app.listeners2.DispatchTask;

import app.device.RecordingTask2;

import app.analysis.ActivityActionRunnable;
import app.analysis.ControllerTask;
import app.analysis.LiveSharingController;
import app.analysis.MapStateTask;
import app.analysis.RouteStyleCallback;
import app.analysis.MapHelper;
import app.analysis.LiveModeController;

import org.maplibre.android.maps.MapLibreMap;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.migration.MigrationActivity;
import org.cydarel.paiesque.recording.RecordingService;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

import app.chat.ZoneSegments;

import app.healthconnect.AppUtils;

import app.sharing.SharedRecordingRepository;

import app.log.AppLogger;

import app.chat.ChatRepository;

import media.store.MediaIndexLoader;

import app.concurrent.AppExecutors;

import app.toggle.ToggleOwner;
import app.toggle.TimerHolder;
import app.timer.TimerState;
import app.task.DelayedTask;

import app.core.MapViewHolder;

public final class UiUpdateTask implements Runnable {
    /**
     * Values 0 to 9 pick their own branch; anything else, such as 10 or -1, falls to the default
     * branch.
     */
    public final int kind;
    /**
     * Must be of the type that the chosen kind casts to, otherwise run throws ClassCastException.
     */
    public final Object target;
    public final boolean enabled;

    public UiUpdateTask(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    // The kind selects which target type receives the boolean flag.
    @Override
    public final void run() {
        switch (kind) {
            // Finishes a recording stop; the flag tells whether data was saved, and it picks the
            // toast text.
            case 6:
                final RecordingService recordingService = (RecordingService) this.target;
                final boolean saved = this.enabled;
                // Pending health uploads are flushed first, whether or not anything was saved.
                recordingService.healthUploader.flushPending();
                // Only a saved recording starts background RecordingTask2 mode 1 and syncs the
                // unsent days.
                if (saved) {
                    AppExecutors.getInstance().background.execute(new RecordingTask2(recordingService, 1));
                    recordingService.sessionManager.syncUnsentDays();
                }
                recordingService.cancelTickTask();
                recordingService.stopForeground(true);
                PowerManager.WakeLock wakeLock = recordingService.wakeLock;
                // The wake lock may be null or already released, so release is called only while
                // it is held; releasing an unheld reference-counted lock throws.
                if (wakeLock != null && wakeLock.isHeld()) {
                    recordingService.wakeLock.release();
                }
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(recordingService,
                        saved ? "Recording saved" : "Recording stopped (no GPS data)",
                        0).show();
                recordingService.notifyListeners(false, false);
                recordingService.pendingHeartRates.remove(Long.valueOf(-999L));
                // The starting flag is cleared last, after every cleanup step above has run.
                recordingService.starting.set(false);
                break;
            case 0:
                final CameraState targetState = (CameraState) this.target;
                boolean enabled = this.enabled;
                targetState.previewHolder.setPreviewActive(enabled);
                break;
            case 1:
                final ToggleOwner owner = (ToggleOwner) this.target;
                boolean enabledFlag = this.enabled;
                owner.control.setEnabled(enabledFlag);
                break;
            case 2:
                // Stores the flag on the timer state. A stopped timer is only updated. A running
                // one loses every pending callback and message on its handler, and its task is
                // re-posted with a fresh 300000 ms (five minute) delay only when enabled. So
                // disabling cancels the countdown and enabling restarts it.
                final TimerHolder timerHolder = (TimerHolder) this.target;
                boolean enabledFlag3 = this.enabled;
                TimerState timerState = (TimerState) timerHolder.state;
                timerState.enabled = enabledFlag3;
                if (timerState.running) {
                    Handler handler = (Handler) timerState.handler;
                    handler.removeCallbacksAndMessages(null);
                    if (timerState.enabled) {
                        handler.postDelayed((DelayedTask) timerState.task, 300000L);
                    }
                }
                break;
            case 3:
                // A null view is left untouched. Disabling clears its click listener and
                // clickability before hiding it with GONE, so it takes no layout space.
                final View button = (View) ((DataManager) this.target).helper;
                boolean enabledFlag2 = this.enabled;
                if (enabledFlag2 && button != null) {
                    button.setVisibility(View.VISIBLE);
                } else if (button != null) {
                    button.setOnClickListener(null);
                    button.setClickable(false);
                    button.setVisibility(View.GONE);
                }
                break;
            case 4:
                boolean checked = this.enabled;
                ((Consumer) this.target).accept(checked);
                break;
            case 5:
                // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity before this
                // activity finishes; on failure the screen stays and shows a message.
                final MigrationActivity activity = (MigrationActivity) this.target;
                final boolean success = this.enabled;
                if (success) {
                    activity.startActivity(
                            new Intent(activity, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    activity.finish();
                } else {
                    activity.statusText.setText("Migration failed. Please restart the app.");
                }
                return;
            case 7:
                // Live mode changes only when the flag differs from recordingMode. For example,
                // true with recordingMode false enters live mode, false with it true exits, and a
                // matching pair does nothing.
                LiveModeController liveModeCtrl = (LiveModeController) target;
                final boolean enabled2 = this.enabled;
                AnalysisActivity activity3 = liveModeCtrl.analysisActivity;
                if (enabled2 && !liveModeCtrl.recordingMode) {
                    activity3.enterLiveMode();
                    break;
                }
                if (!enabled2 && liveModeCtrl.recordingMode) {
                    activity3.exitLiveMode();
                    break;
                }
                break;
            case 8:
                final LiveSharingController liveHelper = (LiveSharingController) this.target;
                boolean enabled3 = this.enabled;
                try {
                    // A break here still runs the finally block, so with sharing disabled, running
                    // is cleared and the next pass may still be scheduled.
                    if (!liveHelper.activity.settings.isSharingEnabled()) {
                        break;
                    }
                    // Media entries are loaded and synced into the set of valid keys; stored
                    // devices whose keys are not in that set are deleted.
                    final HashSet validKeys = liveHelper.syncLiveSharing(
                            MediaIndexLoader.loadEntries(liveHelper.activity));
                    SharedRecordingRepository.getInstance(liveHelper.activity)
                            .deleteDevicesNotIn(validKeys);
                    // If the current sharing key is no longer valid, activity action 9 is posted
                    // to the UI thread and the key is cleared, so task 7 below is skipped.
                    if (liveHelper.sharingKey != null && !validKeys.contains(liveHelper.sharingKey)) {
                        final AnalysisActivity analysisActivity = liveHelper.activity;
                        Objects.requireNonNull(analysisActivity);
                        analysisActivity
                                .runOnUiThread(new ActivityActionRunnable(analysisActivity, 9));
                        liveHelper.sharingKey = null;
                    }
                    final app.sharing.HistorySharingHelper repository = liveHelper.sharingState;
                    if (repository != null) {
                        liveHelper.activity.sharingController.syncClient.refresh(false,
                                new DispatchTask(liveHelper, 29, repository));
                    }
                    // ControllerTask 6 is posted on every successful pass; task 7 is posted only
                    // while a valid key remains.
                    liveHelper.activity.runOnUiThread(new ControllerTask(liveHelper, 6));
                    if (liveHelper.sharingKey != null) {
                        liveHelper.activity.runOnUiThread(new ControllerTask(liveHelper, 7));
                    }
                    break;
                } catch (final Exception ex) {
                    // Errors are logged and swallowed, so the finally block still reschedules.
                    AppLogger.error("LiveSharingHelper", "Error fetching group for live sharing", ex);
                } finally {
                    // Whether the pass finished, broke early or failed, running is reset. A new
                    // ControllerTask 5 is stored and posted after getIntervalMillis only when the
                    // flag is true and the helper is still active.
                    liveHelper.running.set(false);
                    if (enabled3 && liveHelper.active) {
                        liveHelper.pendingRunnable = new ControllerTask(liveHelper, 5);
                        liveHelper.handler.postDelayed(liveHelper.pendingRunnable,
                                liveHelper.getIntervalMillis());
                    }
                }
                break;
            case 9:
                // True switches to the offline map and false to the online map; setVisibility 8 is
                // GONE and 0 is VISIBLE.
                final MapHelper mapHelper = (MapHelper) this.target;
                final boolean enabledFlag4 = this.enabled;
                if (enabledFlag4) {
                    mapHelper.onlineView.setVisibility(8);
                    mapHelper.offlineMapView.setVisibility(0);
                    // The offline file opens only if it is set and exists; otherwise hasCentered
                    // is reset and the offline view stays empty.
                    if (mapHelper.offlineMapFile != null && mapHelper.offlineMapFile.exists()) {
                        mapHelper.offlineHelper.open(mapHelper.offlineMapFile,
                                new MapStateTask(mapHelper, 6));
                    } else {
                        mapHelper.hasCentered = false;
                    }
                } else {
                    mapHelper.offlineHelper.close();
                    mapHelper.offlineMapView.setVisibility(8);
                    mapHelper.onlineView.setVisibility(0);
                    // Applies the analysis server transform to the online map, with MapStateTask 0
                    // as the callback.
                    mapHelper.controller.applyTransform(mapHelper.getAnalysisServer(), new MapStateTask(mapHelper, 0));
                    mapHelper.hasCentered = false;
                    // Samples and thresholds are needed to redraw the route, and only while
                    // location is not wanted. The thresholds array must hold at least three
                    // entries, read as the low, mid and high zone bounds.
                    if (mapHelper.samples != null && mapHelper.zoneThresholds != null
                            && !mapHelper.locationWanted) {
                        MapViewHolder renderer = mapHelper.locationHelper;
                        List samples = mapHelper.samples;
                        int[] thresholds = mapHelper.zoneThresholds;
                        int lowZone = thresholds[0];
                        int midZone = thresholds[1];
                        int highZone = thresholds[2];
                        renderer.samples = samples;
                        // Zone segments are built only for non-empty samples, and the map style is
                        // fetched asynchronously so RouteStyleCallback draws them once it is
                        // ready.
                        if (samples != null && !samples.isEmpty()) {
                            ZoneSegments style = AppUtils.buildZoneSegments(
                                    (List) renderer.samples, lowZone, midZone, highZone);
                            ((MapLibreMap) renderer.map).getStyle(new RouteStyleCallback(renderer, style, null));
                        }
                    } else if (mapHelper.lastLocation != null && !mapHelper.locationWanted) {
                        // Without a route, the camera moves to the last known location, if there
                        // is one and location is not wanted.
                        mapHelper.moveCamera(mapHelper.lastLocation.getLatitude(),
                                mapHelper.lastLocation.getLongitude());
                    }
                }
                // The chosen mode is persisted under offline_mode in both directions, even when
                // the offline file was missing.
                mapHelper.preferences.putGeneralBoolean("offline_mode", enabledFlag4);
                break;
            default:
                // Reached by every kind not matched above.
                final SharingSettingsActivity settingsActivity = (SharingSettingsActivity) this.target;
                final boolean sharingEnabled = this.enabled;
                settingsActivity.settings.setSharingActive(sharingEnabled);
                break;
        }
    }
}
