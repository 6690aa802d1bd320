/*
 * Runs one deferred action on a target object with a payload, with the action chosen by an integer
 * kind. Callers build an instance with the three-argument constructor, or with the exception
 * constructor that fixes kind 8, and hand it to any executor or Handler as a Runnable; run() casts
 * target and payload to the types that branch expects. The branches cover several areas: packing a
 * barcode scan into an activity result, showing date-format errors, forwarding wrapped errors to
 * listeners, and reconciling player playback state. Others update the log viewer list, run a
 * command under a lock, migrate the device database, and drive setup-wizard steps. Blocking
 * branches (22, 27, 28) post their UI work back through runOnUiThread, so they are meant to run
 * off the main thread.
 */
package app.dispatch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.datepicker.d0_2;
import com.google.android.material.datepicker.h0_2;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.CaptureActivity;

import app.background.ActivityActionTask;

import app.chart2.AnalysisMode;

import callbacks.UiResultTask;

import app.chart.DayDetailView;

import concurrent.ScopedLock;

import app.core.DeviceDao;
import app.core.DispatchHolder;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.future.FutureKt;

import decode.DecodeResult;
import decode.MetadataType;

import font.FontCallback;

import frames.ErrorHolder;
import app.task.HiddenViewList;
import app.task.LabelFormatter;
import frames.SafeRunner;
import frames.TaskCallbacks;
import frames.TaskHolder;
import frames.TaskRunnable;

import app.health.HealthSharingHelper;

import app.healthconnect.HealthPermissionQuery;

import app.log.AppLogger;
import app.log.LogAdapter;
import app.log.LogEntry;

import media.FilterDialogTask;
import media.TrackOverlayHelper;
import media.WrappedError;

import app.trends.CoordinatorState;
import player.FilterState;
import player.PlaybackInfo;
import player.PlaybackController;
import player.PlaybackEvent;
import player.TrackHolder;

import polyline.TileTask;

import scan.ScanResultCallback;

import app.codec.DatabaseMigrator;

import seek.PlayerPosition;
import seek.UnsetPosition;

import app.listeners2.HealthConnectStep;
import app.listeners2.SetupProfile;
import app.listeners2.UiUpdateTask;

import app.share.DeviceNameResolver;

import source.MediaId;
import source.PlayerPresenter;

import transform.FrameTask;
import transform.PipelineHolder;
import transform.ProcessingError;

import app.trends.DataManager;
import app.trends.ImportStateMap;
import app.trends.PaiesqueDbManager;
import app.trends.CoordinatorSnapshot;

import util.ErrorResult;
import util.Preconditions;
import util.StatusPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.logging.LogViewerActivity;
import org.cydarel.paiesque.migration.MigrationActivity;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;

// Runs one of several small deferred actions, chosen by kind, on a target with a payload.
public final class EventDispatcher implements Runnable {
    /**
     * Selects the branch in run(); 0 to 28 have their own cases and every other value, negative
     * ones included, falls to the default setup-wizard branch.
     */
    public final int kind;
    /**
     * Cast in run() to the type the chosen kind expects; a mismatched pairing of kind and target
     * fails with ClassCastException when the action runs, not at construction.
     */
    public final Object target;
    /**
     * Second argument of the action, cast per kind like target; several branches dereference it at
     * once, so a null payload throws for them.
     */
    public final Object payload;

