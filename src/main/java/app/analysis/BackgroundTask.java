/*
 * Runs one of many unrelated small jobs, chosen by an integer kind, on a target object with an
 * argument, casting both to the types that kind expects. The jobs include downloading an offline
 * map with retries and validation, changing map layers and styles, filling live training and chat
 * views, updating server, group and sharing settings, removing a group's stored data, saving an
 * attachment to shared storage, answering a health permission-token callback, stepping an export
 * pipeline and relaying work for executors and futures. Some jobs pass results onward by building
 * further tasks, as kind 24 does by running kind 23 on the UI thread.
 */
package app.analysis;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.mapsforge.map.android.view.MapView;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.MapDownloadService;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;
import org.cydarel.paiesque.chat.MediaViewerActivity;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;
import org.cydarel.paiesque.settings.SharingSettingsActivity;
import org.cydarel.paiesque.settings.SharingViewBuilder;

import com.google.android.material.badge.BadgeDrawable;
import callbacks.StateCallback;
import collect.FixedList;
import collect.FixedListBuilder;
import collect.RegularFixedList;
import androidx.appcompat.app.AppCompatActivity;
import app.server.ServerSettingsPresenter;
import app.device.ChatDatabaseHelper;
import events.ExportEvent;
import executors.SerialExecutor;
import app.training2.TrainingUtils;
import health.PermissionTokenService;
import health.TokenCallbackProxy;
import holder.Holder;
import listeners.ResultListener;
import app.log.AppLogger;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.layer.Layers;
import media.Clipping;
import media.ClippingBuilder;
import media.MediaItem;
import media.MediaItemBuilder;
import mediautil.Checks;
import mediautil.ListenerQueue;
import mediautil.TimeUnits;
import mediautil.TrackedState;
import app.chat.ChatListTask;
import app.chat.ChatMessage;
import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.chat.GroupInfoTask;
import app.chat.MessageAdapter;
import app.chat.ChatSyncManager;
import org.mapsforge.map.layer.Layer;
import player.ExportSession;
import results.ResultEvent;
import app.sharing.SharedRecordingRepository;
import app.health.ServerConfig;
import app.health.PrefsProvider;
import app.health.EntryKey;
import app.health.GroupStore;
import schedule.ValueRounder;
import tasks.UiTask;
import app.concurrent.AppExecutors;
import transform.CompositionBuilder;
import transform.EditedItem;
import transform.EditedItemBuilder;
import transform.ExportPipeline;
import transform.ExportResult;
import transform.Exporter;
import transform.ItemSequence;
import transform.TransformSession;
import app.core.SettingsStore;
import app.util.DateUtils2;
import android.content.Context;

