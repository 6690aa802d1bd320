/*
 * Carries one object plus an action index, and run() uses the index to pick one branch that casts
 * the object to the type that branch expects. A target that does not match its index therefore
 * fails with a ClassCastException only when run() executes. Several branches do blocking work and
 * then post their results to the UI thread through runOnUiThread: the upload queue loop, the
 * health permission query, the startup migrations, the server list load and the default share
 * branch. The other branches each make one or a few direct calls. Four longer branches live in
 * private helpers, and no state is shared beyond the two final fields.
 */
package app.dispatch2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kb.HrvSettingsDialogTask;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.future.FutureKt;

import app.device.ChatDatabaseHelper;
import app.device.RecordingRepository;
import app.device.ServiceConnector;
import app.device.UiUpdateTask;

import app.analysis.AnalysisSessionController2;
import app.analysis.ChartUpdateTask;
import app.analysis.LiveModeController;
import app.analysis.LiveRecordingManager;
import app.analysis.ResultCallback;
import app.analysis.UiActionTask;

import app.chart2.ChartController;
import app.ui.ChartView;
import app.chat.ChatRepository;
import app.codec.DatabaseMigrator;
import app.common.DateUtils2;
import app.core.ContentHelper;
import app.core.DeviceDao;
import app.core.SettingsStore;
import app.health.GroupStore;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.health.ServerStatus;
import app.healthconnect.HealthPermissionQuery;
import app.healthconnect.HealthPermissionState;
import app.healthconnect.HeartRateStreamer;
import app.healthsdk.ForegroundCallbackProxy;
import app.heartrate.ui.DeleteHeartRateFragment;
import app.log.AppLogger;
import app.media.DeviceListTask;
import app.media.ExportPipeline;
import app.media.GattSession;
import app.media.LoaderFactory;
import app.media.SampleSet;
import app.media.SequenceItem;
import app.media.SpeedLimitDialogTask;
import app.media.TickErrorTask;
import app.server.ServerSettingsPresenter;
import schedule.ValueRounder;
import app.support.FragmentHolder;
import app.task.DebugTraceLog;
import text.UrlHelper;
import app.trends.ActionRunnable;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;
import androidx.appcompat.app.AppCompatActivity;
import app.util.Checks;
import app.util.HandlerWrapper;
import app.util.PooledMessage;

import org.maplibre.android.maps.MapView;
import org.cydarel.paiesque.HealthConnectActivity;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.analysis.MapDownloadService;
import org.cydarel.paiesque.chat.MediaViewerActivity;
import org.cydarel.paiesque.chat.ShareIntoActivity;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