    /**
     * Generic constructor; target comes first and kind second, the reverse of the field order.
     */
    public EventDispatcher(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Builds a kind-8 action that hands the exception, wrapped, to the target's error listener;
     * the timeout argument is not stored.
     */
    public EventDispatcher(TaskCallbacks target, Exception payload, long timeoutMs) {
        this.kind = 8;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shared counter used only by case 0 to number the byte-segment extras from 0 upward.
        int i = 0;
        switch (this.kind) {
            // Turns a decoded barcode into the result Intent of the capture activity, optionally
            // saving a JPEG of the scanned frame to the cache directory first.
            case 0:
                ScanResultCallback scanCallback = (ScanResultCallback) this.target;
                ScanResult scanResult = (ScanResult) this.payload;
                DecodeResult result = scanResult.result;
                ScanManager scanManager = (ScanManager) scanCallback.manager;
                CaptureActivity activity = scanManager.activity;
                String barcodeImagePath = null;
                // The image work runs only when the manager asks for a path; otherwise
                // barcodeImagePath stays null and no image extra is added.
                if (scanManager.returnBarcodeImagePath) {
                    SourceFrame sourceFrame = scanResult.sourceFrame;
                    RawImage rawImage = sourceFrame.data;
                    int rotationDegrees = sourceFrame.rotation;
                    // The crop rectangle covers the whole frame, so the full image is converted
                    // rather than a region.
                    Rect rect = new Rect(0, 0, rawImage.width, rawImage.height);
                    YuvImage yuvImage = new YuvImage(rawImage.bytes, sourceFrame.imageFormat, rawImage.width, rawImage.height, null);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Quality 90 is only for the intermediate JPEG that BitmapFactory decodes
                    // next; the saved file is re-encoded at 100 below.
                    yuvImage.compressToJpeg(rect, 90, outputStream);
                    byte[] jpegData = outputStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves each dimension while decoding, so a 1280x720 frame
                    // becomes a 640x360 bitmap and needs a quarter of the memory.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
                    // Rotating by the frame's rotation makes the saved image upright; a zero
                    // rotation skips the extra bitmap copy.
                    if (rotationDegrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationDegrees);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                    // On IOException the failure is only logged and the path stays null, so the
                    // scan result is still delivered without an image path.
                    try {
                        File bitmapFile = File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
                        FileOutputStream bitmapOutputStream = new FileOutputStream(bitmapFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapOutputStream);
                        bitmapOutputStream.close();
                        barcodeImagePath = bitmapFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("l", "Unable to create temporary file and store bitmap! " + e);
                    }
                }
                Map<MetadataType, Object> resultPoints = result.metadata;
                byte[] rawBytes = result.rawBytes;
                // Extras use the SCAN_RESULT* keys of the ZXing scan-intent contract, so callers
                // reading that contract find text, format and metadata under the usual names.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(524288);
                intent.putExtra("SCAN_RESULT", result.text);
                intent.putExtra("SCAN_RESULT_FORMAT", result.format.toString());
                // Raw bytes are attached only when present and non-empty; a null or zero-length
                // array adds no extra.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                // Each metadata item is added only if present, so a result with no metadata
                // carries just the text and format.
                if (resultPoints != null) {
                    if (resultPoints.containsKey(MetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", resultPoints.get(MetadataType.UPC_EAN_EXTENSION).toString());
                    }
                    Number orientation = (Number) resultPoints.get(MetadataType.ORIENTATION);
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                    }
                    String errorCorrectionLevel = (String) resultPoints.get(MetadataType.ERROR_CORRECTION_LEVEL);
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
                    }
                    // Segments become numbered extras, for example two segments give
                    // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1, counted by the
                    // shared i.
                    Iterable<byte[]> byteSegments = (Iterable) resultPoints.get(MetadataType.BYTE_SEGMENTS);
                    if (byteSegments != null) {
                        for (byte[] byteSegment : byteSegments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i, byteSegment);
                            i++;
                        }
                    }
                }
                if (barcodeImagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", barcodeImagePath);
                }
                // Result code -1 is Activity.RESULT_OK; the result must be set before
                // closeAndFinish so it is delivered when the activity finishes.
                activity.setResult(-1, intent);
                scanManager.closeAndFinish();
                return;
            case 1:
                // Passes the chosen analysis mode to the detail view's open-detail consumer.
                DayDetailView detailView = (DayDetailView) this.target;
                AnalysisMode type = (AnalysisMode) this.payload;
                detailView.onOpenDetail.accept(type);
                return;
            case 2:
                // Shows a three-line error on the date text field: the invalid-format message, the
                // expected pattern, and an example date in that pattern.
                d0_2 watcher = (d0_2) this.target;
                String formatString = (String) this.payload;
                TextInputLayout textInputLayout = watcher.a;
                DateFormat dateFormat = watcher.g;
                Context context = textInputLayout.getContext();
                String invalidFormat = context.getString(R.string.mtrl_picker_invalid_format);
                // Spaces become non-breaking spaces so the pattern and the example are not wrapped
                // onto separate lines inside the error text.
                String useLine = String.format(context.getString(R.string.mtrl_picker_invalid_format_use), new Object[]{formatString.replace(' ', '\u00a0')});
                String exampleFormat = context.getString(R.string.mtrl_picker_invalid_format_example);
                // The example is the time from h0_2.d() rendered with the watcher's DateFormat, so
                // it matches the format the field accepts.
                String exampleLine = String.format(exampleFormat, new Object[]{dateFormat.format(new Date(h0_2.d().getTimeInMillis())).replace(' ', '\u00a0')});
                textInputLayout.setError(invalidFormat + "\n" + useLine + "\n" + exampleLine);
                watcher.p.getError();
                watcher.o.run();
                return;
            case 3:
                // Kinds 3 and 4 deliver a wrapped error to a reporter or overlay; kinds 6 to 8
                // send it to the TaskCallbacks error listener instead.
                ErrorHolder errorHolder = (ErrorHolder) this.target;
                Exception error = (Exception) this.payload;
                errorHolder.reporter.reportError(WrappedError.wrap(error));
                return;
            case 4:
                TaskHolder taskHolder = (TaskHolder) this.target;
                InterruptedException error2 = (InterruptedException) this.payload;
                taskHolder.overlay.reportError(WrappedError.wrap(error2));
                return;
            case 5:
                // Refreshes the overlay of the holder when a tile task completes; the tile's index
                // is read but refresh() takes no argument.
                TaskHolder tileHolder = (TaskHolder) this.target;
                TileTask tile = (TileTask) this.payload;
                TrackOverlayHelper trackHelper = tileHolder.overlay;
                int trackIndex = tile.index;
                trackHelper.refresh();
                return;
            case 6:
                TaskCallbacks interruptCallbacks = (TaskCallbacks) this.target;
                InterruptedException error3 = (InterruptedException) this.payload;
                interruptCallbacks.errorListener.onError(WrappedError.wrap(error3));
                return;
            case 7:
                TaskCallbacks resultCallbacks = (TaskCallbacks) this.target;
                ErrorResult error4 = (ErrorResult) this.payload;
                resultCallbacks.errorListener.onError(WrappedError.wrap(error4));
                return;
            case 8:
                TaskCallbacks exceptionCallbacks = (TaskCallbacks) this.target;
                Exception error5 = (Exception) this.payload;
                exceptionCallbacks.errorListener.onError(WrappedError.wrap(error5));
                return;
            case 9:
                // Unlike kinds 6 to 8, this forwards the two parts of a StatusPair to onStatus
                // rather than reporting an error.
                TaskCallbacks statusCallbacks = (TaskCallbacks) this.target;
                StatusPair status = (StatusPair) this.payload;
                statusCallbacks.errorListener.onStatus(status.first, status.second);
                return;
            case 10:
                // Kinds 10 to 12 all wrap their error in a ProcessingError with the same message
                // and codes and pass it to the LabelFormatter delegate; they differ only in how
                // the dispatch holder is reached.
                FrameTask frameTask = (FrameTask) this.target;
                WrappedError error6 = (WrappedError) this.payload;
                ((LabelFormatter) frameTask.dispatch.delegate).accept(new ProcessingError("Video frame processing error", error6, 5001, 0));
                return;
            case 11:
                FrameTask interruptedFrameTask = (FrameTask) this.target;
                InterruptedException error7 = (InterruptedException) this.payload;
                DispatchHolder dispatch = interruptedFrameTask.dispatch;
                // An InterruptedException is wrapped first here, because ProcessingError takes the
                // wrapped form that kinds 10 and 12 already receive.
                WrappedError wrappedError = WrappedError.wrap(error7);
                ((LabelFormatter) dispatch.delegate).accept(new ProcessingError("Video frame processing error", wrappedError, 5001, 0));
                return;
            case 12:
                HiddenViewList viewList = (HiddenViewList) this.target;
                WrappedError error8 = (WrappedError) this.payload;
                ((LabelFormatter) ((PipelineHolder) viewList.inner).dispatch.delegate).accept(new ProcessingError("Video frame processing error", error8, 5001, 0));
                return;
            case 13:
                // Exceptions thrown by the task go to handleError instead of escaping run(), so
                // the executor's thread never sees them; Errors still propagate.
                SafeRunner safeRunner = (SafeRunner) this.target;
                TaskRunnable task = (TaskRunnable) this.payload;
                try {
                    task.run();
                    return;
                } catch (Exception e2) {
                    safeRunner.handleError(e2);
                    return;
                }
            case 14:
                ((FontCallback) this.target).onFontLoaded((Typeface) this.payload);
                return;
            case 15:
                // Counts down pending playback operations and applies the newest state only once
                // all of them have been acknowledged.
                PlaybackController controller = (PlaybackController) this.target;
                PlaybackEvent event = (PlaybackEvent) this.payload;
                // For example pendingCount 3 and delta 2 leave 1, so only the flag and value are
                // recorded now and the state update waits for a later event.
                controller.pendingCount -= event.delta;
                // A flagged event remembers its value for the eventual update; an earlier flag
                // stays set even if later events are unflagged, until the update clears it.
                if (event.flagged) {
                    controller.pendingValue = event.value;
                    controller.pendingFlag = true;
                }
                if (controller.pendingCount == 0) {
                    PlaybackInfo callback = (PlaybackInfo) event.holder;
                    FilterDialogTask newFilterState = callback.timeline;
                    // Going from a non-empty timeline to an empty one resets the pending window to
                    // -1 and position to 0, so no stale seek target survives.
                    if (!controller.lastState.timeline.isEmpty() && newFilterState.isEmpty()) {
                        controller.pendingWindowIndex = -1;
                        controller.pendingPositionMs = 0L;
                    }
                    if (!newFilterState.isEmpty()) {
                        List newFilterWindows = Arrays.asList(((FilterState) newFilterState).windows);
                        // The new timeline must have exactly one window per track holder;
                        // otherwise checkState throws before any holder is changed.
                        Preconditions.checkState(newFilterWindows.size() == controller.trackHolders.size());
                        for (int i2 = 0; i2 < newFilterWindows.size(); i2++) {
                            ((TrackHolder) controller.trackHolders.get(i2)).window = (FilterDialogTask) newFilterWindows.get(i2);
                        }
                    }
                    boolean discontinuityFlag = false;
                    // This sentinel, one above Long.MIN_VALUE, stands for an unset position and is
                    // passed on when no discontinuity is reported.
                    long discontinuityPositionUs = -9223372036854775807L;
                    if (controller.pendingFlag) {
                        // A discontinuity is reported only when a flagged event changed the media
                        // id or the requested position.
                        boolean mediaItemUpdated = !callback.mediaId.equals(controller.lastState.mediaId) || callback.positionUs != controller.lastState.requestedPositionUs;
                        discontinuityFlag = mediaItemUpdated;
                        if (mediaItemUpdated) {
                            if (!newFilterState.isEmpty() && !callback.mediaId.isAd()) {
                                MediaId mediaId = callback.mediaId;
                                long positionUs = callback.positionUs;
                                Object adNumber = mediaId.uid;
                                newFilterState.getPeriodByUid(adNumber, controller.period);
                                // For non-ad media in a non-empty timeline, the period's
                                // positionInWindowUs is added. For example, positionUs 2,000,000
                                // plus positionInWindowUs 500,000 gives 2,500,000.
                                discontinuityPositionUs = positionUs + controller.period.positionInWindowUs;
                            } else {
                                // Ads and empty timelines use the position as it stands, without a
                                // window offset.
                                discontinuityPositionUs = callback.positionUs;
                            }
                        }
                    }
                    // Cleared before updateState so the next batch of events starts without the
                    // flag.
                    controller.pendingFlag = false;
                    controller.updateState(callback, 1, discontinuityFlag, controller.pendingValue, discontinuityPositionUs);
                    return;
                }
                return;
            case 16:
                // Shows a long toast with the save error's message when writing logs to a file
                // fails.
                LogViewerActivity failedLogViewer = (LogViewerActivity) this.target;
                IOException error9 = (IOException) this.payload;
                Toast.makeText(failedLogViewer, failedLogViewer.getString(R.string.toast_logs_save_failed, new Object[]{error9.getMessage()}), 1).show();
                return;
            case 17:
                // Inserts a newly logged entry at the top of the visible list if it passes the
                // current filters.
                LogViewerActivity liveLogViewer = (LogViewerActivity) this.target;
                LogEntry logEntry = (LogEntry) this.payload;
                // A null level shows everything; otherwise entries at or above the selected level
                // pass, for example WARN and ERROR when WARN is chosen.
                boolean matchesLevel = liveLogViewer.selectedLevel == null || logEntry.level.ordinal() >= liveLogViewer.selectedLevel.ordinal();
                // The search is case-insensitive over both tag and message, and an empty query
                // matches every entry.
                boolean matchesSearch = liveLogViewer.searchQuery.isEmpty() || logEntry.tag.toLowerCase().contains(liveLogViewer.searchQuery.toLowerCase()) || logEntry.message.toLowerCase().contains(liveLogViewer.searchQuery.toLowerCase());
                if (matchesLevel && matchesSearch) {
                    LogAdapter adapter = liveLogViewer.logAdapter;
                    // A new list is built instead of editing the differ's current list, because
                    // submitting the same list instance is ignored and would not refresh the view.
                    ArrayList<LogEntry> newList = new ArrayList<>(adapter.differ.getCurrentList());
                    newList.add(0, logEntry);
                    adapter.submitList(newList);
                    // 8 is View.GONE and 0 is View.VISIBLE; the first match replaces the
                    // empty-state text with the list.
                    liveLogViewer.emptyStateText.setVisibility(8);
                    liveLogViewer.recyclerView.setVisibility(0);
                    return;
                }
                return;
            case 18:
                // Shows the initially loaded log list and hides the progress bar, switching
                // between the list and an empty-state message.
                LogViewerActivity loadedLogViewer = (LogViewerActivity) this.target;
                ArrayList<LogEntry> logs = (ArrayList) this.payload;
                loadedLogViewer.logAdapter.submitList(logs);
                loadedLogViewer.progressBar.setVisibility(8);
                if (logs.isEmpty()) {
                    String str = loadedLogViewer.initialSearchQuery;
                    // When the viewer opened with a search query, the empty message says the
                    // current buffer has no entries for that device instead of the generic text.
                    if (str != null && !str.isEmpty()) {
                        loadedLogViewer.emptyStateText.setText("No entries for this device in the current log buffer.");
                    } else {
                        loadedLogViewer.emptyStateText.setText(R.string.empty_state_no_logs);
                    }
                    loadedLogViewer.emptyStateText.setVisibility(0);
                    loadedLogViewer.recyclerView.setVisibility(8);
                    return;
                }
                loadedLogViewer.emptyStateText.setVisibility(8);
                loadedLogViewer.recyclerView.setVisibility(0);
                // Scrolling to 0 shows the newest entries, which sit at the top.
                loadedLogViewer.recyclerView.scrollToPosition(0);
                return;
            case 19:
                LogViewerActivity savedLogViewer = (LogViewerActivity) this.target;
                File file = (File) this.payload;
                Toast.makeText(savedLogViewer, savedLogViewer.getString(R.string.toast_logs_saved, new Object[]{file.getAbsolutePath()}), 1).show();
                return;
            case 20:
                // Runs the command and releases the lock in finally, so the lock is freed even
                // when the command throws; the exception still propagates.
                ScopedLock scopedLock = (ScopedLock) this.target;
                Runnable command = (Runnable) this.payload;
                try {
                    command.run();
                    return;
                } finally {
                    scopedLock.release();
                }
            case 21:
                DataManager dataManager = (DataManager) this.target;
                CoordinatorSnapshot event2 = (CoordinatorSnapshot) this.payload;
                // The status ordinal is mapped through the switch map; statuses it does not list
                // give a value with no case and reach the default branch.
                int i3 = ImportStateMap.coordinatorStateSwitchMap[event2.status.ordinal()];
                String str2 = event2.text;
                switch (i3) {
                    case 1:
                        // Status 1 hides and disables the view held in dbManager, and removes its
                        // click listener; a null view is skipped.
                        View v = (View) dataManager.dbManager;
                        if (v != null) {
                            v.setOnClickListener(null);
                            v.setClickable(false);
                            v.setVisibility(8);
                            return;
                        }
                        return;
                    case 2:
                    case 3:
                    case 4:
                        // These statuses show a progress value of done out of total.
                        dataManager.showStatus(str2, event2.done, event2.total, null);
                        return;
                    case 5:
                        // Status 5 shows no numeric progress (-1) and passes the executor as the
                        // status action.
                        dataManager.showStatus(str2, -1, 0, (ActivityActionTask) dataManager.dbExecutor);
                        return;
                    default:
                        dataManager.showStatus(str2, -1, 0, null);
                        return;
                }
            case 22:
                // Migrates the device table into a new database in which devices with the same
                // resolved name, ignoring case, share one row, then replaces the old file; it
                // blocks, so it runs off the main thread.
                MigrationActivity migrationActivity = (MigrationActivity) this.target;
                DeviceDao migration = (DeviceDao) this.payload;
                boolean migrated = true;
                // Copies the devices into a fresh database, merging them by resolved name, then swaps the files.
                if (!((Context) migration.context).getSharedPreferences("device_migration", 0).getBoolean("migration_v1_done", false)) {
                    // The flag is set only after a successful rename or when no database exists,
                    // so a failed or interrupted run is attempted again next time.
                    migration.reportProgress("Preparing migration...");
                    File databasePath = ((Context) migration.context).getDatabasePath("paiesque.db");
                    File newDatabaseFile = new File(databasePath.getParent(), "paiesque_new.db");
                    // With no database file there is nothing to migrate, so the flag is set and
                    // migrated stays true.
                    if (!databasePath.exists()) {
                        ((Context) migration.context).getSharedPreferences("device_migration", 0).edit().putBoolean("migration_v1_done", true).apply();
                    } else {
                        // A leftover new-database file from an earlier attempt is deleted so the
                        // copy starts from empty tables.
                        if (newDatabaseFile.exists()) {
                            newDatabaseFile.delete();
                        }
                        boolean copied = false;
                        SQLiteDatabase oldDatabase = null;
                        SQLiteDatabase newDatabase = null;
                        try {
                            // Flag 1 is SQLiteDatabase.OPEN_READONLY, so the source database is
                            // not changed while it is read.
                            oldDatabase = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), null, 1);
                            newDatabase = SQLiteDatabase.openOrCreateDatabase(newDatabaseFile, null);
                            DatabaseMigrator.createTables(newDatabase);
                            DatabaseMigrator.createIndexes(newDatabase);
                            DeviceNameResolver resolver = new DeviceNameResolver((Context) migration.context);
                            // Maps each old device id to its new id so the sample copies below can
                            // rewrite their device references.
                            HashMap<Long, Long> deviceIdMap = new HashMap<>();
                            migration.reportProgress("Migration: Resolving device identities...");
                            try (Cursor devices = oldDatabase.rawQuery("SELECT _id, NAME, MANUFACTURER, MODEL, PACKAGE_NAME, TYPE FROM devices", null)) {
                                while (devices.moveToNext()) {
                                    long oldId = devices.getLong(0);
                                    String name = devices.getString(1);
                                    String manufacturer = devices.getString(2);
                                    String model = devices.getString(3);
                                    String packageName = devices.getString(4);
                                    int deviceType = devices.getInt(5);
                                    String resolvedName = resolver.resolveDeviceName(name, model, manufacturer, packageName);
                                    Long newId;
                                    // The lookup ignores case, so "Watch" and "watch" resolve to
                                    // one row: the first inserts it and the second reuses its id.
                                    try (Cursor existing = newDatabase.rawQuery("SELECT _id FROM devices WHERE NAME = ? COLLATE NOCASE", new String[]{resolvedName})) {
                                        if (existing.moveToFirst()) {
                                            newId = existing.getLong(0);
                                        } else {
                                            newId = null;
                                        }
                                    }
                                    if (newId == null) {
                                        newId = DeviceDao.insertDevice(newDatabase, resolvedName, manufacturer, model, packageName, deviceType);
                                    }
                                    deviceIdMap.put(oldId, newId);
                                }
                            }
                            migration.reportProgress("Migration: Copying heart rate samples...");
                            DeviceDao.copySamples(oldDatabase, newDatabase, "heart_rate_samples", deviceIdMap);
                            migration.reportProgress("Migration: Copying HRV samples...");
                            DeviceDao.copySamples(oldDatabase, newDatabase, "hrv_samples", deviceIdMap);
                            copied = true;
                        } catch (Exception e) {
                            AppLogger.failure("DeviceIdentityMigration", "Migration failed", e);
                        } finally {
                            if (oldDatabase != null) {
                                oldDatabase.close();
                            }
                            if (newDatabase != null) {
                                newDatabase.close();
                            }
                        }
                        if (copied) {
                            migration.reportProgress("Closing database connection...");
                            // The app's shared database manager holds its own connection; it is
                            // closed under the manager's lock so no other thread is using it while
                            // the file is replaced.
                            PaiesqueDbManager dbManager = (PaiesqueDbManager) DataManager.getInstance((Context) migration.context).dbManager;
                            synchronized (dbManager) {
                                SQLiteDatabase database = dbManager.database;
                                if (database != null && database.isOpen()) {
                                    dbManager.database.close();
                                }
                                // The connection and every repository reference are cleared, so no
                                // cached object keeps pointing at the closed connection.
                                dbManager.database = null;
                                dbManager.deviceRepository = null;
                                dbManager.heartRateRepository = null;
                                dbManager.stressRepository = null;
                                dbManager.sleepRepository = null;
                                dbManager.trimpRepository = null;
                                dbManager.timestampRepository = null;
                                dbManager.statsRepository = null;
                                dbManager.rhrRepository = null;
                                AppLogger.info("PaiesqueDBManager", "Database closed for migration");
                            }
                            migration.reportProgress("Migration: Finalizing...");
                            // The journal, WAL and shared-memory files are removed with the main
                            // file, so SQLite does not apply stale sidecar files to the renamed
                            // database, and the target path is free for renameTo.
                            String[] suffixes = {"", "-journal", "-wal", "-shm"};
                            for (String suffix : suffixes) {
                                File leftover = new File(databasePath.getPath() + suffix);
                                if (leftover.exists()) {
                                    leftover.delete();
                                }
                            }
                            // If the rename fails, migrated becomes false and the done flag is not
                            // set.
                            if (!newDatabaseFile.renameTo(databasePath)) {
                                AppLogger.error("DeviceIdentityMigration", "Failed to rename new database");
                                migrated = false;
                            } else {
                                ((Context) migration.context).getSharedPreferences("device_migration", 0).edit().putBoolean("migration_v1_done", true).apply();
                                migration.reportProgress("Migration completed.");
                            }
                        } else {
                            migrated = false;
                        }
                    }
                }
                // The outcome goes back to the activity on the UI thread, since this branch runs
                // in the background.
                migrationActivity.runOnUiThread(new UiResultTask(migrationActivity, migrated, 5));
                return;
            case 23:
                MigrationActivity statusActivity = (MigrationActivity) this.target;
                // Shows a migration progress message in the status text view.
                String status2 = (String) this.payload;
                statusActivity.statusText.setText(status2);
                return;
            case 24:
                // Updates the presenter from a new position: the current position is stored only
                // if no seek is pending, and a live stream is recognised by its unset duration.
                PlayerPresenter presenter = (PlayerPresenter) this.target;
                PlayerPosition currentPosition = (PlayerPosition) this.payload;
                // While a seek is pending, current becomes an unset placeholder so the pending
                // target is not overwritten by an older report.
                presenter.current = presenter.pending == null ? currentPosition : new UnsetPosition(-9223372036854775807L);
                presenter.currentUs = currentPosition.getDurationUs();
                // Live means not seeking and a duration equal to the unset sentinel; state becomes
                // 7 for live and 1 otherwise.
                presenter.isLive = !presenter.seeking && currentPosition.getDurationUs() == -9223372036854775807L;
                presenter.state = presenter.isLive ? 7 : 1;
                // When attached, the renderer gets the duration, playing flag and live flag;
                // otherwise the presenter reloads instead.
                if (presenter.attached) {
                    presenter.renderer.render(presenter.currentUs, currentPosition.isPlaying(), presenter.isLive);
                    return;
                } else {
                    presenter.reload();
                    return;
                }
            case 25:
                // Nothing is left to do for the snapshotter.
                return;
            case 26:
                // Shows the chosen backup file name, or "No file chosen" when the profile has
                // none.
                HealthConnectStep healthStep = (HealthConnectStep) this.target;
                SetupProfile setupProfile = (SetupProfile) this.payload;
                healthStep.fileText.setText(setupProfile.backupName != null ? "File: " + setupProfile.backupName : "No file chosen");
                return;
            case 27:
                // Checks whether Health Connect is available and whether heart-rate read
                // permission is granted, then posts the result to the UI thread.
                SetupWizardActivity wizard = (SetupWizardActivity) this.target;
                LabelFormatter action2 = (LabelFormatter) this.payload;
                boolean available = false;
                boolean permissionsGranted = false;
                try {
                    available = HealthSharingHelper.isHealthConnectAvailable(wizard.getApplicationContext());
                    if (available) {
                        // The permission query runs as a coroutine on the IO dispatcher, and get()
                        // blocks this thread for up to 5 seconds; a timeout throws and lands in
                        // the catch below.
                        permissionsGranted = ((Set) FutureKt.future(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new HealthPermissionQuery(wizard, null, 0)).get(5L, TimeUnit.SECONDS)).contains("android.permission.health.READ_HEART_RATE");
                    }
                } catch (Exception e3) {
                    AppLogger.failure("SetupWizard", "Health Connect status check failed", e3);
                }
                // ready is set here on the calling thread, before the UI task runs.
                wizard.ready = permissionsGranted;
                wizard.runOnUiThread(new UiUpdateTask(wizard, action2, available, permissionsGranted));
                return;
            case 28:
                SetupWizardActivity fileWizard = (SetupWizardActivity) this.target;
                // Reads the display name of the picked backup file and hands the URI and name to
                // the UI thread.
                Uri uri = (Uri) this.payload;
                String name = null;
                boolean nameRead = false;
                try {
                    Cursor cursor = fileWizard.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                name = cursor.getString(0);
                                nameRead = true;
                            }
                        } catch (Throwable th) {
                            try {
                                cursor.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e2) {
                    AppLogger.warn("SetupWizard", "Backup file name not readable", e2);
                    nameRead = false;
                }
                // If the cursor is null, has no rows, or the query throws, the URI's last path
                // segment is used as the name instead.
                if (!nameRead) {
                    name = uri.getLastPathSegment();
                }
                fileWizard.runOnUiThread(new androidx.emoji2.text.l_2(fileWizard, uri, name, 5));
                return;
            default:
                // Every kind not listed above ends here and loads the fetched profile into the
                // wizard, starting again at step 0.
                SetupWizardActivity stepWizard = (SetupWizardActivity) this.target;
                SetupProfile profile = (SetupProfile) this.payload;
                // Nothing is changed if the activity is finishing or destroyed, so a late result
                // cannot update views that are being torn down.
                if (!stepWizard.isFinishing() && !stepWizard.isDestroyed()) {
                    stepWizard.progressBar.setVisibility(8);
                    stepWizard.draft = profile;
                    stepWizard.stepIndex = 0;
                    stepWizard.showStep();
                    return;
                }
                return;
        }
    }
}