/** Runs one of several small jobs, chosen by {@link #kind}, on a target with an argument. */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 26 have their own cases, and any other value falls to
     * the default case, which treats target as a TrackedState and argument as a StateCallback.
     */
    public final int kind;
    /**
     * Its type depends on kind and is cast without a check, so a kind paired with the wrong object
     * fails with ClassCastException inside run.
     */
    public final Object target;
    /**
     * Like target, its type and meaning are fixed by kind; some kinds accept null here, such as 6
     * (no callback), 7 (no sample) and 20 (no message).
     */
    public final Object argument;

    /**
     * The parameters come in the order target, kind, argument, which differs from the field order;
     * every call in this class that creates a task uses the same order.
     */
    public BackgroundTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Used by kind 22: drops the group from the saved group list, then deletes its chat messages,
     * members and sync state, then deletes the shared recording rows of every user mapped to it,
     * and finally schedules sharing and runs GroupInfoTask kind 2 on the UI thread.
     */
    private void leaveGroup() {
        GroupInfoActivity activity = (GroupInfoActivity) target;
        EntryKey group = (EntryKey) argument;
        String groupName = group.name;
        // Load, filter and save happen under one lock on GroupStore.class, so other code that
        // takes the same lock cannot interleave and have its edit lost between the load and the
        // save.
        synchronized (GroupStore.class) {
            ArrayList groups = GroupStore.load(activity);
            // A null name is treated as the empty string, and surrounding spaces are trimmed
            // before the match; the deletes further down use groupName as given, without trimming.
            String trimmed = groupName == null ? "" : groupName.trim();
            groups.removeIf(g -> ((EntryKey) g).name.equals(trimmed));
            GroupStore.save(activity, groups);
        }
        // Registered listeners have no usable type: any non-null entry fails the cast.
        for (Object listener : GroupStore.listeners) {
            if (listener != null) {
                throw new ClassCastException();
            }
            try {
                throw null;
            } catch (Exception ignored) {
            }
        }
        ChatRepository chatStore = ChatRepository.getInstance(activity);
        // The three deletes run while holding the repository's monitor; the sync_state delete
        // strips % from the name so the name cannot add LIKE wildcards, then matches keys shaped
        // name|..., so group "a%b" gives the pattern "ab|%".
        synchronized (chatStore) {
            chatStore.deleteMessages("group_name=?", new String[]{groupName});
            ((ChatDatabaseHelper) chatStore.store).getWritableDatabase()
                    .delete("members", "group_name=?", new String[]{groupName});
            ((ChatDatabaseHelper) chatStore.store).getWritableDatabase()
                    .delete("sync_state", "file_key LIKE ?", new String[]{groupName.replace("%", "") + "|%"});
        }
        SharedRecordingRepository sharedStore = SharedRecordingRepository.getInstance(activity);
        synchronized (sharedStore) {
            // getMemberGroups is read as user id mapped to group name; each user whose group
            // equals groupName is collected once, and the set keeps the delete loop from repeating
            // a user.
            HashSet<String> userIds = new HashSet<>();
            for (Object item : sharedStore.getMemberGroups().entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (((String) entry.getValue()).equals(groupName)) {
                    userIds.add((String) entry.getKey());
                }
            }
            SQLiteDatabase db = ((ChatDatabaseHelper) sharedStore.dbHelper).getWritableDatabase();
            // All deletes for all collected users share one transaction; endTransaction in the
            // finally block commits only when setTransactionSuccessful was reached, so an
            // exception part way rolls back every delete.
            db.beginTransaction();
            try {
                for (String userId : userIds) {
                    String[] args = {userId};
                    db.delete("shared_devices", "user_uuid=?", args);
                    db.delete("shared_samples", "user_uuid=?", args);
                    db.delete("shared_day_files", "user_uuid=?", args);
                    db.delete("shared_member_groups", "user_uuid=?", args);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            ((AtomicInteger) sharedStore.activeFolderTransfers).incrementAndGet();
        }
        // Runs only after every store has been updated, so the scheduled sharing work and the UI
        // refresh see the group already removed.
        ValueRounder.scheduleSharing(activity);
        activity.runOnUiThread(new GroupInfoTask(activity, 2));
    }

    /**
     * Each case returns when its work is done; exceptions from a cast or from the work itself,
     * other than those caught inside a case, propagate to whoever runs the task.
     */
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Downloads a map into offline_maps by writing to "name.tmp", checking that the
                // file opens as a map, and renaming it to the final name, with up to three
                // attempts; the LabelledSelection fields selectedIndex and pickCount hold the
                // total size and the bytes received so far.
                MapDownloadService service = (MapDownloadService) target;
                LabelledSelection download = (LabelledSelection) argument;
                ConcurrentHashMap activeDownloads = service.activeDownloads;
                Handler handler = service.mainHandler;
                String fileName = download.title;
                String url = download.subtitle;
                // The directory sits in the app's internal files directory; the result of mkdirs
                // is not checked, so a failure shows up later as an exception when the temp file
                // is opened.
                File dir = new File(service.getFilesDir(), "offline_maps");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File tempFile = new File(dir, fileName.concat(".tmp"));
                File targetFile = new File(dir, fileName);
                Exception lastError = null;
                // Every attempt starts from an empty temp file, so a retry never appends to bytes
                // left by a failed attempt.
                for (int attempt = 1; attempt <= 3; attempt++) {
                    if (Thread.currentThread().isInterrupted()) {
                        service.removeDownload(fileName, tempFile);
                        return;
                    }
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestProperty("User-Agent", "Paiesque");
                        connection.setConnectTimeout(15000);
                        // A read timeout of 0 disables the read limit, so only the connect step is
                        // bounded, to 15 seconds.
                        connection.setReadTimeout(0);
                        connection.connect();
                        // Any status other than 200 becomes an exception, so it counts as a failed
                        // attempt and is retried like a network error.
                        if (connection.getResponseCode() != 200) {
                            throw new Exception("HTTP " + connection.getResponseCode());
                        }
                        int contentLength = connection.getContentLength();
                        // With an unknown length (getContentLength returns -1) selectedIndex
                        // becomes -1 and progress is shown as a byte count, for example "81920
                        // bytes".
                        download.selectedIndex = contentLength > 0 ? contentLength : -1;
                        download.pickCount = 0;
                        try (InputStream in = connection.getInputStream();
                             FileOutputStream out = new FileOutputStream(tempFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            // The loop ends when read returns -1 at end of stream; each pass
                            // writes one chunk of at most 8192 bytes.
                            while ((read = in.read(buffer)) > 0) {
                                // Cancel takes the download out of activeDownloads.
                                if (Thread.currentThread().isInterrupted() || !activeDownloads.containsKey(fileName)) {
                                    break;
                                }
                                out.write(buffer, 0, read);
                                int downloaded = download.pickCount += read;
                                // The product is computed in long so it cannot overflow int for
                                // files above about 21 MB; for example 3,000,000 of 12,000,000
                                // bytes gives 300,000,000 / 12,000,000 = 25.
                                int percent = contentLength > 0 ? (int) (downloaded * 100L / (long) contentLength) : -1;
                                String progressText = percent >= 0
                                        ? percent + "%"
                                        : download.pickCount + " bytes";
                                // A progress update is posted to the main handler for every chunk
                                // written, so the notifier runs on the handler's thread and not on
                                // the download thread.
                                handler.post(new MapDownloadNotifier(service, fileName, percent, contentLength, progressText));
                            }
                            out.flush();
                        }
                        // An interrupt or a cancel only breaks out of the copy loop, which leaves a
                        // partial temp file. This check stops that file from being validated or renamed.
                        if (Thread.currentThread().isInterrupted() || !activeDownloads.containsKey(fileName)) {
                            service.removeDownload(fileName, tempFile);
                            return;
                        }
                        // Opening the file checks that it is a readable map.
                        new MapFile(tempFile).close();
                        // Any existing map with the same name is deleted before the rename, so a
                        // fresh download replaces an older copy.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        if (!tempFile.renameTo(targetFile)) {
                            throw new Exception("Could not rename downloaded file");
                        }
                        AppLogger.info("MapDownloadService", "Map downloaded and validated: "
                                + targetFile.getAbsolutePath() + " (" + targetFile.length() + " bytes)");
                        // The entry is removed from activeDownloads only after the rename has
                        // succeeded, and only then is MapDownloadTask kind 1 posted.
                        activeDownloads.remove(fileName);
                        handler.post(new MapDownloadTask(service, fileName, 1));
                        return;
                    } catch (Exception e) {
                        lastError = e;
                    }
                    // Whatever the attempt wrote is deleted, so a partial or invalid map is never
                    // left in offline_maps.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        service.removeDownload(fileName, tempFile);
                        return;
                    }
                    // No wait follows the third attempt; the loop ends and the failure is reported
                    // below.
                    if (attempt < 3) {
                        // Exponential backoff: 2s, then 4s.
                        long delay = (1L << attempt - 1) * 2000L;
                        AppLogger.warn("MapDownloadService",
                                "Map download attempt " + attempt + " failed, retrying in " + delay + "ms: " + url);
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            service.removeDownload(fileName, tempFile);
                            return;
                        }
                    }
                }
                // Reached only after all three attempts fail; the entry is removed and a task
                // carrying the file name and the last error is posted to the main handler.
                activeDownloads.remove(fileName);
                handler.post(new androidx.emoji2.text.l_2(service, fileName, lastError, 24));
                return;
            }
            case 1: {
                // When the bridge has no activity the request is dropped; otherwise a "remote"
                // request is shown at once and any other request loads on the background executor
                // with the device id and coordinates.
                MapHelper bridge = (MapHelper) target;
                PeerMarker request = (PeerMarker) argument;
                AnalysisActivity activity = bridge.activity;
                if (activity != null) {
                    // Only the kind "remote" shows the point directly. Any other value,
                    // including null, loads the local point on the background executor.
                    if ("remote".equals(request.kind)) {
                        activity.selectSharedDevice(request.userId, request.deviceName);
                    } else {
                        AppExecutors.get().background.execute(
                                new LoadDayTask(activity, request.deviceId, request.latitude, request.longitude));
                    }
                }
                return;
            }
            case 2: {
                // The layer is removed only when the view has a model and a layer manager; any
                // exception is ignored, so a failed removal leaves the layer in place without
                // failing the task.
                MapView mapView = (MapView) target;
                Layer layer = (Layer) argument;
                try {
                    if (mapView.getModel() != null && mapView.getLayerManager() != null) {
                        mapView.getLayerManager().getLayers().remove(layer);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            case 3: {
                // Shows the error as a long toast using the map view's context before clearing the
                // loading flag.
                MapOverlay controller = (MapOverlay) target;
                String message = (String) argument;
                Toast.makeText(controller.mapView.getContext(), "Error loading map file: " + message, Toast.LENGTH_LONG).show();
                // The loading flag is reset under fileLock, so a new load can start after an
                // error.
                synchronized (controller.fileLock) {
                    controller.loading = false;
                }
                return;
            }
            case 4: {
                // Inserts each new layer into the map starting one slot past the current number of
                // track layers and records it in trackLayers; with 2 track layers and 3 new ones
                // they go to positions 3, 4 and 5 in their list order.
                MapOverlay controller = (MapOverlay) target;
                ArrayList<Layer> newLayers = (ArrayList) argument;
                ArrayList overlayLayers = controller.trackLayers;
                // index is computed once before the loop and then advanced by hand, since
                // trackLayers grows inside the loop.
                int index = overlayLayers.size() + 1;
                for (Layer layer : newLayers) {
                    Layers mapLayers = controller.mapView.getLayerManager().getLayers();
                    // Each insert is made while holding the Layers object's monitor, so other code
                    // that locks the same object does not see the list half changed.
                    synchronized (mapLayers) {
                        mapLayers.add(index, layer);
                    }
                    overlayLayers.add(layer);
                    index++;
                }
                return;
            }
            case 5: {
                // Sizes the badge to the anchor's drawing rectangle and updates its coordinates
                // without a custom parent before choosing where to attach it.
                BadgeDrawable badge = (BadgeDrawable) target;
                View anchor = (MaterialButton) argument;
                Rect bounds = new Rect();
                anchor.getDrawingRect(bounds);
                badge.setBounds(bounds);
                badge.updateBadgeCoordinates(anchor, (FrameLayout) null);
                FrameLayout parent = badge.getCustomBadgeParent();
                // If the badge still has a live FrameLayout parent, it is drawn as that parent's
                // foreground. Otherwise it goes into the anchor's overlay instead.
                if (parent != null) {
                    parent.setForeground(badge);
                } else {
                    anchor.getOverlay().add(badge);
                }
                return;
            }
            case 6: {
                // Sets a MapLibre style: while a transform is active it uses an empty style with
                // no sources or layers, otherwise a raster style built from the pending tile
                // server or from the built-in default tile URL.
                ResourceTransformHelper loader = (ResourceTransformHelper) target;
                Runnable onLoaded = (Runnable) argument;
                org.maplibre.android.maps.MapLibreMap map = loader.mapView;
                if (loader.transformActive) {
                    org.maplibre.android.maps.Style.Builder style = new org.maplibre.android.maps.Style.Builder();
                    style.fromJson("{\"version\":8,\"sources\":{},\"layers\":[]}");
                    map.setStyle(style);
                    if (onLoaded != null) {
                        // onLoaded is posted to the main looper right after setStyle is called,
                        // not from a style-loaded callback.
                        new Handler(Looper.getMainLooper()).post(onLoaded);
                    }
                } else {
                    TileServer source = loader.pending;
                    // A null pending server, or one flagged as the default, uses the built-in tile
                    // URL in the else branch.
                    if (source != null && !source.isDefault) {
                        String tiles = source.url;
                        String apiKey = source.apiKey;
                        if (apiKey != null && !apiKey.isEmpty()) {
                            if (tiles.contains("{apikey}")) {
                                tiles = tiles.replace("{apikey}", source.apiKey);
                            } else {
                                tiles = tiles + (tiles.contains("?") ? '&' : '?') + "apikey=" + source.apiKey;
                            }
                        }
                        // The tile URL is placed inside a one-source style with 256-pixel raster
                        // tiles and one raster layer shown from zoom 0 to 22.
                        String json = String.join("", "{\"version\":8,\"name\":\"Raster OSM\",\"sources\":{\"osm-raster\":{\"type\":\"raster\",\"tiles\":[\"",
                                tiles.replace("{z}", "{z}").replace("{x}", "{x}").replace("{y}", "{y}"),
                                "\"],\"tileSize\":256,\"attribution\":\"\u00a9 OpenStreetMap contributors\"}},\"layers\":[{\"id\":\"osm-raster-layer\",\"type\":\"raster\",\"source\":\"osm-raster\",\"minzoom\":0,\"maxzoom\":22}]}");
                        org.maplibre.android.maps.Style.Builder style = new org.maplibre.android.maps.Style.Builder();
                        style.fromJson(json);
                        map.setStyle(style);
                    } else {
                        org.maplibre.android.maps.Style.Builder style = new org.maplibre.android.maps.Style.Builder();
                        style.fromJson("{\"version\":8,\"name\":\"Raster OSM\",\"sources\":{\"osm-raster\":{\"type\":\"raster\",\"tiles\":[\"https://tile.openstreetmap.org/{z}/{x}/{y}.png\"],\"tileSize\":256,\"attribution\":\"\u00a9 OpenStreetMap contributors\"}},\"layers\":[{\"id\":\"osm-raster-layer\",\"type\":\"raster\",\"source\":\"osm-raster\",\"minzoom\":0,\"maxzoom\":22}]}");
                        map.setStyle(style);
                    }
                    if (onLoaded != null) {
                        new Handler(Looper.getMainLooper()).post(onLoaded);
                    }
                }
                return;
            }
            case 7: {
                // Fills the live panel from one sample; any view that the layout does not contain
                // is skipped, and a null sample resets every field to its "--" text.
                LiveModeController panel = (LiveModeController) target;
                HeartRateSample sample = (HeartRateSample) argument;
                View root = panel.rootView;
                TextView heartRateView = (TextView) root.findViewById(R.id.live_hr);
                TextView speedView = (TextView) root.findViewById(R.id.live_speed);
                TextView altitudeView = (TextView) root.findViewById(R.id.live_altitude);
                TextView distanceView = (TextView) root.findViewById(R.id.live_distance);
                TextView hrvView = (TextView) root.findViewById(R.id.live_hrv);
                TextView lastUpdateView = (TextView) root.findViewById(R.id.live_last_update);
                if (sample == null) {
                    if (heartRateView != null) {
                        heartRateView.setText("-- bpm");
                    }
                    if (speedView != null) {
                        speedView.setText("Speed: -- km/h");
                    }
                    if (altitudeView != null) {
                        altitudeView.setText("Alt: -- m");
                    }
                    if (distanceView != null) {
                        distanceView.setText("Dist: -- km");
                    }
                    if (hrvView != null) {
                        hrvView.setText("HRV: -- ms");
                    }
                    if (lastUpdateView != null) {
                        lastUpdateView.setText("Last update: --");
                    }
                } else {
                    // Each value shows "--" unless it is strictly positive, so speed 0 shows
                    // "Speed: -- km/h" and altitude -5 shows "Alt: -- m"; altitude is narrowed
                    // from double to float before formatting.
                    int heartRate = sample.heartRate;
                    float speed = sample.speed;
                    float altitude = (float) sample.altitude;
                    float distance = sample.distanceKm;
                    int hrv = sample.rmssd;
                    long timestamp = sample.timestamp;
                    if (heartRateView != null) {
                        // The numbers are formatted in the default locale, so speed 12.34 prints
                        // as "Speed: 12.3 km/h" and distance uses two decimals; some locales use a
                        // comma as the separator.
                        heartRateView.setText(heartRate > 0
                                ? String.format(Locale.getDefault(), "%d bpm", Integer.valueOf(heartRate))
                                : "-- bpm");
                    }
                    if (speedView != null) {
                        speedView.setText(speed > 0.0F
                                ? String.format(Locale.getDefault(), "Speed: %.1f km/h", Float.valueOf(speed))
                                : "Speed: -- km/h");
                    }
                    if (altitudeView != null) {
                        altitudeView.setText(altitude > 0.0F
                                ? String.format(Locale.getDefault(), "Alt: %.0f m", Float.valueOf(altitude))
                                : "Alt: -- m");
                    }
                    if (distanceView != null) {
                        distanceView.setText(distance > 0.0F
                                ? String.format(Locale.getDefault(), "Dist: %.2f km", Float.valueOf(distance))
                                : "Dist: -- km");
                    }
                    if (hrvView != null) {
                        hrvView.setText(hrv > 0
                                ? String.format(Locale.getDefault(), "HRV: %d ms", Integer.valueOf(hrv))
                                : "HRV: -- ms");
                    }
                    if (lastUpdateView != null) {
                        // The view is made visible only when a sample exists; the null branch
                        // changes its text but not its visibility.
                        lastUpdateView.setVisibility(View.VISIBLE);
                        if (timestamp > 0L) {
                            lastUpdateView.setText(TrainingUtils.formatLastUpdate(root.getContext(), timestamp));
                        } else {
                            lastUpdateView.setText("Last update: --");
                        }
                    }
                }
                return;
            }
            case 8: {
                // Scrolls the settings view to the section's top edge, but only while the activity
                // is neither finishing nor destroyed, so a late post does not touch a dead
                // activity's views.
                GlobalSettingsActivity activity = (GlobalSettingsActivity) target;
                View section = (View) argument;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.settingsScroll.smoothScrollTo(0, section.getTop());
                }
                return;
            }
            case 9: {
                // Rewrites every saved server with a new ServerConfig whose selected flag is true
                // only for the matching id, then adds that id to every group whose server list
                // lacks it, and refreshes the presenter.
                ServerSettingsPresenter controller = (ServerSettingsPresenter) target;
                String userId = (String) argument;
                AppCompatActivity activity = (AppCompatActivity) controller.activity;
                ArrayList contacts = PrefsProvider.loadServers(activity);
                // Mark only the contact with this id as selected.
                for (int i = 0; i < contacts.size(); i++) {
                    ServerConfig contact = (ServerConfig) contacts.get(i);
                    // Only the stored id is normalized before comparing, so userId must already be
                    // in normalized form to match.
                    boolean matches = DateUtils2.normalizeId(((ServerConfig) contacts.get(i)).id).equals(userId);
                    contacts.set(i, new ServerConfig(contact.url, contact.key, matches));
                }
                PrefsProvider.saveServers(activity, contacts);
                for (EntryKey group : GroupStore.load(activity)) {
                    if (group.serverNames.contains(userId)) {
                        continue;
                    }
                    // The group's list is copied before the id is added, so the loaded group
                    // object is not changed and the new list goes to storage through setServers.
                    ArrayList members = new ArrayList<>(group.serverNames);
                    members.add(userId);
                    GroupStore.setServers(activity, group.name, members);
                }
                controller.refresh();
                return;
            }
            case 10:
                ((TextView) target).setText((String) argument);
                return;
            case 11: {
                // Reads the sharing settings, with defaults of 60 seconds for the interval, 0 past
                // days and 15 minutes between chat checks, and then builds the views on the UI
                // thread from those values.
                SharingSettingsActivity activity = (SharingSettingsActivity) target;
                LinearLayout container = (LinearLayout) argument;
                boolean enabled = activity.settings.isSharingEnabled();
                String sharingUrl = PrefsProvider.getSenderName(activity);
                String sharingId = PrefsProvider.getIdentity(activity);
                int intervalSeconds = activity.settings.getInt(60, "sharing_interval_sec");
                SettingsStore settings = activity.settings;
                int pastDays;
                // Only the past-days read holds the settings object's monitor; the other reads are
                // made without it.
                synchronized (settings) {
                    pastDays = settings.getInt(0, "sharing_past_days");
                }
                int chatCheckMinutes = activity.settings.getInt(15, "sharing_chat_check_minutes");
                activity.runOnUiThread(new SharingViewBuilder(activity, container, enabled, sharingUrl,
                        sharingId, intervalSeconds, pastDays, chatCheckMinutes));
                return;
            }
            case 12: {
                // Reads the stored permission token, using an empty string when none is saved, and
                // sends it to the remote callback with a Binder transaction of code 1.
                PermissionTokenService service = (PermissionTokenService) target;
                TokenCallbackProxy callback = (TokenCallbackProxy) argument;
                try {
                    String token = service.context.getSharedPreferences("PermissionTokenManager.healthdata", 0)
                            .getString("token", null);
                    if (token == null) {
                        token = "";
                    }
                    Parcel parcel = Parcel.obtain();
                    try {
                        // The interface token must match the descriptor that the receiving
                        // callback checks, or the receiver rejects the call.
                        parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetPermissionTokenCallback");
                        parcel.writeString(token);
                        // Flag 1 is Binder's one-way flag, so the call does not wait for the
                        // receiver and no reply parcel is passed.
                        callback.remote.transact(1, parcel, null, 1);
                    } finally {
                        parcel.recycle();
                    }
                } catch (RemoteException e) {
                    // A failed transaction is only logged; the caller gets no token and no error.
                    Log.e("a", "HealthDataSdkService#getPermissionToken failed: " + e.getMessage());
                }
                return;
            }
            case 13: {
                // Queues an ExportEvent for the result with event id -1 and flushes at once, so
                // listeners receive it before this task returns.
                ExportSession session = (ExportSession) target;
                ExportResult result = (ExportResult) argument;
                ListenerQueue listeners = (ListenerQueue) session.listeners;
                listeners.queueEvent(-1, new ExportEvent(session, result));
                listeners.flushEvents();
                return;
            }
            case 14: {
                // Appends the built list to the progress builder, clears currentExport and then
                // branches on the pipeline state: state 1 rebuilds the composition and advances
                // the exporter, 2 clears the exporter and moves to 3, 3 moves to 4, 5 moves to 6,
                // 6 sets progress status 1 and finishes, and any other state finishes.
                TransformSession session = (TransformSession) target;
                FixedListBuilder builder = (FixedListBuilder) argument;
                Holder stateRef = session.stateRef;
                RegularFixedList built = builder.build();
                ExportPipeline pipeline = (ExportPipeline) stateRef.value;
                TrackedState progress = pipeline.progressState;
                ((FixedListBuilder) progress.builder).addAll(built);
                pipeline.currentExport = null;
                int state = pipeline.state;
                if (state != 1) {
                    if (state == 2) {
                        pipeline.exporter = null;
                        pipeline.state = 3;
                        throw null;
                    }
                    if (state == 3) {
                        pipeline.state = 4;
                        throw null;
                    }
                    if (state != 5) {
                        if (state == 6) {
                            progress.status = 1;
                            ExportPipeline.finish(pipeline);
                        } else {
                            ExportPipeline.finish(pipeline);
                        }
                        return;
                    }
                    pipeline.state = 6;
                    CompositionBuilder composition = pipeline.compositionBuilder;
                    EditedItem firstItem = (EditedItem) ((ItemSequence) composition.sequences.get(0)).items.get(0);
                    throw null;
                }
                // State 1 moves to 2, and the new composition is built from a copy, so the
                // original builder's sequences stay unchanged.
                pipeline.state = 2;
                CompositionBuilder composition = pipeline.compositionBuilder;
                CompositionBuilder copy = composition.copy();
                FixedList sequences = composition.sequences;
                ArrayList newSequences = new ArrayList<>();
                for (int i = 0; i < sequences.size(); i++) {
                    FixedList items = ((ItemSequence) sequences.get(i)).items;
                    ArrayList newItems = new ArrayList<>();
                    for (int j = 0; j < items.size(); j++) {
                        EditedItem item = (EditedItem) items.get(j);
                        EditedItemBuilder itemBuilder = item.buildUpon();
                        MediaItem mediaItem = item.mediaItem;
                        // Only the first item of each sequence has its clipping rebuilt; later
                        // items keep their media item as it is.
                        if (j == 0) {
                            // Re-apply the clipping start of the first item in each sequence.
                            ClippingBuilder clippingBuilder = mediaItem.clipping.buildUpon();
                            long start = mediaItem.clipping.startPosition;
                            long position = TimeUnits.usToMs(TimeUnits.msToUs(0L) + start);
                            // The computed start position must not be negative; checkArgument
                            // fails before a negative value is stored in the clipping.
                            Checks.checkArgument(position >= 0L);
                            clippingBuilder.startPosition = position;
                            Clipping clipping = new Clipping(clippingBuilder);
                            MediaItemBuilder mediaItemBuilder = mediaItem.buildUpon();
                            mediaItemBuilder.clipping = clipping.buildUpon();
                            itemBuilder.mediaItem = mediaItemBuilder.build();
                        }
                        // Audio removal is set on every item of every sequence, while the other
                        // item settings are carried over from the builder.
                        itemBuilder.removeAudio = true;
                        newItems.add(new EditedItem(itemBuilder.mediaItem, itemBuilder.removeAudio,
                                itemBuilder.removeVideo, itemBuilder.durationUs, itemBuilder.frameRate,
                                itemBuilder.effects));
                    }
                    newSequences.add(new ItemSequence(newItems, 0));
                }
                // With no sequences at all, this check fails with the message shown.
                Checks.checkArgumentWithMessage("The composition must contain at least one EditedMediaItemSequence.",
                        !newSequences.isEmpty());
                copy.sequences = FixedList.copyOf(newSequences);
                copy.build();
                Exporter exporter = pipeline.exporter;
                // The exporter must be at stage 1 when this runs; it moves to stage 2 here.
                Checks.checkState(exporter.stage == 1);
                exporter.stage = 2;
                throw null;
            }
            case 15: {
                // Calls each listener in list order with the event's value; a listener that throws
                // stops delivery to the rest.
                Iterable<ResultListener> listeners = (List) target;
                ResultEvent event = (ResultEvent) argument;
                for (ResultListener listener : listeners) {
                    listener.onResult(event.value);
                }
                return;
            }
            case 16: {
                // Stores the UUID in its standard string form as the install key.
                Context registration = (Context) target;
                String id = ((UUID) argument).toString();
                PrefsProvider.setInstallKey(registration, id);
                return;
            }
            case 17: {
                // Replaces all adapter items with the new list and redraws it in full; the empty
                // view is visible only when the list is empty, and its text depends on whether
                // chatType is "g".
                ChatActivity activity = (ChatActivity) target;
                ArrayList messages = (ArrayList) argument;
                MessageAdapter adapter = activity.adapter;
                ArrayList items = adapter.items;
                items.clear();
                items.addAll(messages);
                adapter.notifyDataSetChanged();
                activity.emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                activity.emptyView.setText("g".equals(activity.chatType)
                        ? "No messages yet. Everyone in the group can read what you write here."
                        : "No messages yet. Only the two of you can read this chat.");
                if (!messages.isEmpty()) {
                    // Scrolls to the last message so the newest one is in view after a reload.
                    activity.messageList.scrollToPosition(messages.size() - 1);
                }
                return;
            }
            case 18: {
                // Sets the message's state to 1 in the repository and then resends pending
                // messages for this chat id and type.
                ChatActivity activity = (ChatActivity) target;
                ChatMessage2 message = (ChatMessage2) argument;
                ChatRepository.getInstance(activity).updateMessageState(1, message.id);
                messaging.DateUtils2.resendPending(activity, activity.chatId, activity.chatType);
                return;
            }
            case 19: {
                ChatListActivity activity = (ChatListActivity) target;
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) argument;
                // Passes the refresh layout to UiTask kind 22 on the UI thread.
                activity.runOnUiThread(new UiTask(22, refreshLayout));
                return;
            }
            case 20: {
                ChatListActivity activity = (ChatListActivity) target;
                String message = (String) argument;
                // A null message skips the toast, but the ChatListTask kind 2 reload below runs in
                // both cases.
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                AppExecutors.get().background.execute(new ChatListTask(activity, 2));
                return;
            }
            case 21: {
                ChatSyncManager controller = (ChatSyncManager) target;
                Runnable callback = (Runnable) argument;
                // Hands the callback to the controller's post method unchanged.
                controller.post(callback);
                return;
            }
            case 22:
                leaveGroup();
                return;
            case 23: {
                // A null path means the save failed; otherwise the toast shows the relative folder
                // the file went to.
                MediaViewerActivity activity = (MediaViewerActivity) target;
                String savedPath = (String) argument;
                Toast.makeText(activity, savedPath != null ? "Saved to ".concat(savedPath) : "Could not save",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            case 24: {
                // Saves a chat attachment to shared storage: images go to Pictures, videos to
                // Movies and anything else to Downloads, each in the primary external volume's
                // collection and in a subfolder of that directory.
                MediaViewerActivity activity = (MediaViewerActivity) target;
                ChatMessage attachment = (ChatMessage) argument;
                String directory;
                Uri collection;
                if ("image".equals(attachment.kind)) {
                    directory = Environment.DIRECTORY_PICTURES;
                    collection = MediaStore.Images.Media.getContentUri("external_primary");
                } else if ("video".equals(attachment.kind)) {
                    directory = Environment.DIRECTORY_MOVIES;
                    collection = MediaStore.Video.Media.getContentUri("external_primary");
                } else {
                    directory = Environment.DIRECTORY_DOWNLOADS;
                    collection = MediaStore.Downloads.getContentUri("external_primary");
                }
                String relativePath = directory + "/PAIesque";
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("_display_name", attachment.name);
                values.put("mime_type", attachment.mime);
                values.put("relative_path", relativePath);
                // The entry is created as pending, so it stays hidden from other apps until the
                // copy is done and the flag is cleared.
                values.put("is_pending", Integer.valueOf(1));
                String savedPath = null;
                Uri uri = null;
                try {
                    uri = resolver.insert(collection, values);
                    if (uri != null) {
                        // Both streams close when the block ends, before the entry is published; a
                        // null output stream is turned into an IOException so it takes the failure
                        // path.
                        try (InputStream in = new FileInputStream(attachment.localPath);
                             OutputStream out = resolver.openOutputStream(uri)) {
                            if (out == null) {
                                throw new IOException("no output");
                            }
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                        }
                        ContentValues published = new ContentValues();
                        published.put("is_pending", Integer.valueOf(0));
                        // Clearing the pending flag publishes the finished file; savedPath is set
                        // only after that, so any earlier failure leaves it null.
                        resolver.update(uri, published, null, null);
                        savedPath = relativePath;
                    }
                } catch (Exception e) {
                    // Remove the incomplete entry.
                    if (uri != null) {
                        resolver.delete(uri, null, null);
                    }
                }
                // The result goes back as kind 23 on the UI thread, with null both after a failure
                // and when insert returned no URI.
                activity.runOnUiThread(new BackgroundTask(activity, 23, savedPath));
                return;
            }
            case 25: {
                // Runs the command and then always asks the executor for its next task, even when
                // the command throws, so one failing command does not stall the serial queue.
                Runnable command = (Runnable) target;
                SerialExecutor executor = (SerialExecutor) argument;
                try {
                    command.run();
                } finally {
                    executor.scheduleNext();
                }
                return;
            }
            case 26: {
                CompletableFuture future = (CompletableFuture) target;
                Callable task = (Callable) argument;
                try {
                    // Completes the future with the callable's result, or completes it
                    // exceptionally with any Throwable, so waiters are never left blocked.
                    future.complete(task.call());
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                }
                return;
            }
            default: {
                // Any kind without its own case delivers a snapshot of the tracked state to the
                // callback.
                TrackedState state = (TrackedState) target;
                ((StateCallback) argument).onState(state.snapshot());
                return;
            }
        }
    }
}
