/*
 * Carries a deferred job that run() selects by the integer action and applies to handoff with
 * argument, so one Runnable type serves many posting sites. Each code fixes the runtime types both
 * objects must have, and a mismatched pairing fails with a ClassCastException only when run()
 * executes. The jobs include finishing a refresh or permission check in MainActivity, showing
 * result toasts, updating the log viewer's list and forwarding loaded data to a callback. Others
 * run a task before a follow-up call, send a stored token over a binder, or schedule a delayed
 * task on the main looper.
 */
package app.tasks;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import app.data.ChartSettings;
import e.C_2;
import e.i_2;
import app.health.lambda.HealthPermissionStatus;
import j0.b;
import j0.d_2;
import logs.LogAdapter;
import logs.LogEntry;
import app.log.AppLogger;
import o0.f;
import storage.DataManager;
import app.transfer.MessageTask;
import app.transfer.SyncCallbacks;
import util.Ordinals;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.logging.LogViewerActivity;

/**
 * Runs one of several deferred actions, selected by {@code action}, on {@code handoff} with {@code argument}.
 */
public final class ActionRunnable implements Runnable {

    /**
     * Selects the job in run(): codes 0 to 12 are handled explicitly and any other value falls
     * through to the default scheduling job.
     */
    public final int action;
    public final Object argument;
    public final Object handoff;