// Runs one of several actions on its target, selected by the action index given at construction.
public final class DispatchRunnable implements Runnable {
    /**
     * The object the chosen branch works on. Its type depends on action. Only action 0 checks it
     * for null; every other branch dereferences it directly and would throw on null.
     */
    public final Object target;
    /**
     * Values 0 to 23 each have their own branch. Any other value, including a negative one, falls
     * to the default branch, which treats target as a ShareIntoActivity.
     */
    public final int action;
    public DispatchRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }
    /**
     * The int argument is ignored, and action is always 5, so run() calls onResult(null) on this
     * callback.
     */
    public DispatchRunnable(ResultCallback target, int unused) {
        this.action = 5;
        this.target = target;
    }
    @Override
    public final void run() {
        // Action 0 cancels the dialog task with a null argument, and does nothing when the task is
        // null.
        switch (action) { case 0: { HrvSettingsDialogTask task = (HrvSettingsDialogTask) target; if (task != null) task.cancel(null); break; }
            // Repeats while the AtomicBoolean in helper.extra stays true, opening the database and
            // closing it again in the finally block on each pass. Each pass takes the one row
            // whose next_attempt_ms is due, earliest first. A text body is turned into UTF-8
            // bytes, and a null body is sent as an empty array. The cursor is closed before the
            // network call. HTTP 200 deletes the row and clears the rejected flag, and 401 or 403
            // sets that flag and deletes the row. Other codes retry after 2^retries seconds, for
            // example 2000 ms after the first failure and 32000 ms after the fifth. The row is
            // dropped once the counter passes 5, which is on the sixth failed attempt.
            case 1: { ContentHelper helper = (ContentHelper) target; while (((AtomicBoolean) helper.extra).get()) { SQLiteDatabase db = null; Cursor c = null; try { db = ((ChatDatabaseHelper) helper.primary).getReadableDatabase(); c = db.query("upload_queue", null, "next_attempt_ms <= ?", new String[]{String.valueOf(System.currentTimeMillis())}, null, null, "next_attempt_ms ASC", "1"); if (c.moveToFirst()) { long id = c.getLong(c.getColumnIndexOrThrow("_id")); String url = c.getString(c.getColumnIndexOrThrow("url")); String apiKey = c.getString(c.getColumnIndexOrThrow("api_key")); String contentType = c.getString(c.getColumnIndexOrThrow("content_type")); int retries = c.getInt(c.getColumnIndexOrThrow("retries")); byte[] body; int bodyIdx = c.getColumnIndexOrThrow("body"); if (c.getType(bodyIdx) == Cursor.FIELD_TYPE_BLOB) body = c.getBlob(bodyIdx); else { String bodyStr = c.getString(bodyIdx); body = bodyStr != null ? bodyStr.getBytes(StandardCharsets.UTF_8) : new byte[0]; } c.close(); c = null; retries++; AppLogger.info("UploadQueueManager", "Upload attempt " + retries + " for " + url); int responseCode = helper.sendPost(url, apiKey, contentType, body); if (responseCode == 200) { db.delete("upload_queue", "_id = ?", new String[]{String.valueOf(id)}); DateUtils2.uploadRejected = false; AppLogger.debug("UploadQueueManager", "Upload succeeded: " + url); } else if (responseCode == 401 || responseCode == 403) { DateUtils2.uploadRejected = true; db.delete("upload_queue", "_id = ?", new String[]{String.valueOf(id)}); AppLogger.warn("UploadQueueManager", "Upload rejected permanently (HTTP " + responseCode + "): " + url); } else if (retries > 5) { db.delete("upload_queue", "_id = ?", new String[]{String.valueOf(id)}); AppLogger.warn("UploadQueueManager", "Upload abandoned after 5 retries: " + url); } else { long delayMs = (long) Math.pow(2.0, retries) * 1000L; ContentValues cv = new ContentValues(); cv.put("retries", retries); cv.put("next_attempt_ms", System.currentTimeMillis() + delayMs); db.update("upload_queue", cv, "_id = ?", new String[]{String.valueOf(id)}); AppLogger.info("UploadQueueManager", "Upload failed (HTTP " + responseCode + "), retry " + retries + " in " + delayMs + " ms"); } } else { if (c != null) c.close(); c = null; c = db.query("upload_queue", new String[]{"MIN(next_attempt_ms)"}, null, null, null, null, null); if (c.moveToFirst() && !c.isNull(0)) { long nextMs = c.getLong(0); long delay = nextMs - System.currentTimeMillis(); if (delay > 0) { AppLogger.debug("UploadQueueManager", "Queue runner sleeping for " + delay + " ms until next retry"); try { Thread.sleep(Math.min(delay, 30000L)); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); } } } else { ((AtomicBoolean) helper.extra).set(false); } c.close(); c = null; } } catch (Exception e) { AppLogger.error("UploadQueueManager", "Error processing upload queue", e); ((AtomicBoolean) helper.extra).set(false); } finally { if (c != null) c.close(); if (db != null && db.isOpen()) db.close(); } } break; }
            // This branch blocks for up to about six seconds, so it belongs on a worker thread.
            // The permission query runs on the IO dispatcher and is awaited for at most 5 s. On a
            // timeout or error the granted set stays empty, and the branch reports as if no
            // permissions were held. The stream is launched only when both heart rate and HRV read
            // permissions are present. The count passed on is whatever the coroutine has stored
            // after the fixed 1 s sleep, and it stays 0 if the coroutine has not written yet.
            case 2: { HealthConnectActivity activity = (HealthConnectActivity) target; boolean hcAvail = HealthSharingHelper.isHealthConnectAvailable(activity.emojiHelper.a); HealthPermissionState permState = activity.emojiHelper.getPermissionState(); Set<String> grantedPerms = Collections.EMPTY_SET; try { grantedPerms = (Set<String>) FutureKt.future(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new HealthPermissionQuery(activity, null, 0)).get(5, TimeUnit.SECONDS); } catch (Exception e) { AppLogger.error("HealthConnectActivity", "Error getting granted permissions", e); } boolean allRead = grantedPerms.contains("android.permission.health.READ_HEART_RATE") && grantedPerms.contains("android.permission.health.READ_HEART_RATE_VARIABILITY"); AtomicInteger atomicInteger = new AtomicInteger(0); if (allRead) { try { FragmentHolder holder = new FragmentHolder(8, atomicInteger); BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new HeartRateStreamer(activity, holder, null)); Thread.sleep(1000); } catch (Exception e) { AppLogger.error("HealthConnectActivity", "Error reading device count", e); } } int deviceCount = atomicInteger.get(); activity.runOnUiThread(new UiUpdateTask(activity, hcAvail, permState, grantedPerms, deviceCount)); break; }
            // Toast needs a thread with a Looper, and the DeviceDao's host must be a MainActivity
            // for this cast to work.
            case 3: Toast.makeText((MainActivity) ((DeviceDao) target).host, "CSV files saved to: Downloads/Paiesque", Toast.LENGTH_LONG).show(); break;
            // One-time data migrations, each guarded by its own SharedPreferences file and key. A
            // migration's marker is written only after its work runs. Where the timestamp
            // repository is null, the marker stays unset and that step is tried again on the next
            // run. The fitness step maps old 0..100 through the points (0,65) (33,78) (67,85)
            // (100,92). It then rescales with (ta - 80) / 18 * 100, clamped to 0..100. For
            // example, old 50 gives frac 17/34 = 0.5, so ta = 81.5 and new = 8.33, rounded to 8.
            // Old 100 gives 92 and then 67. Any old value up to 42 maps below 80 and clamps to 0.
            // An unparseable old value still sets the marker, so it is never retried. The two
            // version-counter steps rerun whenever the stored version is below the constant, so
            // raising 1 or 10 forces another reset. The recovery window is set to 30 only when
            // first run is complete and the setting still reads -1. ValueRounder.scheduleSharing (the background chat check) runs
            // only after every migration has been checked.
            case 4: { PaiesqueApplication app = (PaiesqueApplication) target; DataManager dm = app.dataManager; SharedPreferences rollPrefs = app.getSharedPreferences("pai_rolling_sum_reset", Context.MODE_PRIVATE); if (!rollPrefs.getBoolean("done_v1", false)) { DataManager repo = ((PaiesqueDbManager) dm.dbManager).getTimestampRepository(); if (repo != null) { for (Integer did : (ArrayList<Integer>) repo.getAllDeviceIds()) repo.resetTimestamp(did, "trimp"); repo.resetTimestamp(-1, "trimp"); rollPrefs.edit().putBoolean("done_v1", true).apply(); } } AppLogger.debug("PaiesqueApplication", "PaiRollingSumReset checked"); DataManager dm2 = app.dataManager; SharedPreferences swcPrefs = app.getSharedPreferences("swc_band_reset", Context.MODE_PRIVATE); if (!swcPrefs.getBoolean("done_v1", false)) { DataManager repo = ((PaiesqueDbManager) dm2.dbManager).getTimestampRepository(); if (repo != null) { repo.resetByType("rhr"); repo.resetByType("hrv"); swcPrefs.edit().putBoolean("done_v1", true).apply(); } } AppLogger.debug("PaiesqueApplication", "SwcBandReset checked"); DataManager dm3 = app.dataManager; SharedPreferences migPrefs = app.getSharedPreferences("fitness_scale_migration", Context.MODE_PRIVATE); if (!migPrefs.getBoolean("done_v1", false)) { SettingsStore db = (SettingsStore) dm3.settingsManager; String[] migPairs = {"global_fitness"}; HashMap migSettings; synchronized (db) { migSettings = ((PaiesqueDbManager) db.store).getSettings(migPairs); } String oldFitnessStr = (String) migSettings.get("global_fitness"); if (oldFitnessStr != null) { try { int oldFit = Math.max(0, Math.min(100, (int) Math.round(Double.parseDouble(oldFitnessStr)))); double[] xs = {0, 33, 67, 100}, ys = {65, 78, 85, 92}; double ta_desired = 78; for (int mi = 0; mi < 3; mi++) { if (oldFit >= xs[mi] && oldFit <= xs[mi + 1]) { double frac = (oldFit - xs[mi]) / (xs[mi + 1] - xs[mi]); ta_desired = ys[mi] + frac * (ys[mi + 1] - ys[mi]); break; } } int newFit = (int) Math.round(Math.max(0, Math.min(100, (ta_desired - 80.0) / 18.0 * 100.0))); db.setFitness(newFit); } catch (NumberFormatException ignored) {} } migPrefs.edit().putBoolean("done_v1", true).apply(); } AppLogger.debug("PaiesqueApplication", "FitnessScaleMigration checked"); DataManager dm4 = app.dataManager; SharedPreferences calPrefs = app.getSharedPreferences("pai_calibration_migration", Context.MODE_PRIVATE); if (!calPrefs.getBoolean("done_v2", false)) { SettingsStore sDb = (SettingsStore) dm4.settingsManager; synchronized (sDb) { String[] keysToDrop = {"pai_method", "pai_calibration", "pai_calibration_banister", "pai_calibration_itrimp", "pai_calibration_lttrimp"}; for (String key : keysToDrop) ((PaiesqueDbManager) sDb.store).deleteSetting(key); sDb.resetTrimpTimestamps(); } calPrefs.edit().putBoolean("done_v2", true).apply(); } AppLogger.debug("PaiesqueApplication", "PaiCalibrationMigration checked"); DataManager wfDbRef2 = app.dataManager; SharedPreferences wfPrefs = app.getSharedPreferences("recovery_window_default_migration", Context.MODE_PRIVATE); if (!wfPrefs.getBoolean("done_v1", false)) { SettingsStore wfDb = (SettingsStore) wfDbRef2.settingsManager; boolean firstRunDone = wfDb.isFirstRunComplete(); boolean unset = wfDb.getIntSetting(-1, "rhr_hrv_chronic_window") == -1; if (firstRunDone && unset) { wfDb.setRhrHrvChronicWindow(30); } wfPrefs.edit().putBoolean("done_v1", true).apply(); } AppLogger.debug("PaiesqueApplication", "RecoveryWindowDefaultMigration checked"); DataManager frRef = app.dataManager; SharedPreferences fpPrefs = app.getSharedPreferences("recovery_formula_reset", Context.MODE_PRIVATE); if (fpPrefs.getInt("version", 0) < 1) { DataManager frRepo = ((PaiesqueDbManager) frRef.dbManager).getTimestampRepository(); if (frRepo != null) { frRepo.resetByType("rhr"); frRepo.resetByType("hrv"); fpPrefs.edit().putInt("version", 1).apply(); } } AppLogger.debug("PaiesqueApplication", "RecoveryFormulaReset checked"); DataManager dmLayer = app.dataManager; SharedPreferences layerPrefs = app.getSharedPreferences("intensity_layer_migration", Context.MODE_PRIVATE); if (!layerPrefs.getBoolean("done_v1", false)) { SettingsStore layerDb = (SettingsStore) dmLayer.settingsManager; boolean acwrWasOn; synchronized (layerDb) { acwrWasOn = layerDb.getBooleanSetting("layer_acwr_pol", false); } if (acwrWasOn) { synchronized (layerDb) { layerDb.putBooleanSetting("layer_intensity", "general", true); } } layerPrefs.edit().putBoolean("done_v1", true).apply(); } AppLogger.debug("PaiesqueApplication", "IntensityLayerMigration checked"); DataManager dbRef = app.dataManager; SharedPreferences prefs = app.getSharedPreferences("trimp_formula_reset", Context.MODE_PRIVATE); if (prefs.getInt("version", 0) < 10) { DataManager repo = ((PaiesqueDbManager) dbRef.dbManager).getTimestampRepository(); if (repo != null) { repo.resetByType("trimp"); prefs.edit().putInt("version", 10).apply(); } } AppLogger.debug("PaiesqueApplication", "TrimpFormulaReset checked"); ValueRounder.scheduleSharing(app); break; }
            // This is the branch chosen by the two-argument constructor.
            case 5: ((ResultCallback) target).onResult(null); break;
            // The session state is refreshed before the toast, so the removal is already reflected
            // when the message appears.
            case 6: { AnalysisSessionController2 controller = (AnalysisSessionController2) target; controller.sessionState.refresh(); Toast.makeText(controller.activity, "Shared device removed", Toast.LENGTH_SHORT).show(); break; }
            // Reloads every cached sample from time 0. It replaces the listener list only when
            // that reload is non-empty, so an empty cache leaves the old contents in place.
            // Because clear and addAll are two separate steps, a reader of the list may briefly
            // see it empty. The chart gets its own copy, so later changes to the list do not reach
            // the posted ChartUpdateTask.
            case 7: { LiveRecordingManager lrm = (LiveRecordingManager) ((ServiceConnector) target).target; RecordingRepository repo = lrm.repository; CopyOnWriteArrayList list = lrm.listeners; ArrayList all = repo.getCacheSamplesSince(0); if (!all.isEmpty()) { list.clear(); list.addAll(all); LiveModeController cb = lrm.callback; ArrayList snapshot = new ArrayList<>(list); if (!snapshot.isEmpty()) { cb.analysisActivity.runOnUiThread(new ChartUpdateTask(cb, snapshot, 0)); } } break; }
            case 8: { LiveRecordingManager lrm = (LiveRecordingManager) ((androidx.activity.i) target).d; lrm.pollingPaused = false; LiveRecordingManager.scheduleNextPoll(lrm); break; }
            case 9: { MapDownloadService s = (MapDownloadService) target; s.updateNotification(); break; }
            case 10: ((com.google.android.material.datepicker.d) target).d(); break;
            case 11: ((ChartView) target).clear(); break;
            // post() defers the work to the map view's message queue, so it runs on the UI thread
            // after the current message rather than inside this run().
            case 12: { MapView mv = (MapView) target; mv.post(new org.maplibre.android.maps.a0_2(0, mv)); break; }
            // Builds one description per configured server, at the same index as the list. An
            // enabled server gets a text derived from the retention limits for its URL's host, and
            // a disabled one gets the fixed "Off" text. The number of enabled servers is counted
            // as it goes. For example, three servers with only the second disabled give
            // activeCount 2 and put the "Off" text at index 1. The results are then handed to the
            // UI thread.
            case 13: { ServerSettingsPresenter c = (ServerSettingsPresenter) target; Activity act = (AppCompatActivity) c.activity; ArrayList m = PrefsProvider.loadServers(act); String[] chartBuf = new String[m.size()]; int activeCount = 0; for (int i = 0; i < m.size(); i++) { ServerConfig sc = (ServerConfig) m.get(i); boolean active = sc.enabled; if (active) activeCount++; chartBuf[i] = active ? HealthSharingHelper.describeRetention(ServerStatus.getLimits(act, UrlHelper.getHost(sc.url))) : "Off: nothing is read from or sent to this server. Friends who use only this server (e.g. in the browser) do not see you."; } act.runOnUiThread(new ActionRunnable(c, activeCount, m, chartBuf)); break; }
            case 14: ((SharingSettingsActivity) target).recreate(); break;
            // Puts the fragment into its error state: the spinner is hidden, the delete action is
            // disabled, and the counting flag is reset.
            case 15: { DeleteHeartRateFragment fragment = (DeleteHeartRateFragment) target; fragment.progressBar.setVisibility(View.GONE); fragment.countPreview.setText("Error counting samples"); fragment.setDeleteEnabled(false); fragment.counting = false; break; }
            case 16: { reportForegroundState(); break; }
            // The done flag makes this timeout abort act at most once per SampleSet. The message
            // includes the timeout, so 10000 ms reads "no output sample written in the last 10000
            // milliseconds". The error carries code 7002 and is sent to the pipeline worker's
            // handler as message 4 with arg1 2. Checks.checkState is given the worker thread's
            // isAlive() result, and it is checked before the message is built.
            case 17: { SampleSet c = (SampleSet) target; if (!c.done) { c.done = true; FragmentHolder holder = c.holder; long timeoutMs = c.timeoutMs; LinkedHashMap traces = DebugTraceLog.events; synchronized (DebugTraceLog.class) { } String message = String.format(Locale.US, "Abort: no output sample written in the last %d milliseconds. DebugTrace: \"%s\"", timeoutMs, "Tracing disabled"); Exception cause = new IllegalStateException(message); GattSession error = new GattSession("Muxer error", cause, 7002, 0); ExportPipeline pipeline = (ExportPipeline) holder.target; TickErrorTask worker = pipeline.worker; Checks.checkState("Internal thread is dead.", worker.thread.isAlive()); HandlerWrapper handler = worker.handler; PooledMessage msg = HandlerWrapper.obtainPooled(); msg.message = handler.looperHandler.obtainMessage(4, 2, 0, error); msg.sendToTarget(); } break; }
            case 18: retryStart(); break;
            // quitSafely lets messages that are already due finish and then stops the looper.
            // Messages delayed into the future are dropped.
            case 19: ((HandlerThread) target).quitSafely(); break;
            case 20: ((ChartController) target).updateChartView(true, false); break;
            // Deletes only the direct children of the directory. A child directory that is not
            // empty survives, because File.delete fails on it, and each failure is ignored.
            // listFiles returns null when the path is not a readable directory, and then nothing
            // happens.
            case 21: { File dir = (File) target; File[] files = dir.listFiles(); if (files != null) { for (File f : files) f.delete(); } break; }
            case 22: stopRefreshing(); break;
            case 23: toggleFullscreen(); break;
            // Reads the sharing setting, the groups and the conversations on the calling thread,
            // then passes all three to the UI thread in one task.
            default: { ShareIntoActivity activity = (ShareIntoActivity) target; boolean enabled = ((SettingsStore) ((PaiesqueApplication) activity.getApplicationContext()).dataManager.settingsManager).isSharingEnabled(); ArrayList groups = GroupStore.loadGroups(activity); ArrayList convs = ChatRepository.getInstance(activity).getConversations(); activity.runOnUiThread(new UiActionTask(activity, enabled, groups, convs, 8)); break; } }
    }
    /**
     * Reports whether this process is in the foreground. Foreground, foreground-service and
     * visible importance count as true, and every other importance counts as false.
     */
    private final void reportForegroundState() {
        ForegroundCallbackProxy binder = (ForegroundCallbackProxy) target; try { ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(); ActivityManager.getMyMemoryState(info); boolean running = false; switch (info.importance) { case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND: running = true; break; case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE: running = true; break; case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE: running = true; break; } boolean isfg = running;
            // The parcel holds the callback interface token and then 1 or 0. Transaction 1 is sent
            // one-way with no reply parcel, so this returns without waiting for the remote side.
            // The parcel is recycled even if transact throws, and a RemoteException is only
            // logged.
            Parcel _data = Parcel.obtain(); try { _data.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetIsInForegroundCallback"); _data.writeInt(isfg ? 1 : 0); binder.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY); } finally { _data.recycle(); } } catch (RemoteException e) { Log.e("a", "HealthDataSdkService#getIsInForeground failed: " + e.getMessage()); }
    }
    /**
     * Turns off the swipe-refresh spinner and leaves the layout's other state unchanged.
     */
    private final void stopRefreshing() {
        SwipeRefreshLayout r = (SwipeRefreshLayout) target; r.setRefreshing(false);
    }
    /**
     * Flips the controls flag and makes the content layout and the system bars follow it: shown
     * with the controls, hidden without them. The content layout is skipped when it is null. While
     * the bars are hidden, a swipe brings them back only for a moment, because of the transient
     * behavior set here. WindowInsetsController and WindowInsets.Type come from API level 30.
     */
    private final void toggleFullscreen() {
        MediaViewerActivity a = (MediaViewerActivity) target; a.controlsVisible = !a.controlsVisible; View cl = a.contentLayout; if (cl != null) cl.setVisibility(a.controlsVisible ? View.VISIBLE : View.GONE); Window wi = a.getWindow(); View decor = a.getWindow().getDecorView(); DatabaseMigrator iser = new DatabaseMigrator(decor); DeviceDao ic = new DeviceDao(wi.getInsetsController(), iser); ic.host = wi; ((WindowInsetsController) ic.insetsController).setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); if (a.controlsVisible) ((WindowInsetsController) ic.insetsController).show(WindowInsets.Type.systemBars()); else ((WindowInsetsController) ic.insetsController).hide(WindowInsets.Type.systemBars());
    }
    /**
     * Does nothing once the sequence is released. Otherwise it finishes the current item, adds its
     * duration to the total, releases its loader and moves to the next item. Past the last item it
     * wraps to index 0 and increments loopCount, so three items at index 2 go to index 0. The new
     * loader is bound to the calling thread's Looper, and Looper.myLooper() returns null on a
     * thread without one. Any RuntimeException is wrapped with code 1000 and passed to the
     * sequence's onError.
     */
    private void retryStart() { SpeedLimitDialogTask t = (SpeedLimitDialogTask) target; try { if (t.sequence.released) return; t.sequence.finishCurrentItem(); t.totalDuration += t.sequence.currentDuration; t.sequence.currentLoader.release(); DeviceListTask sequence = t.sequence; sequence.itemPrepared = false; sequence.currentIndex++; if (sequence.currentIndex == sequence.items.size()) { sequence.currentIndex = 0; sequence.loopCount++; } SequenceItem item = (SequenceItem) sequence.items.get(sequence.currentIndex); LoaderFactory factory = sequence.loaderFactory; Looper looper = Looper.myLooper(); sequence.currentLoader = factory.createLoader(item, looper, sequence, sequence.settings); t.sequence.currentLoader.start(); } catch (RuntimeException e) { t.sequence.onError(GattSession.wrap(e, 1000)); } }
}
