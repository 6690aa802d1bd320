/*
 * Runs one of several small jobs chosen by the integer kind. Each job reads its receiver from
 * target and its inputs from arg and flag, cast to the types that branch expects. Background
 * branches do their work off the UI thread and hand results back through runOnUiThread or
 * View.post, sometimes by building another BackgroundTask, as kind 1 does with kind 2. The
 * branches drain a TickQueue, reset a heart-rate label, toggle a loading card, import a file with
 * one of two parsers, build the device list for a Spinner, toggle a saved server's enabled state,
 * and open or reject a chat attachment. A kind paired with arguments of the wrong types fails with
 * a ClassCastException inside run.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.analysis.ActivityActionRunnable;
import app.analysis.AnalysisSessionController;
import app.analysis.AnalysisSessionController2;
import app.analysis.DeviceIdentity;
import app.analysis.ToastErrorTask;
import app.analysis.UiActionTask;
import androidx.appcompat.app.AppCompatActivity;
import app.ui.ChartView;
import app.chat.ChatMessage;
import app.chat.ChatSyncManager;
import app.core.SettingsStore;
import app.device.ChatDatabaseHelper;
import app.device.DeviceInfo2;
import app.device.DeviceInfo2;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.log.AppLogger;
import app.parser.StreamParser;
import app.server.ServerSettingsPresenter;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import app.trends.ActionRunnable;
import media.store.TrackStatus;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.MediaViewerActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Fields are final and set once in a constructor, and run only reads them.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 6 have their own case, and any other value falls to
     * the chat-attachment branch.
     */
    public final int kind;
    public final Object target;
    public final Object arg;
    public final boolean flag;

    /**
     * The two constructors differ only in the order of arg and flag, and both set all four fields.
     */
    public BackgroundTask(Object target, Object arg, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.flag = flag;
    }

    public BackgroundTask(Object target, boolean flag, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (this.kind) {
        case 0: {
            TickQueue tickQueue = (TickQueue) this.target;
            boolean flush = this.flag;
            TickDeliveryTask leftover = (TickDeliveryTask) this.arg;
            try {
                // The closed check is made under the queue lock. A closed queue is skipped unless
                // flush was requested, in which case the pending tasks and the leftover still run.
                Object object = tickQueue.lock;
                synchronized (object) {
                    if (tickQueue.closed && !flush) {
                        return;
                    }
                }
                // Drain the queued tasks, then run the final one.
                while (true) {
                    TickDeliveryTask next;
                    Object object2 = tickQueue.lock;
                    // Each task is removed under the lock but run outside it, so other threads can
                    // enqueue while a task executes, and tasks added during the drain are picked
                    // up by later polls.
                    synchronized (object2) {
                        next = (TickDeliveryTask) tickQueue.pending.poll();
                    }
                    if (next == null) break;
                    next.run();
                }
                // The leftover task runs only after poll has returned null, so every task dequeued
                // before it has already finished.
                leftover.run();
            } catch (Exception e) {
                // An exception from any task stops the drain, leaves the remaining tasks queued
                // and skips leftover, and the queue's own handler deals with it.
                tickQueue.handleError(e);
            }
            break;
        }
        case 1: {
            RecordingActivity deviceCallback = (RecordingActivity) this.target;
            String mac2 = (String) this.arg;
            boolean receiving = this.flag;
            RecordingActivity ra = (RecordingActivity) deviceCallback;
            // Posts kind 2 with the same activity, MAC and flag, so the label update happens on
            // the UI thread.
            ra.runOnUiThread(new BackgroundTask(ra, receiving, mac2, 2));
            break;
        }
        case 2: {
            RecordingActivity activity = (RecordingActivity) this.target;
            boolean receiving = this.flag;
            String mac = (String) this.arg;
            // Only the not-receiving state changes the label, and a MAC with no registered view is
            // ignored.
            if (!receiving) {
                TextView hrValue = (TextView)activity.bpmViews.get(mac);
                if (hrValue != null) {
                    hrValue.setText((CharSequence)"-- bpm");
                    hrValue.setTextColor(activity.getPrimaryTextColor());
                }
            }
            break;
        }
        case 3: {
            AnalysisActivity activity4 = (AnalysisActivity) this.target;
            boolean loading = this.flag;
            String msg = (String) this.arg;
            // msg is optional: null keeps the previous loading text while visibility is still
            // updated.
            activity4.loadingCard.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (msg != null) {
                activity4.loadingText.setText((CharSequence)msg);
                break;
            }
            break;
        }
        case 4: {
            AnalysisActivity activity3 = (AnalysisActivity) this.target;
            Uri uri = (Uri) this.arg;
            boolean append = this.flag;
            int defaultTab = AnalysisActivity.initialMode;
            try {
                // The stream is closed by hand on every path. On a failure, any close error is
                // attached as suppressed and the original is rethrown. A null stream becomes an
                // IOException that reaches the outer handler.
                InputStream is = activity3.getContentResolver().openInputStream(uri);
                try {
                    if (is == null) {
                        throw new IOException("Cannot open file");
                    }
                    ChatSyncManager parsed = null;
                    try {
                        SharedRecordingRepository csvResult = HealthSharingHelper.parseCsvSamples(is);
                        ArrayList csvSamples = (ArrayList) csvResult.data;
                        // An empty CSV result counts as not parsed, so the second parser still
                        // gets a chance.
                        if (!csvSamples.isEmpty()) {
                            parsed = new ChatSyncManager();
                            parsed.context = csvSamples;
                            parsed.state = (String) csvResult.mac;
                            parsed.holder = (String) csvResult.startTimeIso;
                            parsed.listeners = (String) csvResult.endTimeIso;
                        }
                    }
                    catch (Exception csvError) {
                        // Not readable as CSV; the second parser is tried on a fresh stream below.
                    }
                    if (parsed == null) {
                        // A fresh stream is opened because the CSV attempt may already have read
                        // from the first one.
                        InputStream fitStream = activity3.getContentResolver().openInputStream(uri);
                        try {
                            SettingsStore fitResult = StreamParser.parse(fitStream);
                            ArrayList fitSamples = (ArrayList) fitResult.samples;
                            if (fitSamples != null && !fitSamples.isEmpty()) {
                                parsed = new ChatSyncManager();
                                parsed.context = (ArrayList) fitResult.samples;
                                parsed.state = (String) fitResult.deviceName;
                                // This parser supplies no start or end time, so those fields stay
                                // null.
                                parsed.holder = null;
                                parsed.listeners = null;
                            }
                        }
                        catch (Throwable throwable) {
                            if (fitStream != null) {
                                try {
                                    fitStream.close();
                                }
                                catch (Throwable throwable3) {
                                    throwable.addSuppressed(throwable3);
                                }
                            }
                            throw throwable;
                        }
                        if (fitStream != null) {
                            fitStream.close();
                        }
                    }
                    // Neither parser produced samples, so kind 6 of ActivityActionRunnable is
                    // posted instead of a result.
                    if (parsed == null) {
                        activity3.runOnUiThread(new ActivityActionRunnable(activity3, 6));
                    } else {
                        // The display name is resolved here on the background thread. It is
                        // passed, along with the append flag, to the UI task that applies the
                        // import.
                        String importDeviceName = activity3.resolveDisplayName(uri);
                        activity3.runOnUiThread(new UiActionTask(activity3, parsed, importDeviceName, append, 0));
                    }
                }
                catch (Throwable throwable) {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (Throwable throwable5) {
                            throwable.addSuppressed(throwable5);
                        }
                    }
                    throw throwable;
                }
                is.close();
            } catch (Exception e) {
                // Any parse or I/O failure, including one rethrown from the inner handlers, is
                // logged and shown through ToastErrorTask.
                AppLogger.error("AnalysisActivity", "Error parsing import file", e);
                activity3.runOnUiThread(new ToastErrorTask(activity3, e, 1));
            }
            break;
        }
        case 5: {
            var msgs = (ChartView) this.target;
            boolean force = this.flag;
            ArrayList<DeviceInfo2> trackDevices = (ArrayList<DeviceInfo2>)this.arg;
            ArrayList<DeviceInfo2> trackList = new ArrayList<DeviceInfo2>();
            // With force, the caller's device list is used as is. Otherwise local devices come
            // from the store, minus those whose id is a placeholder.
            if (force) {
                trackList.addAll(trackDevices);
            }
            else {
                for (DeviceInfo2 t : (ArrayList<DeviceInfo2>) ((AnalysisSessionController) msgs.extra).store.getAllDevices()) {
                    if (t.isPlaceholderId()) continue;
                    trackList.add(t);
                }
            }
            ArrayList<DeviceInfo2> fetchedShared;
            // The force branch keeps a shared device only when its last status is fresh. The other
            // branch keeps it when stored data exists for it. Both require sharing to be enabled
            // and leave the shared list empty otherwise.
            if (force) {
                AnalysisSessionController2 sharing = (AnalysisSessionController2) msgs.config;
                fetchedShared = new ArrayList<DeviceInfo2>();
                Activity host = sharing.activity;
                if (((SettingsStore) ((PaiesqueApplication) host.getApplication()).components.settings).isSharingEnabled()) {
                    SharedRecordingRepository repository = SharedRecordingRepository.getInstance(host);
                    long now = System.currentTimeMillis();
                    for (DeviceRecord record : (ArrayList<DeviceRecord>) repository.listDevices()) {
                        TrackStatus status = repository.getLastStatus(record.userUuid, record.deviceName);
                        // A device starts as gone and stays gone when no status is stored or its
                        // times are too old; gone devices are dropped.
                        String freshness = "gone";
                        if (status != null) {
                            long lastSeen = repository.getLastStatusMtime(record.userUuid, record.deviceName);
                            boolean live = false;
                            if (status.dirty) {
                                // Live while the last update is within two intervals plus two minutes.
                                int interval = status.count;
                                if (interval <= 0) {
                                    interval = 60;
                                }
                                // Example: a count of 30 gives 30*2000+120000 = 180000 ms, so an
                                // update 2 minutes old is live and one 4 minutes old is not. A
                                // count of 0 or less falls back to 60, giving 240000 ms.
                                live = lastSeen > 0L && now - lastSeen < interval * 2000L + 120000L;
                            }
                            if (live) {
                                freshness = "live";
                            } else {
                                // When the device is not live, a positive status start time
                                // replaces the modification time as the reference point.
                                if (status.startTime > 0L) {
                                    lastSeen = status.startTime;
                                }
                                if (lastSeen > 0L) {
                                    long age = now - lastSeen;
                                    // An age under 3600000 ms (one hour) is recent and under
                                    // 86400000 ms (one day) is old; anything older remains gone.
                                    if (age < 3600000L) {
                                        freshness = "recent";
                                    } else if (age < 86400000L) {
                                        freshness = "old";
                                    }
                                }
                            }
                        }
                        if (freshness.equals("gone")) continue;
                        boolean browser = "browser".equals(record.kind);
                        DeviceInfo2 device = new DeviceInfo2();
                        // Shared devices take the negated local id. The fallback selection below
                        // treats negative ids other than -999 as not eligible.
                        device.deviceId = -record.localId;
                        device.name = browser ? record.browserLabel() : record.deviceLabel();
                        fetchedShared.add(device);
                    }
                }
            }
            else {
                AnalysisSessionController2 sharing = (AnalysisSessionController2) msgs.config;
                fetchedShared = new ArrayList<DeviceInfo2>();
                Activity host = sharing.activity;
                if (((SettingsStore) ((PaiesqueApplication) host.getApplication()).components.settings).isSharingEnabled()) {
                    SharedRecordingRepository repository = SharedRecordingRepository.getInstance(host);
                    ArrayList<DeviceRecord> records = (ArrayList<DeviceRecord>) repository.listDevices();
                    SQLiteOpenHelper dbHelper = (ChatDatabaseHelper) repository.dbHelper;
                    for (DeviceRecord record : records) {
                        // Records of any kind other than track are kept only when their
                        // shared_devices row has a non-empty last_status_json.
                        if (!"track".equals(record.kind)) {
                            // Devices without a track are only listed when they have a stored status.
                            String userUuid = record.userUuid;
                            String deviceName = record.deviceName;
                            boolean hasStatus = false;
                            if (userUuid != null && deviceName != null) {
                                SQLiteDatabase db = dbHelper.getReadableDatabase();
                                try (Cursor cursor = db.query("shared_devices",
                                        new String[]{"last_status_json"},
                                        "user_uuid=? AND device_name=?", new String[]{userUuid, deviceName},
                                        null, null, null)) {
                                    if (cursor.moveToFirst()) {
                                        String statusJson = cursor.getString(0);
                                        hasStatus = statusJson != null && !statusJson.isEmpty();
                                    }
                                } catch (Exception e) {
                                    // A failed query counts as no status, so the record is skipped
                                    // instead of the whole list failing.
                                    hasStatus = false;
                                }
                            }
                            if (!hasStatus) {
                                AppLogger.debug("AnalysisSharingController",
                                        "history skip " + record.deviceName + ": no track and no status");
                                continue;
                            }
                        } else {
                            String userUuid = record.userUuid;
                            String deviceName = record.deviceName;
                            boolean hasSamples = false;
                            if (userUuid != null && deviceName != null) {
                                SQLiteDatabase db = dbHelper.getReadableDatabase();
                                // LIMIT 1 makes this an existence check: one matching sample is
                                // enough.
                                try (Cursor cursor = db.rawQuery("SELECT 1 FROM shared_samples WHERE user_uuid=? AND device_name=? LIMIT 1",
                                        new String[]{userUuid, deviceName})) {
                                    hasSamples = cursor != null && cursor.moveToFirst();
                                } catch (Exception e) {
                                    hasSamples = false;
                                }
                            }
                            if (!hasSamples) {
                                // A track record without samples is still listed when the
                                // repository reports a sync failure for it.
                                if (!repository.hasSyncFailure(record.userUuid, record.deviceName)) {
                                    AppLogger.debug("AnalysisSharingController",
                                            "history skip " + record.deviceName + ": no samples");
                                    continue;
                                }
                                AppLogger.debug("AnalysisSharingController",
                                        "history include " + record.deviceName + " with sync-failure indicator");
                            }
                        }
                        boolean browser = "browser".equals(record.kind);
                        DeviceInfo2 device = new DeviceInfo2();
                        device.deviceId = -record.localId;
                        device.name = browser ? record.browserLabel() : record.deviceLabel();
                        // The failure state is queried for every record that reaches this point,
                        // so devices that have samples also carry it.
                        device.hasSyncFailure = repository.hasSyncFailure(record.userUuid, record.deviceName);
                        fetchedShared.add(device);
                    }
                }
            }
            // Local devices come first and shared ones follow, so selection indices count local
            // entries first.
            ArrayList<DeviceInfo2> allDevices = new ArrayList<DeviceInfo2>(trackList);
            allDevices.addAll(fetchedShared);
            DeviceInfo2 prev = ((AnalysisSessionController) msgs.extra).currentDevice();
            // A negative index means prev is not in the new list.
            int selIdx = ChartView.indexOfSelected(allDevices, prev);
            DeviceInfo2 restored = null;
            // The saved selection is consulted only when nothing was selected before. A previous
            // selection that has disappeared goes straight to the fallback below.
            if (selIdx < 0 && prev == null) {
                DeviceIdentity saved = ((AnalysisSessionController) msgs.extra).restoreLastSelection();
                if (saved != null) {
                    long savedId = saved.deviceId;
                    selIdx = -1;
                    for (int i = 0; i < allDevices.size(); ++i) {
                        if (allDevices.get(i).deviceId == savedId) {
                            selIdx = i;
                            break;
                        }
                    }
                    if (selIdx >= 0) {
                        restored = allDevices.get(selIdx);
                    }
                }
            }
            // Fallback picks the first device whose id is 0 or more, or exactly -999, and keeps
            // index 0 if none qualifies. Example: ids [-3, -999, 5] select index 1.
            if (selIdx < 0 && !allDevices.isEmpty()) {
                selIdx = 0;
                for (int i = 0; i < allDevices.size(); ++i) {
                    long id = ((DeviceInfo2)allDevices.get(i)).deviceId;
                    boolean real = id >= 0L || id == -999L;
                    if (!real) continue;
                    selIdx = i;
                    break;
                }
                // restored is set only when the selection came from the saved state or this
                // fallback. It stays null when prev was found in the list.
                restored = (DeviceInfo2)allDevices.get(selIdx);
            }
            ((Spinner) msgs.target).post(new ActionRunnable(msgs, allDevices, selIdx, restored, 6));
            break;
        }
        case 6: {
            ServerSettingsPresenter sp = (ServerSettingsPresenter) this.target;
            ServerConfig sc = (ServerConfig) this.arg;
            boolean saveFlag = this.flag;
            AppCompatActivity context = (AppCompatActivity) sp.activity;
            // The server list is reloaded from preferences on every call, so the toggle applies to
            // the stored state.
            ArrayList<ServerConfig> servers = PrefsProvider.load(context);
            int idx = ServerSettingsPresenter.indexOf(servers, sc);
            // Nothing is saved or refreshed when the server is missing or already in the requested
            // state.
            if (idx >= 0 && servers.get(idx).enabled != saveFlag) {
                ServerConfig old = servers.get(idx);
                // A new ServerConfig with the same url and key and the new enabled value replaces
                // the entry at the same position.
                servers.set(idx, new ServerConfig(old.url, old.key, saveFlag));
                PrefsProvider.save(context, servers);
                sp.refresh();
            }
            break;
        }
        default: {
            ChatActivity chatActivity = (ChatActivity) this.target;
            boolean success = this.flag;
            ChatMessage msg = (ChatMessage) this.arg;
            // On success the message id goes to the media viewer as the attachment extra.
            // Otherwise the message's error text is shown as a long toast.
            if (success) {
                String fileId = msg.id;
                chatActivity.startActivity(new Intent((Context)chatActivity, MediaViewerActivity.class).putExtra("attachment", fileId));
                break;
            }
            Toast.makeText((Context)chatActivity, (CharSequence)msg.error, Toast.LENGTH_LONG).show();
            break;
        }
        }
    }
}