    /**
     * Parameters arrive as (target, code, payload) and land in handoff, action and argument
     * respectively, so callers must keep that order.
     */
    public ActionRunnable(Object node, int code, Object sft) {
        action = code;
        handoff = node;
        argument = sft;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ((Listener) handoff).onTypefaceLoaded((Typeface) argument);
                return;
            case 1:
                {
                    final MainActivity activity = (MainActivity) handoff;
                    // Loading indicators are cleared before the result is checked, so they stop on
                    // failure as well as on success.
                    activity.progressUi.setLoading(false);
                    activity.swipeRefresh.setRefreshing(false);

                    // Unboxes argument, so it must be a non-null Boolean.
                    final boolean success = (boolean) argument;
                    if (!success) {
                        final String deviceId = activity.currentDevice;
                        // On failure a MessageTask with code 3 is posted and the title, chart and
                        // label updates below are skipped.
                        activity.runOnUiThread(new MessageTask(activity, deviceId, 3));
                        return;
                    }


                    Toast.makeText(activity, R.string.toast_archives_updated, 0).show();


                    activity.updateTitle();


                    final ChartSettings settings = activity.settingsController.getChartSettings();
                    // A duration of 0 marks settings that were never set, so defaults are derived
                    // here and saved once.
                    if (settings.duration == 0) {
                        AppLogger.info("MainActivity", "Chart settings not initialized, setting defaults based on data range");

                        final int deviceId = activity.getDeviceIdForCurrentDevice();
                        final int[] dateRange = activity.appComponents.repository.getDateRange(deviceId);

                        if (dateRange != null) {
                            final int minDate = dateRange[0];
                            final int maxDate = dateRange[1];
                            final LocalDate startDate = MainActivity.parseDate(minDate);
                            final LocalDate endDate = MainActivity.parseDate(maxDate);
                            // The span counts both ends: a range from the first to the tenth of a
                            // month gives 10 days and a default of 10, while any span over 30 days
                            // is capped at 30.
                            final int daysBetween = (int) ChronoUnit.DAYS.between(startDate, endDate) + 1;
                            final int defaultDuration = Math.min(30, daysBetween);

                            AppLogger.info("MainActivity", "Initializing chart settings: endDate=0 (TODAY), duration=" + defaultDuration + " (max possible: " + daysBetween + ")");

                            // Only the end date and duration change; the method id and every
                            // display flag are copied from the old settings.
                            final ChartSettings newSettings = new ChartSettings(settings.methodId, 0, defaultDuration, settings.showPoints, settings.showLines, settings.showAverage, settings.showTrend, settings.showLegend, settings.showGrid, settings.showLabels, settings.smoothLines);
                            activity.settingsController.saveChartSettings(newSettings);

                            activity.chartView.methodId = settings.methodId;
                            activity.chartView.startDate = 0;
                            activity.chartView.duration = defaultDuration;
                            activity.chartView.regenerateChart();
                        } else {
                            AppLogger.warn("MainActivity", "No date range available for device " + deviceId + ", using fallback defaults");

                            // Without a stored date range the duration falls back to 30 days.
                            final ChartSettings newSettings = new ChartSettings(settings.methodId, 0, 30, settings.showPoints, settings.showLines, settings.showAverage, settings.showTrend, settings.showLegend, settings.showGrid, settings.showLabels, settings.smoothLines);
                            activity.settingsController.saveChartSettings(newSettings);

                            activity.chartView.methodId = settings.methodId;
                            activity.chartView.startDate = 0;
                            activity.chartView.duration = 30;
                            activity.chartView.regenerateChart();
                        }
                    }


                    // Runs after the default-setting branch too, so a freshly initialized chart is
                    // regenerated a second time, now with the current device id.
                    if (activity.chartView != null) {
                        final int deviceId = activity.getDeviceIdForCurrentDevice();
                        activity.chartView.setDeviceId(deviceId);
                        activity.chartView.regenerateChart();
                    }


                    activity.updateModelLabel();


                    activity.refreshLegendIfExpanded();
                    return;
                }
            case 2:
                {
                    final MainActivity activity = (MainActivity) handoff;
                    activity.progressUi.setLoading(false);
                    final HealthPermissionStatus status = (HealthPermissionStatus) argument;
                    // Any status other than NOT_GRANTED is treated as granted and starts
                    // initialization.
                    if (status != HealthPermissionStatus.NOT_GRANTED) {
                        AppLogger.info("MainActivity", "✅ Health Connect permissions VERIFIED: " + status);
                        activity.initializeFromHealthConnect();
                    } else {
                        Toast.makeText(activity, "Health Connect permissions not granted", 1).show();
                    }
                    return;
                }
            case 3:
                // Toast length 0 is the short duration and 1 the long one, as in the other cases.
                Toast.makeText(((SyncCallbacks) handoff).activity, (String) argument, 0).show();
                return;
            case 4:
                {
                    final BackupImporter importer = (BackupImporter) handoff;
                    final MainActivity activity = (MainActivity) importer.owner;
                    // The screen is refreshed before the failure toast is shown, even though the
                    // import failed.
                    activity.refreshAfterSync();
                    Toast.makeText(activity, "CSV import failed: " + (String) argument, 1).show();
                    return;
                }
            case 5:
                {
                    final SyncCallbacks receiver = (SyncCallbacks) handoff;
                    final String errorMessage = "CSV export failed: " + (String) argument;
                    Toast.makeText(receiver.activity, errorMessage, 0).show();
                    return;
                }
            case 6:
                {
                    final LogViewerActivity activity = (LogViewerActivity) handoff;
                    // argument must be an IOException; its message is substituted into the
                    // localized error string.
                    Toast.makeText(activity, activity.getString(R.string.error_reading_logs, ((IOException) argument).getMessage()), 1).show();
                    return;
                }
            case 7:
                {
                    final LogViewerActivity activity = (LogViewerActivity) handoff;

                    // A new entry is shown only if it passes the active level and search filters
                    final boolean levelMatches =
                            (activity.filterLevel == 0 ||
                                    Ordinals.ordinal(((LogEntry) argument).level) >= Ordinals.ordinal(activity.filterLevel));

                    // Matching ignores case and succeeds when the query occurs in either the tag
                    // or the message; an empty query matches every entry.
                    final boolean searchMatches =
                            (activity.searchQuery.isEmpty() ||
                                    ((LogEntry) argument).tag.toLowerCase().contains(activity.searchQuery.toLowerCase()) ||
                                    ((LogEntry) argument).message.toLowerCase().contains(activity.searchQuery.toLowerCase()));

                    if (levelMatches && searchMatches) {

                        final LogAdapter adapter = activity.logAdapter;

                        final LogEntry entryToAdd = (LogEntry) argument;

                        final List<LogEntry> currentList = adapter.differ.currentList;
                        // A new list is built so the adapter receives a different instance from
                        // the one it holds, and the new entry goes first so the newest appears at
                        // the top.
                        final ArrayList<LogEntry> data = new ArrayList<>(currentList);
                        data.add(0, entryToAdd);
                        adapter.submitList(data);

                        // Visibility 8 hides the empty-state text and 0 shows the list, since the
                        // list now holds at least one entry.
                        activity.emptyText.setVisibility(8);
                        activity.logRecycler.setVisibility(0);
                    }

                    return;
                }
            case 8:
                {
                    final LogViewerActivity activity = (LogViewerActivity) handoff;
                    // Replaces the whole list rather than merging, then toggles the empty-state
                    // text and the list by whether the result is empty.
                    final ArrayList<LogEntry> arrayList = (ArrayList<LogEntry>) argument;
                    final LogAdapter adapter = activity.logAdapter;
                    adapter.submitList(arrayList);
                    activity.progressBar.setVisibility(8);
                    if (arrayList.isEmpty()) {
                        activity.emptyText.setVisibility(0);
                        activity.logRecycler.setVisibility(8);
                    } else {
                        activity.emptyText.setVisibility(8);
                        activity.logRecycler.setVisibility(0);
                        activity.logRecycler.Z(0);
                    }
                    return;
                }
            case 9:
                {
                    final LogViewerActivity activity = (LogViewerActivity) handoff;
                    Toast.makeText(activity, activity.getString(R.string.log_exported, ((File) argument).getAbsolutePath()), 1).show();
                    return;
                }
            case 10:
                {
                    final DataManager manager = (DataManager) handoff;
                    final SyncCallbacks callback = (SyncCallbacks) argument;
                    if (callback != null) {
                        // Data is loaded only when a callback is present; a null callback skips
                        // the load entirely.
                        callback.notifyResult(manager.source.load());
                    }
                    return;
                }
            case 11:
                {
                    final Runnable watchdog = (Runnable) argument;
                    final C_2 solver = (C_2) handoff;
                    try {
                        // solver.a() is called after the watchdog whether it returns or throws; an
                        // exception from run() still propagates.
                        watchdog.run();
                        return;
                    } finally {
                        solver.a();
                    }
                }
            case 12:
                {
                    final b service = (b) handoff;
                    final d_2 proxy = (d_2) argument;
                    try {
                        // Reads the stored token; a missing entry becomes an empty string so the
                        // callback always receives a string.
                        String tokenRegister = service.a.getSharedPreferences("PermissionTokenManager.healthdata", 0).getString("token", null);
                        if (tokenRegister == null) {
                            tokenRegister = "";
                        }
                        Parcel parcelMoveToPosition = Parcel.obtain();
                        try {
                            parcelMoveToPosition.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetPermissionTokenCallback");
                            parcelMoveToPosition.writeString(tokenRegister);
                            // Transaction code 1 is sent with no reply parcel and flag 1, which is
                            // IBinder.FLAG_ONEWAY, so the call does not wait for the remote side.
                            proxy.a.transact(1, parcelMoveToPosition, null, 1);
                            return;
                        } finally {
                            // The parcel is recycled in every case, including when transact
                            // throws.
                            parcelMoveToPosition.recycle();
                        }
                    } catch (RemoteException remoteException) {
                        // A failed binder call is only logged, and the callback receives nothing.
                        Log.e("b", "HealthDataSdkService#getPermissionToken failed: " + remoteException.getMessage());
                        return;
                    }
                }
            default:
                {
                    // Posts the deferred task on the main looper after 5 s plus a random delay
                    final Context context = (Context) argument;
                    final Handler handler = f.a(Looper.getMainLooper());
                    final Random random = new Random();
                    // Math.max(1000, 1) is 1000, so the jitter is 0 to 999 ms and the total delay
                    // falls between 5000 and 5999 ms.
                    final int jitterMs = random.nextInt(Math.max(1000, 1));
                    handler.postDelayed(new i_2(context, 1), 5000 + jitterMs);
                    return;
                }
        }
    }
}
