/*
 * Hosts the analysis screen, which shows a chart, a map, a live status panel and a TRIMP card for
 * one device session. It switches between a history view and a live view that runs while
 * RecordingService records. onCreate builds the controllers in dependency order, binds to the
 * recording service and registers the import and export launchers, then either enters live mode or
 * loads the date list. Background loaders hand their results to applyTrackData, which stores
 * currentTrack and drives the chart, map, summary overlay, tab label and menu. updateVisibleTrack
 * and the export and share menu actions read currentTrack together with the chart's visible time
 * range. Imports arrive by intent or by the file picker, wait in pendingImportUri, and are run by
 * processPendingImport, which refuses them while a recording is active; isReady, set in onCreate
 * and onResume and cleared in onPause, decides whether applyTrackData draws anything.
 */
package org.cydarel.paiesque.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.i;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.l_2;

import app.analysis.ActionClickListener;
import app.analysis.ActivityActionRunnable;
import app.analysis.AnalysisActivityListener;
import app.analysis.MapSettingsListener;
import app.analysis.AnalysisRangeClickListener;
import app.analysis.AnalysisResult;
import app.analysis.AnalysisResultListener;
import app.analysis.AnalysisSessionController;
import app.analysis.AnalysisSessionController2;
import app.analysis.DeviceIdentity;
import app.analysis.DeviceListController;
import app.analysis.DialogClickListener2;
import app.analysis.ExportGpxTask;
import app.analysis.HeartRateSample;
import app.analysis.ElementFactory;
import app.analysis.LinkActionListener;
import app.analysis.LiveModeController;
import app.analysis.LiveRecordingManager;
import app.analysis.LiveTickController;
import app.analysis.LiveSharingController;
import app.analysis.MapHelper;
import app.analysis.MapStateTask;
import app.analysis.MaxTwoCheckListener;
import app.analysis.MetricType;
import app.analysis.PlainTextView;
import app.analysis.SampleLoaderTask;
import app.analysis.SessionSummary;
import app.analysis.ShowAllTracksTask;
import app.analysis.StreamHolder;
import app.analysis.TrimpSummaryBinder;

import app.holder.FragmentHolder;
import app.compat.PermissionHelper;
import app.core.ContentHelper;
import app.core.DeviceRegistry;
import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.device.ChoiceClickListener;
import app.device.ChatDatabaseHelper;
import app.device.DeviceInfo2;
import app.device.ExportUtils;
import app.device.GpsTracker;
import app.device.RecordingLongClickListener;
import app.device.RecordingRepository;
import app.device.ServiceConnector;
import app.dispatch.NavButtonController;
import app.concurrent.AppExecutors;
import androidx.core.content.ContextCompat;
import app.health.PrefsProvider;
import app.listeners2.DispatchTask;
import app.listeners2.ToggleGroupListener;
import app.log.AppLogger;
import app.log.LogSelectionListener;
import app.runnables.DeferredUiAction;
import app.sharing.DeviceLocation;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import app.sync.ShareSyncClient;
import app.task.BackgroundTask;
import app.tracking.ProgressTracker;
import app.training2.TrainingUtils;
import app.trends.ActionTask;
import app.trends.DataManager;
import app.ui.ChartView;
import app.util.AppUtil;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.datepicker.d;
import com.google.android.material.datepicker.s_2;

import org.maplibre.android.maps.MapView;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.recording.RecordingService;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All fields are public. The controllers built in onCreate are handed this activity, and the
 * activity in turn reads and writes fields of those controllers directly, as exitLiveMode,
 * onDestroy and onResume do, so much of the state below is shared with them.
 */
public class AnalysisActivity extends AppCompatActivity implements MapSettingsListener {

    public static final int initialMode = 0;

    /**
     * Holds the binding to RecordingService. Its context and connection are used by onCreate and
     * onStart to bind and by onStop to unbind, and its failed flag decides whether onStop unbinds.
     */
    public StreamHolder serviceBinder;
    /**
     * Supplies the settings store and this activity to the track display settings dialog built in
     * onOptionsItemSelected.
     */
    public ContentHelper downsamplingSettings;
    /**
     * Owns the selected device session (selection, pendingSource) and the RecordingRepository
     * store. Loads, exports, shares and the recentre button all start from it.
     */
    public AnalysisSessionController trackController;
    public DispatchHolder mapController;
    public TrimpSummaryBinder chartController;
    public AnalysisSessionController2 sharingController;
    public LiveModeController liveModeController;
    public NavButtonController navController;
    /**
     * Opened by the map settings menu item and used by applyOfflineMode.
     */
    public d mapSettingsController;
    public DeviceRegistry liveStatusController;
    /**
     * A ChartView instance that onCreate fills as the device spinner's holder: target is the
     * Spinner, items the session list searched by selectSharedDevice, and store the adapter.
     * refresh(recordingService) is called whenever history data arrives or live mode ends.
     */
    public ChartView deviceSpinnerController;
    public ContentHelper menuActionHelper;
    public DataManager locateMeController;
    public DispatchHolder recentreController;
    /**
     * Created once in onResume, posted on uiHandler at each resume and removed in onPause.
     */
    public i liveUpdateTask;
    public SettingsStore settings;
    /**
     * Loaded in onCreate from getChartTrimpMethod and passed to AppUtil.computeHeartZones there
     * and in exitLiveMode.
     */
    public int heartRateMax;
    public Spinner deviceSpinner;
    public Button dateRangeButton;
    public View loadingCard;
    public TextView loadingText;
    public MaterialButtonToggleGroup tabGroup;
    public MaterialButtonToggleGroup navToggleGroup; // kept to re-assert checked state
    public View liveStatusView;
    public RecordingService recordingService;
    /**
     * A second ChartView used as a holder. onCreate gives it the map holder, sharing controller,
     * both repositories and settings, and also installs it as the live mode overlay. It is cleared
     * whenever a reset, imported or empty history result is shown.
     */
    public ChartView summaryController;
    /**
     * Registered in onCreate and launched by the import menu item with an ACTION_OPEN_DOCUMENT
     * picker; exportLauncher below is registered the same way.
     */
    public ActivityResultLauncher importLauncher;
    public ActivityResultLauncher exportLauncher;
    public DeviceInfo2 pendingSession;
    public DeviceListController trackLoader;
    public ArrayList pendingItems;
    public long lastRefreshTime;
    public long lastSaveTime;
    /**
     * The last result accepted by applyTrackData, or null after a reset. updateVisibleTrack, the
     * send action, onPrepareOptionsMenu, showTabView and refreshTabAndDateButton read it, and its
     * complete flag marks an imported track.
     */
    public AnalysisResult currentTrack;
    /** Banner shown when an imported track is displayed but not persisted to the DB */
    public View ephemeralBanner;
    /**
     * Receives the imported track's label followed by " — not saved."; it may be null, which
     * applyTrackData allows.
     */
    public TextView ephemeralBannerText;
    /**
     * Written by handleIncomingIntent and set back to null by processPendingImport before the
     * import starts, so each captured URI is handed to the importer at most once.
     */
    public Uri pendingImportUri;
    /**
     * Bound to the main looper, so tasks posted on it from any thread run on the UI thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a write on one thread is visible to reads on others. Within this class it is
     * only set false, in exitLiveMode; enterLiveMode does not set it.
     */
    public volatile boolean liveMode = false;
    /**
     * Replaced by each rendered result's tags set and cleared on reset.
     */
    public Set activeDeviceIds = new HashSet<>();
    /**
     * Gate for applyTrackData. It is true from the end of onCreate and from each onResume, and
     * false after onPause, so results delivered while the screen is paused are dropped.
     */
    public boolean isReady = false;
    /**
     * Counts how often the import picker has been launched from the menu.
     */
    public int importAttempts = 0;

    /**
     * Fills the six live status fields from result.summary, and with no summary every field gets
     * its placeholder. A zero or negative heart rate or RMSSD shows as "--", while speed, altitude
     * and distance are always formatted, so a speed of 0 reads "Speed: 0.0 km/h".
     */
    public final void updateLiveStats(AnalysisResult result) {
        // Nothing is written before onCreate has found the panel view.
        if (liveStatusView == null) return;

        TextView hr = liveStatusView.findViewById(R.id.live_hr);
        TextView speed = liveStatusView.findViewById(R.id.live_speed);
        TextView alt = liveStatusView.findViewById(R.id.live_altitude);
        TextView dist = liveStatusView.findViewById(R.id.live_distance);
        TextView hrv = liveStatusView.findViewById(R.id.live_hrv);
        TextView lastUpdate = liveStatusView.findViewById(R.id.live_last_update);

        HeartRateSample s = result.summary;
        if (s == null) {
            hr.setText("-- bpm");
            speed.setText("Speed: -- km/h");
            alt.setText("Alt: -- m");
            dist.setText("Dist: -- km");
            hrv.setText("HRV: -- ms");
            lastUpdate.setText("Last update: --");
            return;
        }

        int hrvVal = s.rmssd;
        int heartRate = s.heartRate;

        hr.setText(heartRate > 0 ? heartRate + " bpm" : "-- bpm");
        // Locale.getDefault decides the decimal separator. In an English locale a speed of 12.345
        // renders as "Speed: 12.3 km/h" and a distance of 3.456 as "Dist: 3.46 km".
        speed.setText(String.format(Locale.getDefault(), "Speed: %.1f km/h", s.speed));
        alt.setText(String.format(Locale.getDefault(), "Alt: %.0f m", s.altitude));
        dist.setText(String.format(Locale.getDefault(), "Dist: %.2f km", s.distanceKm));
        hrv.setText(hrvVal > 0 ? "HRV: " + hrvVal + " ms" : "HRV: -- ms");

        lastUpdate.setText(TrainingUtils.formatLastUpdate(liveStatusView.getContext(), s.timestamp));
    }

    // Sharing helpers

    /** Creates a row with Copy and Share buttons for a link field */
    @NonNull
    public final LinearLayout createCopyShareRow(@NonNull EditText field) {
        // Both buttons get width 0 and weight 1, so they split the row evenly. The 12 px top
        // padding is in raw pixels, while the share button's 8 dp left margin is converted with
        // the screen density, for example 16 px at density 2.0. The two LinkActionListener
        // instances act on the same field and differ only in their mode argument, 0 or 1.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 12, 0, 0);
        float d = getResources().getDisplayMetrics().density;

        Button btnCopy = new Button(this);
        btnCopy.setText("Copy");
        btnCopy.setAllCaps(false);
        btnCopy.setOnClickListener(new LinkActionListener(this, field, 0));
        btnCopy.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(btnCopy);

        Button btnShare = new Button(this);
        btnShare.setText("Share");
        btnShare.setAllCaps(false);
        btnShare.setOnClickListener(new LinkActionListener(this, field, 1));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        shareParams.leftMargin = (int) (8 * d);
        btnShare.setLayoutParams(shareParams);
        row.addView(btnShare);

        return row;
    }

    /**
     * Builds a shareable link for a device. Solo links are built from the user id alone;
     * otherwise a live link for the device is built. Returns an empty string when no
     * domain is configured.
     */
    @NonNull
    public final String buildShareText(@NonNull DeviceInfo2 di,
                                       @NonNull String myDeviceStableId,
                                       @NonNull String myDisplayName,
                                       @NonNull String myUserUuid,
                                       boolean isSolo) {
        // An empty domain setting makes both branches return an empty string, so callers must
        // treat an empty result as having no link.
        String domain = PrefsProvider.getDomain(this);
        if (domain.isEmpty()) {
            return "";
        }
        // Non-solo link: the PIN comes from the display name, and the user id from the PIN, the
        // stable device id and the user UUID. The device id comes from the PIN, that user id and
        // the device's display name, and the link is tagged "live".
        if (!isSolo) {
            String pin  = ExportUtils.pinFor(myDisplayName);
            String uuid = ExportUtils.userIdFor(pin, myDeviceStableId, myUserUuid);
            return ExportUtils.buildLink(domain, uuid, pin, ExportUtils.deviceIdFor(pin, uuid, di.getDisplayName()), "live");
        } else {
            // A solo link needs only the id derived from the user UUID; a null or empty id also
            // yields an empty string.
            String userId = ExportUtils.userIdFromUuid(myUserUuid);
            if (userId != null && !userId.isEmpty()) {
                return ExportUtils.buildUserLink(domain, userId);
            }
            return "";
        }
    }

    public final void refreshTabAndDateButton() {
        // Tab label reflects live vs history
        Button tabLive = findViewById(R.id.tab_live);
        // The live tab button's label follows liveMode, reading "Live" or "Last". This method runs
        // after every applyTrackData and at the end of exitLiveMode.
        tabLive.setText(liveMode ? "Live" : "Last");

        if (liveMode) {
            // Live view — hide date picker (nothing to pick)
            dateRangeButton.setVisibility(View.GONE);
            return;
        }

        // History view — show picker only when a device session is selected and no imported
        // track is displayed (hides it on initial open before choosing a device)
        boolean hasSession = trackController.selection != null
                && (currentTrack == null || !currentTrack.complete);
        // With a session selected and a history track, or none yet, the button is shown. With an
        // imported (complete) track displayed, or with no selection, it stays hidden even when a
        // session is selected.
        dateRangeButton.setVisibility(hasSession ? View.VISIBLE : View.GONE);
    }

    /** Consume a pending ACTION_VIEW/ACTION_SEND import intent. */
    public final void processPendingImport() {
        // Does nothing without a captured URI, so onResume can call it on every resume.
        if (pendingImportUri == null) return;
        // While a recording runs, the URI is dropped rather than kept, so the file has to be
        // opened again after the recording stops.
        if (RecordingService.recordingActive) {
            Toast.makeText(this, "Stop the recording before importing a track.",
                    Toast.LENGTH_SHORT).show();
            pendingImportUri = null;
            return;
        }
        // The field is cleared before any work starts, so a second call, such as onNewIntent
        // followed by onResume, finds nothing and does not import the same URI twice.
        Uri uri = pendingImportUri;
        pendingImportUri = null;

        // Cancel any in-progress device session load.
        if (trackController.pendingSource != null) {
            trackController.pendingSource = null;
            // After the pending source is dropped, the selected session is reloaded, or only the
            // date list when nothing is selected.
            if (trackController.selection != null) {
                trackController.reloadSession();
            } else {
                trackController.reloadDates();
            }
        }

        // The import runs on the background executor; BackgroundTask receives this activity and
        // the URI.
        AppExecutors.getInstance().background.execute(new BackgroundTask(this, uri, true, 4));
    }

    // Track data

    /**
     * Exports the track to the SAF folder chosen by the user.
     * Two files are written: {@code {baseName}.gpx} and {@code {baseName}.csv}.
     */
    public final void exportTrackFiles(@NonNull Uri treeUri, @NonNull String baseName,
                                       @NonNull DeviceInfo2 device,
                                       @NonNull ArrayList samples) throws IOException {
        // Access to the chosen SAF folder goes through SettingsStore.fromTreeUri, and each created
        // document's Uri sits in its holder field.
        SettingsStore tree = SettingsStore.fromTreeUri(this, treeUri);
        String sessionDeviceName = device.getDisplayName();
        String sessionUserUuid = trackController.store.getUserUuid();
        // The CSV's device id column is the manufacturer, or empty when it is null. The model
        // column falls back to the display name when the model is null or empty.
        String sessionDeviceId = device.manufacturer != null ? device.manufacturer : "";
        String sessionDeviceModel = (device.model != null && !device.model.isEmpty())
                ? device.model : sessionDeviceName;

        // GPX
        SettingsStore gpxDoc = tree.createDocument("application/gpx+xml", baseName + ".gpx");
        // A document that cannot be created aborts with IOException before anything is written to
        // it. GPX is written first, so a CSV failure leaves the GPX file in place.
        if (gpxDoc == null) throw new IOException("Could not create GPX file");
        // try-with-resources closes each output stream even when writing throws.
        try (OutputStream os = getContentResolver().openOutputStream((Uri) gpxDoc.holder)) {
            ExportUtils.writeGpx(samples, os, sessionDeviceName, sessionUserUuid);
        }

        // CSV
        SettingsStore csvDoc = tree.createDocument("text/csv", baseName + ".csv");
        if (csvDoc == null) throw new IOException("Could not create CSV file");
        try (OutputStream os = getContentResolver().openOutputStream((Uri) csvDoc.holder)) {
            ExportUtils.writeCsv(samples, os, sessionDeviceName, sessionUserUuid, sessionDeviceId, sessionDeviceModel, true);
        }
    }

    @Nullable
    public final Location findSharedDeviceLocation(@Nullable String recordingId,
                                                   @Nullable String deviceId) {
        // A missing recording id or device id means no lookup. Returned locations carry only
        // latitude and longitude, under the provider name "sharing".
        if (recordingId == null || deviceId == null) return null;
        SharedRecordingRepository repo = SharedRecordingRepository.getInstance(this);

        ArrayList<DeviceLocation> locations = repo.getLatestDeviceLocations();
        // The latest-location list is scanned first, and the first entry matching both ids wins.
        for (DeviceLocation loc : locations) {
            if (loc.recordingId.equals(recordingId) && loc.deviceId.equals(deviceId)) {
                Location l = new Location("sharing");
                l.setLatitude(loc.latitude);
                l.setLongitude(loc.longitude);
                return l;
            }
        }

        // Fallback: the most recent stored sample location for the same recording and device; null
        // when neither source has one.
        DeviceLocation sampleLoc = repo.getLatestSampleLocation(recordingId, deviceId);
        if (sampleLoc != null) {
            Location l = new Location("sharing");
            l.setLatitude(sampleLoc.latitude);
            l.setLongitude(sampleLoc.longitude);
            return l;
        }

        return null;
    }

    /**
     * Processes an ACTION_VIEW or ACTION_SEND intent and stores the URI in
     * {@link #pendingImportUri}. The import is NOT triggered here;
     * {@link #processPendingImport()} runs it.
     *
     * @return {@code true} if a URI was captured
     */
    public final boolean handleIncomingIntent(@Nullable Intent intent) {
        // Only ACTION_VIEW (the data URI) and ACTION_SEND (the EXTRA_STREAM extra) are recognised.
        // Any other action, a missing action, or an extra that is not a Uri returns false and
        // leaves pendingImportUri unchanged.
        if (intent == null) return false;
        String action = intent.getAction();
        if (action == null) return false;

        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            // noinspection deprecation
            Object extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (extra instanceof Uri) uri = (Uri) extra;
        }
        if (uri == null) return false;
        // A new URI overwrites one that has not been processed yet.
        pendingImportUri = uri;
        return true;
    }

    public final void applyTrackLocation(@Nullable DeviceInfo2 session,
                                         @Nullable Double lat,
                                         @Nullable Double lon) {
        // A null session is ignored, and so is a call while the activity is finishing or
        // destroyed, so no background task is queued for a screen that is going away.
        if (session == null) return;
        if (isFinishing() || isDestroyed()) return;
        // lat and lon may be null, as selectSharedDevice passes them. ActionTask runs on the
        // background executor.
        AppExecutors.getInstance().background.execute(new ActionTask(this, session, lat, lon, 6));
    }

    /**
     * Persists the offline-mode setting and applies it to the map. For a shared
     * device session the last known shared-device locations are read from the DB.
     */
    public final void applyOfflineMode(boolean offline) {
        // The flag is applied to the MapHelper and persisted under "offline_mode".
        d controller = mapSettingsController;
        ((MapHelper) ((DispatchHolder) controller.c).delegate).setOfflineMode(offline);
        ((SettingsStore) controller.b).putBoolean("offline_mode", offline);

        DeviceInfo2 di = ((AnalysisSessionController) controller.d).currentDevice();
        if (di != null) {
            long id = di.deviceId;
            // Shared device sessions carry negative ids (selectSharedDevice negates the share's
            // local id); -999 is excluded from this branch.
            if (id < 0L && id != -999L) {
                // Shared device
                SharedRecordingRepository repo = SharedRecordingRepository.getInstance((AnalysisActivity) controller.a);
                // The repository instance is the lock, so this read does not interleave with other
                // code synchronized on the same repository.
                synchronized (repo) {
                    HashMap locations = new HashMap<>();
                    try (Cursor cursor = ((ChatDatabaseHelper) repo.dbHelper).getReadableDatabase()
                            .rawQuery("SELECT user_uuid, user_name, last_lat, last_lon, last_location_time FROM shared_devices WHERE last_lat IS NOT NULL AND last_lon IS NOT NULL ORDER BY last_location_time DESC",
                                    null)) {
                        while (cursor.moveToNext()) {
                            String userUuid = cursor.getString(0);
                            if (!locations.containsKey(userUuid)) {
                                ProgressTracker entry = new ProgressTracker(0);
                                cursor.getString(1);
                                cursor.getDouble(2);
                                cursor.getDouble(3);
                                cursor.getLong(4);
                                locations.put(userUuid, entry);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the background loader once the track arrives. Renders the chart,
     * the map polyline and (when there is no data) the reset state — all reads
     * come from a single {@link AnalysisResult}.
     */
    public final void applyTrackData(@Nullable AnalysisResult result) {
        // Results arriving before onCreate ends or after onPause are discarded, so a late
        // background load never draws into paused views.
        if (!isReady) return;

        // Reset / no-data state
        if (result == null) {
            // A null result resets to the initial state: chart, TRIMP slot, map and device
            // overlays are cleared, the spinner returns, and the live fields get their
            // placeholders.
            currentTrack = null;
            activeDeviceIds.clear();
            chartController.chartView.setData(null, 0L, 0L);
            chartController.bindTrimpSummary(null);
            mapController.resetMap();
            summaryController.clear();
            if (ephemeralBanner != null) ephemeralBanner.setVisibility(View.GONE);
            if (deviceSpinner != null) deviceSpinner.setVisibility(View.VISIBLE);
            dateRangeButton.setVisibility(View.GONE); // no session selected yet (initial state)

            if (liveStatusView != null) {
                ((TextView) liveStatusView.findViewById(R.id.live_hr)).setText("-- bpm");
                ((TextView) liveStatusView.findViewById(R.id.live_speed)).setText("Speed: -- km/h");
                ((TextView) liveStatusView.findViewById(R.id.live_altitude)).setText("Alt: -- m");
                ((TextView) liveStatusView.findViewById(R.id.live_distance)).setText("Dist: -- km");
                ((TextView) liveStatusView.findViewById(R.id.live_hrv)).setText("HRV: -- ms");
                ((TextView) liveStatusView.findViewById(R.id.live_last_update)).setText("Last update: --");
            }
            // Menu enablement depends on currentTrack, so the menu is rebuilt after every change
            // to it.
            invalidateOptionsMenu();
            return;
        }

        // Stored before any rendering, so refreshTabAndDateButton and the rebuilt menu see the new
        // track.
        currentTrack = result;
        List<HeartRateSample> samples = result.samples;
        SessionSummary summary = result.stats;
        DeviceIdentity selection = result.filter;
        int[] counts = result.counts;
        boolean complete = result.complete;
        Set tagIds = result.tags;

        // Only a result with a selected device session or an imported (complete) track is
        // rendered. A result with neither only reaches the tab and spinner refresh at the end.
        if (selection != null || complete) {
            if (complete) {
                // Imported ephemeral track — render it and surface the unsaved banner.
                activeDeviceIds = tagIds;
                // Empty samples give a start, end and duration of 0.
                long startTime = samples.isEmpty() ? 0 : samples.get(0).timestamp;
                long endTime = samples.isEmpty() ? 0 : samples.get(samples.size() - 1).timestamp;
                chartController.updateChart(samples, startTime, endTime, counts);
                // Timestamps are milliseconds: a first sample at 10 000 and a last at 3 610 000
                // give a duration of 3600 s.
                long durationSec = samples.isEmpty() ? 0 : (samples.get(samples.size() - 1).timestamp - samples.get(0).timestamp) / 1000L;
                chartController.bindSummary(durationSec, summary);
                // An empty import shows the reset map rather than an empty polyline.
                if (samples.isEmpty()) mapController.resetMap();
                else mapController.showTrack(samples, counts);
                updateLiveStats(result);
                summaryController.clear();

                String label = result.label;
                // The spinner and date button are hidden together with the banner being shown, and
                // only when the banner view exists.
                if (ephemeralBanner != null) {
                    if (ephemeralBannerText != null)
                        ephemeralBannerText.setText(label + " — not saved.");
                    ephemeralBanner.setVisibility(View.VISIBLE);
                    deviceSpinner.setVisibility(View.GONE);
                    dateRangeButton.setVisibility(View.GONE);
                }
                invalidateOptionsMenu();
            } else {
                // Date-range chip
                LocalDate startDate = result.startDate;
                LocalDate endDate = result.endDate;
                if (startDate != null && endDate != null) {
                    DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM", Locale.getDefault());
                    String s = startDate.format(fmt), e = endDate.format(fmt);
                    dateRangeButton.setText(startDate.equals(endDate) ? s : s + " – " + e);
                } else dateRangeButton.setText("today");

                activeDeviceIds = tagIds;
                long startTime = samples.isEmpty() ? 0 : samples.get(0).timestamp;
                // Both bounds are the first and last sample timestamps, or 0. The recentFrom line
                // below takes the last sample's day minus (threshold − 1) days at its start: with
                // the default 7 and a last sample on a Friday, it is the Saturday before at 00:00,
                // so seven calendar days are covered.
                long endTime = samples.isEmpty() ? 0 : samples.get(samples.size() - 1).timestamp;
                // A range longer than the downsampling threshold opens on its last days.
                long recentFrom = samples.isEmpty() ? 0 : app.time.DateUtils2.startOfDay(app.time.DateUtils2.toLocalDate(endTime)
                        .minusDays(settings.getIntSetting(7, "downsample_threshold_days") - 1));

                // selection is non-null here because complete is false. A shared recording
                // (hasDetails) that has samples but no summary leaves both the chart and the TRIMP
                // slot empty.
                if (selection.hasDetails && !samples.isEmpty() && summary == null) {
                    // Shared recording without a summary: clear the chart and the TRIMP slot.
                    chartController.chartView.setData(null, 0, 0);
                    chartController.bindTrimpSummary(null);
                } else {
                    // bindTrimpSummary(null) wipes the slot when summary is absent.
                    chartController.chartView.recentFromMs = recentFrom;
                    chartController.updateChart(samples, startTime, endTime, counts);
                    chartController.chartView.recentFromMs = 0L;
                    chartController.bindTrimpSummary(summary);
                }

                // With no samples the map is reset. Otherwise every sample is plotted, and the
                // camera fit gets only the sublist starting at the first sample whose timestamp is
                // at or after recentFrom.
                if (samples.isEmpty()) {
                    mapController.resetMap();
                } else {
                    // The map draws the whole range and is fitted to its last days, as the chart
                    // opens on them.
                    int first = 0;
                    while (samples.get(first).timestamp < recentFrom) first++;
                    ((MapHelper) mapController.delegate).plotSamples(samples, counts);
                    ((MapHelper) mapController.delegate).fitTrackIfHidden(samples.subList(first, samples.size()));
                }

                // Refreshes the Info panel with this result's summary in history mode too.
                updateLiveStats(result);

                if (samples.isEmpty()) {
                    summaryController.clear();
                } else {
                    // Drawing budget: limit is the smaller of the sample count and the max-points
                    // setting, so 250 000 samples with the default 100 000 give 100 000.
                    // ShowAllTracksTask receives it with the result and both bounds.
                    int maxPoints = settings.getIntSetting(100000, "downsample_max_samples");
                    int limit = Math.min(samples.size(), maxPoints);
                    AppExecutors.getInstance().background.execute(
                            new ShowAllTracksTask(
                                    this, result,
                                    startTime, endTime, limit));
                }

                // Refresh the device list
                trackLoader.refresh();

                // Clear the ephemeral banner, restore spinner.
                if (ephemeralBanner != null) ephemeralBanner.setVisibility(View.GONE);
                // This history branch restores the device spinner and hides the banner that an
                // earlier import may have shown.
                if (deviceSpinner != null) deviceSpinner.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }
        }

        // Re-apply tab label (live vs history) and session-aware date-button visibility
        refreshTabAndDateButton();

        // Refresh the device spinner whenever data arrives in history mode.
        if (!liveMode && !result.complete && deviceSpinnerController != null) {
            // Imported tracks and live mode skip this spinner refresh.
            deviceSpinnerController.refresh(recordingService);
        }
    }

    /** Re-filters currentTrack's samples to the chart's visible time window. */
    public final void updateVisibleTrack() {
        // Ignored in live mode.
        if (liveMode) return;
        if (currentTrack != null && currentTrack.samples != null && !currentTrack.samples.isEmpty()) {
            List<HeartRateSample> samples = currentTrack.samples;
            // getVisibleTimeRange returns {start, end}. A start of 0 or below, or an end not after
            // the start, is treated as no window, and the track's first and last timestamps are
            // used instead; for example, [0, 0] covers the whole track.
            long[] window = chartController.chartView.getVisibleTimeRange();
            long windowStart = window[0];
            long windowEnd = window[1];

            if (windowStart <= 0 || windowEnd <= windowStart) {
                // Full range: use the track's actual bounds.
                windowStart = samples.get(0).timestamp;
                windowEnd = samples.get(samples.size() - 1).timestamp;
            }

            // A linear scan that is inclusive at both ends, so samples exactly on the window edges
            // are kept.
            ArrayList<HeartRateSample> filtered = new ArrayList<>();
            for (HeartRateSample s : samples) {
                if (s.timestamp >= windowStart && s.timestamp <= windowEnd) {
                    filtered.add(s);
                }
            }

            // With nothing visible, an imported track gets an empty duration summary and a history
            // track an empty TRIMP slot, the same split as the no-track branch below.
            if (filtered.isEmpty()) {
                if (currentTrack.complete) {
                    chartController.bindSummary(0L, null);
                } else {
                    chartController.bindTrimpSummary(null);
                }
                return;
            }

            // The duration spans the first and last visible samples in seconds, so samples 60 000
            // ms apart give 60. The slice and the track's count go to dispatchSamples, whose
            // listener receives the track and this duration.
            long durationSec = (filtered.get(filtered.size() - 1).timestamp - filtered.get(0).timestamp) / 1000L;
            trackController.dispatchSamples(filtered, currentTrack.count,
                    new AnalysisResultListener(this, currentTrack, durationSec));
        } else {
            if (currentTrack != null && currentTrack.complete) {
                chartController.bindSummary(0L, null);
            } else {
                chartController.bindTrimpSummary(null);
            }
        }
    }

    /** Samples of the running recording (the repository's cache table) newer than the given time. */
    public final ArrayList<HeartRateSample> loadSamplesSince(long since) {
        // No filtering happens here; the cutoff is applied by the repository call.
        return trackController.store.getCacheSamplesSince(since);
    }

    public final String resolveDisplayName(Uri uri) {
        // Order of preference: the provider's DISPLAY_NAME, then the URI's last path segment, then
        // "track". A null URI goes straight to "track".
        if (uri == null) return "track";
        // Any exception from the query, including a refused provider, falls through to the
        // path-segment fallback.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = cursor.getString(idx);
                    if (n != null && !n.isEmpty()) return n;
                }
            }
        } catch (Exception ignored) {
        }
        String lastSegment = uri.getLastPathSegment();
        return (lastSegment != null && !lastSegment.isEmpty()) ? lastSegment : "track";
    }

    /**
     * Selects a shared device: builds a session whose id is the negated share id
     * and syncs the spinner without firing its selection listener.
     */
    public final void selectSharedDevice(@NonNull String recordingId, @NonNull String deviceId) {
        // Returns quietly when there is no sharing controller or no share matches the two keys.
        if (sharingController == null) return;
        DeviceRecord share = sharingController.findByKey(recordingId, deviceId);
        if (share == null) return;

        DeviceInfo2 session = new DeviceInfo2();
        // Negating the local id marks the session as shared: localId 5 gives deviceId −5, which
        // applyOfflineMode treats as a shared device.
        session.deviceId = -share.localId;
        session.name = share.getDisplayName();

        // No coordinates are passed for a shared device.
        applyTrackLocation(session, null, null);

        // Sync the spinner
        if (deviceSpinnerController != null) {
            Spinner s = (Spinner) deviceSpinnerController.target;
            int pos = ChartView.indexOf((ArrayList) deviceSpinnerController.items, session);
            // indexOf returns −1 when the session is not in the spinner's list, and the spinner is
            // then left untouched. Otherwise the saved listener is put back right after
            // setSelection.
            if (pos >= 0) {
                AdapterView.OnItemSelectedListener saved = s.getOnItemSelectedListener();
                s.setOnItemSelectedListener(null);
                s.setSelection(pos);
                s.setOnItemSelectedListener(saved);
            }
        }
    }

    // Menu

    public final void showLocationPermissionDialog() {
        // Skipped while finishing or destroyed, so no dialog is attached to an activity that is
        // being torn down.
        if (isFinishing() || isDestroyed()) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Location permission required");
        builder.setMessage("Location permission is turned off. Open Settings and grant the Location permission to PAIesque.");
        // "Open Settings" goes to ActionClickListener mode 0, and Cancel only dismisses.
        builder.setPositiveButton("Open Settings", new ActionClickListener(this, 0));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    // Tab (Chart / Info) visibility

    public final void showTabView(int position) {
        // Position 0 shows the chart, 1 the live status panel and 2 the TRIMP card. Each view is
        // hidden unless its position matches, so an out-of-range position hides all three.
        chartController.chartView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        liveStatusView.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.trimp_card).setVisibility(position == 2 ? View.VISIBLE : View.GONE);
        // In live mode the Info and TRIMP tabs are redrawn by the live controller. In history mode
        // only the Info tab is refilled, from currentTrack.
        if (liveMode && (position == 1 || position == 2)) liveModeController.refreshDisplay();
        if (position == 1 && !liveMode && currentTrack != null) {
            updateLiveStats(currentTrack);
        }
    }

    public final void enterLiveMode() {
        AppLogger.info("AnalysisActivity", "Entering live mode");
        // The switch runs as ActivityActionRunnable mode 5 on the background executor, and this
        // method does not set liveMode itself.
        AppExecutors.getInstance().background.execute(new ActivityActionRunnable(this, 5));
    }

    // Live mode

    /** Disables live mode and restores normal history view. */
    public final void exitLiveMode() {
        AppLogger.info("AnalysisActivity", "Exiting live mode");
        // Teardown order: the posted UI tick, the live recorder and its service binding, the
        // refresh generation, live chart and map state, the map-sharing poll and location follow,
        // and finally the history reload.
        LiveModeController live = liveModeController;
        Handler liveHandler = live.uiHandler;
        // The posted tick is removed before the handler reference is dropped; once the reference
        // is null the tick could no longer be removed.
        if (liveHandler != null) {
            i liveTick = live.activityCallback;
            if (liveTick != null) {
                liveHandler.removeCallbacks(liveTick);
            }
        }
        live.uiHandler = null;
        live.activityCallback = null;
        LiveRecordingManager recorder = live.intervalSink;
        if (recorder != null) {
            AppLogger.debug("LiveRecordingManager", "Stopping LiveRecordingManager");
            recorder.stopPolling();
            // Only a listening recorder holds a service binding. Calling unbindService for a
            // connection that is not bound throws IllegalArgumentException.
            if (recorder.listening) {
                RecordingService service = recorder.recordingService;
                if (service != null) {
                    service.listeners.remove(recorder);
                }
                recorder.context.unbindService(recorder.serviceListener);
                recorder.listening = false;
                recorder.recordingService = null;
            }
            // Listener lists, pending events and the recording and paused flags are reset even for
            // a recorder that was not listening, and then the reference is dropped.
            recorder.listeners.clear();
            recorder.pendingEvents.clear();
            recorder.recording = false;
            recorder.paused = false;
            live.intervalSink = null;
        }
        LiveTickController worker = live.updateThrottle;
        // onResume hands each refresh task the generation value it has just incremented to.
        // Incrementing here moves the counter past every task created earlier. The executor stays
        // for the next live mode (its idle thread ends by itself); onDestroy shuts it down.
        worker.generation.incrementAndGet();
        // The empty chart still gets zone bounds: index 0 is 0, and indexes 1 and 2 come from
        // computeHeartZones for heartRateMax.
        live.recordingMode = false;
        live.chartController.updateChart(null, 0L, 0L, new int[]{0,
                AppUtil.computeHeartZones(live.settings, heartRateMax)[1],
                AppUtil.computeHeartZones(live.settings, heartRateMax)[2]});
        live.displayController.resetMap();
        live.chartController.bindTrimpSummary(null);
        // Sample lists and pending entries are cleared, lastUpdate goes back to 0 and the overlay
        // drawer is cleared, so nothing from the live session remains drawn.
        live.samples = null;
        live.chartSamples = null;
        live.pendingByKey.clear();
        live.lastUpdate = 0L;
        ChartView drawer = live.overlayController;
        if (drawer != null) {
            drawer.clear();
        }
        // liveMode becomes false before the history reload below, so refreshTabAndDateButton and
        // the spinner refresh in applyTrackData see history mode.
        liveMode = false;

        // Stop live map-sharing poll
        LiveSharingController liveSharing = sharingController.mapHelper;
        // Stops the sharing poll: the active flag is cleared, and the pending runnable is removed
        // from its handler and forgotten.
        liveSharing.active = false;
        if (liveSharing.pendingRunnable != null) {
            liveSharing.handler.removeCallbacks(liveSharing.pendingRunnable);
            liveSharing.pendingRunnable = null;
        }
        AppLogger.info("LiveSharingHelper", "Live sharing polling stopped");

        ((MapHelper) mapController.delegate).setLocationTracking(false);
        ((MapHelper) mapController.delegate).setFollowing(false);
        if (deviceSpinnerController != null)
            deviceSpinnerController.refresh(recordingService);

        // The selected session is reloaded so the history view replaces the emptied live chart.
        trackController.reloadSession();
        refreshTabAndDateButton();   // restore date button for History mode
        trackLoader.refresh();
    }

    /**
     * Starts a live-share status update for the displayed shared device.
     *
     * @param manufacturer Pass the incoming value for a fast match;
     *                     pass {@code null} to always update.
     */
    public final void refreshLiveShare(@Nullable String manufacturer) {
        // Acts only for a selected session that has details. A missing controller, any other
        // selection, or a manufacturer that differs returns early: "A" arriving while "B" is
        // displayed does nothing, while null always proceeds.
        if (liveStatusController == null) return;
        DeviceIdentity sel = trackController.selection;
        if (sel == null || !sel.hasDetails) return;
        // If a specific manufacturer was given, only act when it matches the displayed device.
        if (manufacturer != null && !manufacturer.equals(sel.manufacturer)) return;

        // Run on background thread to keep DB work off the UI thread.
        DeviceRegistry registry = liveStatusController;
        String selManufacturer = sel.manufacturer;
        String selModel = sel.model;
        // Both ids and the registry's status view must exist, and the update runs on the
        // background executor.
        if (selManufacturer != null && selModel != null && ((View) registry.statusView) != null) {
            AppExecutors.getInstance().background.execute(new l_2(registry, selManufacturer, selModel, 27));
        }
    }

    // Lifecycle

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        // The SettingsStore is taken from the application's DataManager delegate, so the activity
        // and the controllers built below share one settings instance.
        DataManager appDataManager = ((PaiesqueApplication) getApplication()).dataManager;
        settings = (SettingsStore) appDataManager.delegate;
        heartRateMax = settings.getChartTrimpMethod();
        int hrMax = settings.getHrMaxCalculated();
        int hrReset = settings.getRestingHeartRate();
        // Zero or negative values get defaults before zones are computed: 180 is written as the
        // manual max HR when the calculated one is missing, and 60 as the resting HR.
        if (hrMax <= 0) settings.setHrMaxManual(180);
        if (hrReset <= 0) settings.setRestingHeartRate(60);
        AppUtil.computeHeartZones(settings, heartRateMax);

        // Service callbacks go through a FragmentHolder in mode 12, wrapped by the StreamHolder
        // used for binding.
        FragmentHolder serviceCallback = new FragmentHolder(12, this);
        serviceBinder = new StreamHolder(this, serviceCallback);
        Application deviceApp = getApplication();
        // trackController is built first because nearly every later controller receives it.
        trackController = new AnalysisSessionController(deviceApp, this);

        // Both map views, the MapLibre one and the mapsforge offline one, go to a single holder.
        // onPause, onResume and onDestroy reach them through its MapHelper delegate.
        mapController = new DispatchHolder(this,
                (MapView) findViewById(R.id.map_view),
                (org.mapsforge.map.android.view.MapView) findViewById(R.id.map_view_offline));

        chartController = new TrimpSummaryBinder(this, findViewById(R.id.chart_view), findViewById(R.id.trimp_card), settings);
        SessionChartView summaryHost = chartController.chartView;
        // Metric restore: each stored name must match a MetricType constant, and a bad name is
        // logged and skipped. Stored "HR" and "FOO" give [HR], and only when neither name yields a
        // metric do the HR + SPEED defaults apply.
        String m1 = settings.getStringSetting("analysis_metric1", "HR");
        String m2 = settings.getStringSetting("analysis_metric2", "SPEED");
        AppLogger.debug("AnalysisChartController", "Restoring metrics: m1=" + m1 + ", m2=" + m2);
        ArrayList<MetricType> active = new ArrayList<>();
        try {
            if (m1 != null && !m1.isEmpty()) active.add(MetricType.valueOf(m1));
        } catch (IllegalArgumentException e) {
            AppLogger.warn("AnalysisChartController", "Invalid metric1 name: " + m1);
        }
        try {
            if (m2 != null && !m2.isEmpty()) active.add(MetricType.valueOf(m2));
        } catch (IllegalArgumentException e) {
            AppLogger.warn("AnalysisChartController", "Invalid metric2 name: " + m2);
        }
        if (active.isEmpty()) {
            // Only add defaults if we really have nothing (safety net)
            active.add(MetricType.HR);
            active.add(MetricType.SPEED);
            AppLogger.debug("AnalysisChartController", "Using default metrics (HR + SPEED)");
        }
        summaryHost.setActiveMetrics(active);
        AppLogger.debug("AnalysisChartController", "After restore, chart active metrics = " + summaryHost.getActiveMetrics());

        // The construction order follows the arguments: sharingController needs trackController,
        // and trackLoader and liveModeController need the map and chart controllers created above.
        sharingController = new AnalysisSessionController2(this, trackController);

        trackLoader = new DeviceListController(this, trackController, mapController, sharingController, settings, appDataManager.getRepository());

        liveModeController = new LiveModeController(this, trackController, mapController, chartController, settings);
        // Live mode reuses the same device list loader, so both views refresh one list.
        liveModeController.deviceList = trackLoader;

        // Primary nav row
        navController = new NavButtonController(this,
                findViewById(R.id.nav_toggle_group),
                findViewById(R.id.btn_trends),
                findViewById(R.id.btn_record),
                findViewById(R.id.btn_analysis),
                R.id.btn_analysis);
        navToggleGroup = findViewById(R.id.nav_toggle_group);

        // The map settings controller and both ContentHelper instances read the same
        // SettingsStore.
        mapSettingsController = new d(this, settings, mapController, trackController);
        downsamplingSettings = new ContentHelper(this, settings, trackController, 10);
        menuActionHelper = new ContentHelper(this, settings);

        // Live status view
        View statusView = findViewById(R.id.live_status_view);
        TrimpSummaryCard trimpCard = findViewById(R.id.trimp_card);
        SharedRecordingRepository sharedRepo = SharedRecordingRepository.getInstance(this);
        // Wraps the live status view and the shared repository; refreshLiveShare uses it for
        // shared-device updates.
        liveStatusController = new DeviceRegistry(statusView, 19, sharedRepo);

        // Segmented track drawing
        DispatchHolder summaryMap = mapController;
        AnalysisSessionController2 summarySharing = sharingController;
        RecordingRepository summaryRepository = appDataManager.getRepository();
        SharedRecordingRepository summarySharedRepo = SharedRecordingRepository.getInstance(this);
        SettingsStore summarySettings = settings;
        // The segmented-track holder gets a concurrent map in extra and references to the map
        // holder, sharing controller, both repositories and settings. It serves as both the
        // history summary overlay and the live overlay.
        ChartView summary = new ChartView();
        summary.extra = new ConcurrentHashMap<>();
        getApplicationContext();
        summary.target = summaryMap;
        summary.callback = summarySharing;
        summary.items = summaryRepository;
        summary.store = summarySharedRepo;
        summary.config = summarySettings;
        summaryController = summary;
        liveModeController.overlayController = summary;

        // Locate Me button (GPS)
        MaterialButton btnLocateMe = findViewById(R.id.btn_locate_me);
        MaterialButton btnRecentre = findViewById(R.id.btn_recentre);

        // A separate DataManager instance from the application's, tied to the locate-me button and
        // the map holder; onDestroy releases its GPS listener.
        DataManager locateMe = new DataManager(this, btnLocateMe, mapController);
        locateMeController = locateMe;

        recentreController = new DispatchHolder(trackController, mapController, btnRecentre, 11);

        if (btnLocateMe != null) {
            btnLocateMe.setOnClickListener(new s_2(6, locateMe));

            // With fine location already granted, "location_requested" is stored as true in the
            // paiesque_permission_prefs file, and the button state is updated after the check
            // either way.
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (hasLocationPermission) {
                // Remember that we've obtained permission at initialization
                getSharedPreferences("paiesque_permission_prefs", MODE_PRIVATE)
                        .edit()
                        .putBoolean("location_requested", true)
                        .apply();
            }

            locateMe.updateLocationButton();
        }

        DispatchHolder recentre = recentreController;
        View recentreButton = (MaterialButton) recentre.extra;
        // The recentre holder keeps its button in extra. A missing button skips both the click
        // listener and the visibility update.
        if (recentreButton != null) {
            recentreButton.setOnClickListener(new s_2(8, recentre));
            if ((MaterialButton) recentre.extra != null) {
                recentre.updateButtonVisibility();
            }
        }

        // Views are looked up only after the controllers exist, so references that need views,
        // such as the live controller's rootView below, are wired afterwards.
        loadingCard = findViewById(R.id.loading_card);
        loadingText = findViewById(R.id.loading_text);
        deviceSpinner = findViewById(R.id.device_spinner);
        dateRangeButton = findViewById(R.id.date_range_button);
        liveStatusView = findViewById(R.id.live_status_view);
        tabGroup = findViewById(R.id.tab_group);
        ephemeralBanner = findViewById(R.id.ephemeral_banner);
        ephemeralBannerText = findViewById(R.id.ephemeral_banner_text);

        // Dismiss banner on close click
        View closeBtn = findViewById(R.id.ephemeral_banner_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new AnalysisRangeClickListener(this, 0));
        }

        // Now that views are ready, wire LiveModeController overlay views
        LiveModeController live = liveModeController;
        live.rootView = liveStatusView;
        dateRangeButton.setVisibility(View.GONE); // hidden until a device session is selected

        // Device spinner
        Spinner spinner = deviceSpinner;
        // Device spinner holder: items holds the sessions that selectSharedDevice searches, store
        // the adapter, target the Spinner, and callback, config and extra the listener and both
        // session controllers.
        ChartView spinnerController = new ChartView();
        new ArrayList<>();
        new ArrayList<>();
        spinnerController.items = new ArrayList<>();
        spinnerController.target = spinner;
        ArrayList entries = new ArrayList<>();
        // The adapter starts with an empty list.
        ArrayAdapter adapter = new app.analysis.DeviceSpinnerAdapter(this, android.R.layout.simple_spinner_item, entries);
        spinnerController.store = adapter;
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter((ArrayAdapter) spinnerController.store);
        spinner.setOnItemSelectedListener(new LogSelectionListener(3, spinnerController));
        deviceSpinnerController = spinnerController;
        spinnerController.callback = new AnalysisActivityListener(this, 0);
        spinnerController.config = sharingController;
        spinnerController.extra = trackController;
        // A long press on the spinner goes to RecordingLongClickListener mode 4.
        deviceSpinner.setOnLongClickListener(new RecordingLongClickListener(this, 4));

        // Tab listener
        tabGroup.addOnButtonCheckedListener(new ToggleGroupListener(1, this));
        // Checked after the listener is attached, so selecting the initial Chart tab passes
        // through that listener.
        tabGroup.check(R.id.tab_chart);
        // Cursor moves and visible-range changes go to AnalysisActivityListener modes 3 and 4.
        chartController.chartView.setCursorChangeListener(new AnalysisActivityListener(this, 3));
        chartController.chartView.setOnVisibleRangeChangedListener(new AnalysisActivityListener(this, 4));

        // Date range button
        dateRangeButton.setOnClickListener(new AnalysisRangeClickListener(this, 1));

        // Shared navigation sync
        navController.scheduleUpdate();

        // Bind to recording service (to detect live mode)
        Context bindContext = (AnalysisActivity) serviceBinder.context;
        // BIND_AUTO_CREATE creates the service if it is not running, and the connection held by
        // serviceBinder receives it; onStart binds again on every start.
        bindContext.bindService(new Intent(bindContext, RecordingService.class),
                (ServiceConnector) serviceBinder.connection, Context.BIND_AUTO_CREATE);

        // Both launchers are registered inside onCreate, as the Activity Result API requires
        // registration before the activity reaches STARTED.
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new AnalysisActivityListener(this, 5));
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new AnalysisActivityListener(this, 6));

        // isReady is set before the first load, so its result is accepted by applyTrackData.
        isReady = true;

        // Handle ACTION_VIEW / ACTION_SEND intent that launched for a particular file.
        handleIncomingIntent(getIntent());

        // The recording service may already be active when this activity starts;
        // in that case enter live mode immediately rather than History mode.
        if (RecordingService.recordingActive) {
            // A launching import intent is only stored above and is run later by
            // processPendingImport in onResume. Without an active recording only the date list
            // loads here.
            enterLiveMode();
        } else {
            // Initial load
            trackController.reloadDates();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.analysis_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Map teardown: the follow listener is dropped, a pending refit is removed, both map views
        // are destroyed and the offline helper is released.
        super.onDestroy();
        long startTime = System.currentTimeMillis();
        MapHelper helper = (MapHelper) mapController.delegate;
        helper.followListener = null;
        // The location component is touched only when the map exists, location was activated and
        // fine location is still granted; any exception is only logged.
        if (helper.mapLibreMap != null && helper.locationActivated
                && ContextCompat.checkSelfPermission(helper.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                helper.mapLibreMap.getLocationComponent().setLocationComponentEnabled(false);
            } catch (Exception e) {
                AppLogger.warn("MapHelper", "Could not disable location component: " + e.getMessage());
            }
        }
        MapStateTask refreshTask = helper.refitRunnable;
        if (refreshTask != null) {
            helper.mainHandler.removeCallbacks(refreshTask);
            helper.refitRunnable = null;
        }
        helper.refitPending = false;
        helper.locationActivated = false;
        org.mapsforge.map.android.view.MapView offlineView = helper.offlineMapView;
        if (offlineView != null) {
            offlineView.destroy();
        }
        helper.onlineView.onDestroy();
        helper.offlineHelper = null;
        AppLogger.info("MapHelper", "MapHelper destroyed");
        AppLogger.verbose("Transition", "Analysis.onDestroy.mapController: " + (System.currentTimeMillis() - startTime) + "ms");
        navController.cancelUpdate();
        // Release the live recorder's service binding and the tick executor
        LiveModeController live = liveModeController;
        // The live tick is removed and the recorder unbound as in exitLiveMode, but here the
        // executor is also shut down with shutdownNow, which interrupts running tasks.
        if (live.uiHandler != null && live.activityCallback != null) {
            live.uiHandler.removeCallbacks(live.activityCallback);
        }
        LiveRecordingManager recorder = live.intervalSink;
        if (recorder != null) {
            recorder.stopPolling();
            if (recorder.listening) {
                RecordingService service = recorder.recordingService;
                if (service != null) {
                    service.listeners.remove(recorder);
                }
                recorder.context.unbindService(recorder.serviceListener);
                recorder.listening = false;
                recorder.recordingService = null;
            }
            live.intervalSink = null;
        }
        LiveTickController worker = live.updateThrottle;
        if (worker != null) {
            // The generation is incremented first, matching exitLiveMode's order, before the
            // executor stops.
            worker.generation.incrementAndGet();
            worker.executor.shutdownNow();
        }
        // Stop GPS for locate-me
        if (locateMeController != null) {
            // The locate-me GPS listener lives in the DataManager's cache field and its
            // LocationManager in extra. A SecurityException on removal is ignored, and the
            // listener reference is cleared.
            GpsTracker listener = (GpsTracker) locateMeController.cache;
            if (listener != null) {
                try {
                    ((LocationManager) locateMeController.extra).removeUpdates(listener);
                } catch (SecurityException ignored) {
                }
                locateMeController.cache = null;
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. A captured URI is imported at
        // once, and the onResume that follows finds the field already cleared.
        setIntent(intent);
        if (handleIncomingIntent(intent)) {
            processPendingImport();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_chart_options) {
            TrimpSummaryBinder chart = chartController;
            AnalysisActivity activity = chart.activity;
            String[] labels = {"Heart Rate", "Speed", "HRV (RMSSD)", "Altitude", "Distance"};
            MetricType[] metrics = {MetricType.HR, MetricType.SPEED, MetricType.HRV, MetricType.ALT, MetricType.DISTANCE};
            SessionChartView chartView = chart.chartView;
            List<MetricType> activeMetrics = chartView.getActiveMetrics();
            boolean[] checked = new boolean[5];
            int checkedCount = 0;
            // At most two metrics start checked, in dialog order: with HR, HRV and SPEED active,
            // only HR and SPEED are ticked, because SPEED comes before HRV.
            for (int idx = 0; idx < 5; idx++) {
                if (activeMetrics.contains(metrics[idx]) && checkedCount < 2) {
                    checked[idx] = true;
                    checkedCount++;
                } else {
                    checked[idx] = false;
                }
            }
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 16, 32, 16);
            CheckBox[] boxes = new CheckBox[5];
            for (int idx = 0; idx < 5; idx++) {
                CheckBox box = new CheckBox(activity);
                box.setText(labels[idx]);
                box.setChecked(checked[idx]);
                boxes[idx] = box;
                layout.addView(box);
                // All five listeners share the checked array and the box array, which
                // MaxTwoCheckListener receives.
                box.setOnCheckedChangeListener(new MaxTwoCheckListener(checked, idx, boxes));
            }
            CheckBox elapsedBox = new CheckBox(activity);
            elapsedBox.setText("Show elapsed time");
            elapsedBox.setChecked(chartView.showElapsed);
            layout.addView(elapsedBox);
            CheckBox gapsBox = new CheckBox(activity);
            gapsBox.setText("Compress gaps (hide idle time)");
            gapsBox.setChecked(chartView.compressGaps);
            layout.addView(gapsBox);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle("Chart options (max 2 metrics)");
            builder.setView(layout);
            // On OK, ChoiceClickListener receives the chart binder, the checked flags, the metric
            // order and both option boxes; Cancel discards the changes.
            builder.setPositiveButton("OK", new ChoiceClickListener(chart, checked, metrics, elapsedBox, gapsBox, 3));
            builder.setNegativeButton("Cancel", null);
            builder.show();
            return true;
        }

        if (id == R.id.action_map_settings) {
            mapSettingsController.d();
            return true;
        }

        if (id == R.id.action_downsampling) {
            ContentHelper helper = downsamplingSettings;
            SettingsStore store = (SettingsStore) helper.secondary;
            // Current values default to 7 days, 100 000 points and all-tracks off.
            int thresholdDays = store.getIntSetting(7, "downsample_threshold_days");
            int maxSamples = store.getIntSetting(100000, "downsample_max_samples");
            boolean showAllTracks = store.getBooleanSetting("show_all_tracks", false);
            int[] dayOptions = {1, 3, 7};
            int[] sampleOptions = {500, 1000, 5000, 10000, 50000, 100000};
            AnalysisActivity activity = (AnalysisActivity) helper.primary;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 16, 32, 16);
            TextView info = new TextView(activity);
            info.setText("If the selected date range is longer than the threshold, only the most recent part is shown on the chart and map, so the display stays detailed. You can pan and zoom to view other times. The summary (TRIMP) is always calculated for the visible time range.\n\nThe maximum total number of points drawn across all device tracks is limited by the \"Max total points\" setting. The selected device's track is always shown; additional devices' tracks are added until the limit is reached.");
            info.setTextSize(14.0F);
            info.setPadding(0, 0, 0, 16);
            layout.addView(info);
            TextView thresholdLabel = new PlainTextView(activity);
            thresholdLabel.setText("Time threshold (days)");
            layout.addView(thresholdLabel);
            Spinner thresholdSpinner = new Spinner(activity);
            ArrayAdapter thresholdAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                    (String[]) Arrays.stream(dayOptions).mapToObj(new ElementFactory(0)).toArray(new ElementFactory(1)));
            thresholdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            thresholdSpinner.setAdapter(thresholdAdapter);
            // binarySearch relies on the ascending option arrays. A stored value not in the list
            // gives a negative index, and the spinner falls back to 7 days (index 2), so a stored
            // 5 shows as 7; the points spinner falls back to 100 000 (index 5) the same way.
            int thresholdIndex = Arrays.binarySearch(dayOptions, thresholdDays);
            thresholdSpinner.setSelection(thresholdIndex < 0 ? 2 : thresholdIndex);
            layout.addView(thresholdSpinner);
            TextView maxLabel = new PlainTextView(activity);
            maxLabel.setText("Max total points to show");
            layout.addView(maxLabel);
            Spinner maxSpinner = new Spinner(activity);
            ArrayAdapter maxAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                    (String[]) Arrays.stream(sampleOptions).mapToObj(new ElementFactory(0)).toArray(new ElementFactory(2)));
            maxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            maxSpinner.setAdapter(maxAdapter);
            int maxIndex = Arrays.binarySearch(sampleOptions, maxSamples);
            maxSpinner.setSelection(maxIndex < 0 ? 5 : maxIndex);
            layout.addView(maxSpinner);
            CheckBox showAllBox = new CheckBox(activity);
            showAllBox.setText("Show tracks for all devices");
            showAllBox.setChecked(showAllTracks);
            layout.addView(showAllBox);
            builder.setTitle("Track display settings");
            builder.setView(layout);
            // DialogClickListener2 receives both option arrays with their spinners, so each array
            // must stay in the order its adapter was built from.
            builder.setPositiveButton("OK", new DialogClickListener2(helper, dayOptions, thresholdSpinner, sampleOptions, maxSpinner, showAllBox, store, 1));
            builder.setNegativeButton("Cancel", null);
            builder.show();
            return true;
        }

        if (id == R.id.action_sharing_settings) {
            Activity sharingActivity = sharingController.activity;
            sharingActivity.startActivity(new Intent(sharingActivity, SharingSettingsActivity.class));
            return true;
        }

        if (id == R.id.action_import_track) {
            // The same recording check as processPendingImport, applied before the picker opens.
            if (RecordingService.recordingActive) {
                Toast.makeText(this, "Stop the recording before importing a track.", Toast.LENGTH_SHORT).show();
                return true;
            }
            importAttempts++;
            Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType("*/*");
            importLauncher.launch(pickIntent);
            return true;
        }

        if (id == R.id.action_export_visible_track) {
            // Export needs a local, non-placeholder session and a valid chart window. Samples for
            // [mapStart, mapEnd] are then reloaded from the repository by SampleLoaderTask in mode
            // 0.
            DeviceInfo2 exportSession = trackController.currentDevice();
            if (exportSession == null || exportSession.isPlaceholderId()) {
                Toast.makeText(this, "Export is only available for local recordings", Toast.LENGTH_SHORT).show();
                return true;
            }
            long[] exportWindow = chartController.chartView.getVisibleTimeRange();
            long mapStart = exportWindow[0];
            long mapEnd = exportWindow[1];
            if (mapStart <= 0 || mapEnd <= mapStart) {
                Toast.makeText(this, "No visible samples to export", Toast.LENGTH_SHORT).show();
                return true;
            }
            RecordingRepository exportStore = trackController.store;
            AppExecutors.getInstance().background.execute(
                    new SampleLoaderTask(this, exportStore, exportSession, mapStart, mapEnd, 0));
            return true;
        }

        if (id == R.id.action_send_visible_track) {
            AnalysisResult track = currentTrack;
            // Send works from the in-memory track, so an imported track can be sent too.
            if (track == null || track.samples == null || track.samples.isEmpty()) {
                Toast.makeText(this, "No visible samples to share", Toast.LENGTH_SHORT).show();
                return true;
            }
            List<HeartRateSample> trackSamples = track.samples;
            long[] shareWindow = chartController.chartView.getVisibleTimeRange();
            long mapStart = shareWindow[0];
            long mapEnd = shareWindow[1];
            if (mapStart <= 0 || mapEnd <= mapStart) {
                Toast.makeText(this, "No visible samples to share", Toast.LENGTH_SHORT).show();
                return true;
            }
            // Slice the track's samples locally; the visible slice is already in memory.
            ArrayList<HeartRateSample> shareSamples = new ArrayList<>();
            // Inclusive at both ends, as in updateVisibleTrack.
            for (HeartRateSample s : trackSamples) {
                if (s.timestamp >= mapStart && s.timestamp <= mapEnd) {
                    shareSamples.add(s);
                }
            }
            if (shareSamples.isEmpty()) {
                Toast.makeText(this, "No samples in visible range", Toast.LENGTH_SHORT).show();
                return true;
            }
            String shareName = track.filter != null
                    ? track.filter.advertisingName : "Track";
            // The name is the filter's advertising name, or "Track" when there is no filter. The
            // window start also goes to ExportGpxTask.
            AppExecutors.getInstance().background.execute(new ExportGpxTask(this, shareSamples, shareName, mapStart));
            return true;
        }

        if (id == R.id.action_share_visible_track) {
            // The same session and window checks as export, plus the sharing switch;
            // SampleLoaderTask then runs in mode 1.
            if (!settings.isSharingEnabled()) {
                Toast.makeText(this, "Sharing is disabled. Enable it in Sharing settings.", Toast.LENGTH_SHORT).show();
                return true;
            }
            DeviceInfo2 shareSession = trackController.currentDevice();
            if (shareSession == null || shareSession.isPlaceholderId()) {
                Toast.makeText(this, "Share is only available for local recordings", Toast.LENGTH_SHORT).show();
                return true;
            }
            long[] shareWindow = chartController.chartView.getVisibleTimeRange();
            long mapStart = shareWindow[0];
            long mapEnd = shareWindow[1];
            if (mapStart <= 0 || mapEnd <= mapStart) {
                Toast.makeText(this, "No visible samples to share", Toast.LENGTH_SHORT).show();
                return true;
            }
            RecordingRepository shareStore = trackController.store;
            AppExecutors.getInstance().background.execute(
                    new SampleLoaderTask(this, shareStore, shareSession, mapStart, mapEnd, 1));
            return true;
        }

        if (id == R.id.action_share_public_live) {
            if (!settings.isSharingEnabled()) {
                Toast.makeText(this, "Sharing is disabled. Enable it in Sharing settings.", Toast.LENGTH_SHORT).show();
                return true;
            }
            // Activate live sharing for the currently displayed device.
            DeviceInfo2 displayedSession = trackController.currentDevice();
            if (displayedSession == null || displayedSession.isPlaceholderId()) {
                Toast.makeText(this, "Live share is only available for the local recording device", Toast.LENGTH_SHORT).show();
                return true;
            }
            // DispatchTask mode 18 runs on the background executor with the displayed session.
            AppExecutors.getInstance().background.execute(new DispatchTask(this, 18, displayedSession));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // isReady is cleared first so applyTrackData stops drawing while paused. The map camera
        // position is saved before either map view pauses.
        isReady = false;
        long t = System.currentTimeMillis();
        ((MapHelper) mapController.delegate).saveMapPosition();
        AppLogger.verbose("Transition", "Analysis.onPause.saveCameraPosition: " + (System.currentTimeMillis() - t) + "ms");

        t = System.currentTimeMillis();
        MapView onlineMap = ((MapHelper) mapController.delegate).onlineView;
        if (onlineMap != null) {
            onlineMap.onPause();
        }
        AppLogger.verbose("Transition", "Analysis.onPause.pauseOnlineMapView: " + (System.currentTimeMillis() - t) + "ms");

        t = System.currentTimeMillis();
        mapController.pauseOfflineMap();
        AppLogger.verbose("Transition", "Analysis.onPause.pauseOfflineMap: " + (System.currentTimeMillis() - t) + "ms");

        t = System.currentTimeMillis();
        DispatchHolder map = mapController;
        // The offline GPS listener registered in onResume is removed and forgotten, so the next
        // onResume registers a new one.
        if ((GpsTracker) map.extra != null) {
            LocationManager lm = (LocationManager) ((AnalysisActivity) map.target).getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                try {
                    lm.removeUpdates((GpsTracker) map.extra);
                } catch (SecurityException ignored) {
                }
            }
            map.extra = null;
        }
        AppLogger.verbose("Transition", "Analysis.onPause.stopOfflineLocationUpdates: " + (System.currentTimeMillis() - t) + "ms");

        // Cancel Nav Sync tasks
        navController.cancelUpdate();
        // The live UI loop stops here and is posted again on the next onResume.
        if (liveUpdateTask != null) uiHandler.removeCallbacks(liveUpdateTask);
    }

    @Override
    public final boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // An imported (complete) track counts as not local. Export, window share and live share
        // are therefore disabled while one is shown, even with a device selected.
        boolean displayedIsPast = currentTrack != null && currentTrack.complete;
        DeviceInfo2 exportCheckSession = trackController.currentDevice();
        boolean hasLocalSession = exportCheckSession != null
                && !exportCheckSession.isPlaceholderId()
                && !displayedIsPast;
        boolean sharingEnabled = settings.isSharingEnabled();
        boolean recordingActive = RecordingService.recordingActive;

        MenuItem itemWindow = menu.findItem(R.id.action_share_visible_track);
        if (itemWindow != null) itemWindow.setEnabled(hasLocalSession && sharingEnabled);

        MenuItem itemLive = menu.findItem(R.id.action_share_public_live);
        if (itemLive != null) itemLive.setEnabled(hasLocalSession && sharingEnabled);

        MenuItem itemExport = menu.findItem(R.id.action_export_visible_track);
        if (itemExport != null) itemExport.setEnabled(hasLocalSession);

        MenuItem itemImport = menu.findItem(R.id.action_import_track);
        if (itemImport != null) {
            // Import is disabled during a recording, and its title says why.
            itemImport.setEnabled(!recordingActive);
            itemImport.setTitle(recordingActive
                    ? "Import track (stop recording first)"
                    : "Import track (GPX/CSV)…");
        }

        // Send is enabled when the visible window of currentTrack has samples (served from memory)
        MenuItem itemPlayback = menu.findItem(R.id.action_send_visible_track);
        if (itemPlayback != null) {
            // Send is enabled only when the track has samples and the chart reports a valid
            // window. Whether any sample falls inside the window is checked when the action runs.
            boolean hasSlice = false;
            if (currentTrack != null
                    && currentTrack.samples != null && !currentTrack.samples.isEmpty()) {
                long[] previewWindow = chartController.chartView.getVisibleTimeRange();
                if (previewWindow[0] > 0 && previewWindow[1] > previewWindow[0]) {
                    hasSlice = true;
                }
            }
            itemPlayback.setEnabled(hasSlice);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2001) { // Location permission
            // A denial with no rationale to show leads to the settings dialog; the locate-me
            // button is updated in either case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
            } else {
                // Permission denied - check if it was permanently denied
                if (!PermissionHelper.shouldShowRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // User checked "Don't ask again"
                    showLocationPermissionDialog();
                }
            }
            // Update button text in either case
            if (locateMeController != null) {
                locateMeController.updateLocationButton();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // isReady is set first so results from the reloads below are drawn.
        isReady = true;
        MapView onlineMap = ((MapHelper) mapController.delegate).onlineView;
        if (onlineMap != null) {
            onlineMap.onResume();
        }

        // Reload the offline map layer
        MapHelper helper = (MapHelper) mapController.delegate;
        // The offline map is reloaded only in offline mode with an existing file. The callback
        // gets the last plotted samples and zone thresholds.
        if (helper.offlineMode && helper.offlineHelper != null) {
            File mapFile = helper.offlineMapFile;
            if (mapFile != null && mapFile.exists()) {
                File loadFile = helper.offlineMapFile;
                List trackSamples = helper.samples;
                int[] trackCounts = helper.zoneThresholds;
                helper.offlineHelper.loadMap(loadFile, new l_2(helper, trackSamples, trackCounts, 25));
            }
        }

        // Drop the offline map setting when its file is gone
        MapHelper settingsHelper = (MapHelper) mapController.delegate;
        SettingsStore mapSettings = settingsHelper.preferences;
        // A stored filename whose file is missing under files/offline_maps clears the setting and
        // turns offline mode off; an empty name skips the check.
        String offlineFileName = mapSettings.getString("offline_map_filename", "");
        boolean noOfflineFile = offlineFileName.isEmpty();
        Location location = null;
        if (!noOfflineFile && !new File(settingsHelper.context.getFilesDir(), "offline_maps/".concat(offlineFileName)).exists()) {
            settingsHelper.offlineMapFile = null;
            mapSettings.putString("offline_map_filename", "");
            if (settingsHelper.offlineMode) {
                settingsHelper.setOfflineMode(false);
            }
        }

        // Start offline location updates
        DispatchHolder map = mapController;
        startLocationUpdates:
        {
            // A 1 s GPS listener is registered only when none is stored. On SecurityException the
            // labelled block is left, no location is shown, and the listener stays stored until
            // onPause removes it.
            if ((GpsTracker) map.extra == null) {
                LocationManager lm = (LocationManager) ((AnalysisActivity) map.target)
                        .getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    GpsTracker listener = new GpsTracker(1, map);
                    map.extra = listener;
                    try {
                        lm.requestLocationUpdates("gps", 1000L, 0.0F, listener);
                        AppLogger.debug("AnalysisMapController", "Started offline location updates (GPS, 1s interval)");
                    } catch (SecurityException e) {
                        AppLogger.debug("AnalysisMapController", "No permission for GPS location updates");
                        break startLocationUpdates;
                    }
                    long now = System.currentTimeMillis();
                    RecordingService service = ((AnalysisActivity) map.target).recordingService;
                    Location candidate;
                    // Candidate order: the recording service's last GPS location, then the
                    // LocationManager's last GPS location, then its last network location. Each
                    // must pass DispatchHolder.isFresh against the same now, and the first one
                    // that passes is shown.
                    if (service == null || !DispatchHolder.isFresh(candidate = service.gpsTracker.lastLocation, now)) {
                        try {
                            candidate = lm.getLastKnownLocation("gps");
                            if (!DispatchHolder.isFresh(candidate, now)) {
                                candidate = lm.getLastKnownLocation("network");
                                if (DispatchHolder.isFresh(candidate, now)) {
                                    location = candidate;
                                }
                            } else {
                                location = candidate;
                            }
                        } catch (SecurityException ignored) {
                        }
                    } else {
                        location = candidate;
                    }
                    if (location != null) {
                        map.showLocation(location);
                    }
                }
            }
        }

        navController.scheduleUpdate();
        // The nav group is re-checked to Analysis on every resume.
        if (navToggleGroup != null) navToggleGroup.check(R.id.btn_analysis);

        // Enter live mode if the service is active
        boolean serviceActive = RecordingService.recordingActive;
        AppLogger.verbose("AnalysisActivity", "onResume: RecordingService.isRunning() = " + serviceActive + ", isLiveModeActive = " + liveMode);
        // Three cases: recording with no live view enters live mode; recording with a live view
        // forces a refresh of it; no recording leaves live mode if needed and reloads the history
        // session and sharing data.
        if (serviceActive && !liveMode) {
            enterLiveMode();
        } else if (serviceActive && liveMode) {
            // Already in live mode: force an immediate refresh
            LiveTickController worker = liveModeController.updateThrottle;
            if (worker != null) {
                // The new task carries the incremented generation, so every task created earlier
                // holds a lower value.
                int generation = worker.generation.incrementAndGet();
                worker.executor.execute(new DeferredUiAction(generation, 5, worker));
            }
            liveModeController.refreshDisplay();
            if (sharingController != null) {
                LiveSharingController liveSharing = sharingController.mapHelper;
                if (liveSharing != null) {
                    // refreshSharing is called with false on the existing live-sharing controller.
                    liveSharing.refreshSharing(false);
                }
            }
        } else {
            if (liveMode) {
                exitLiveMode();
            }
            if (deviceSpinnerController != null)
                deviceSpinnerController.refresh(recordingService);
            trackController.reloadSession();
            if (sharingController != null) {
                ShareSyncClient syncClient = sharingController.syncClient;
                if (syncClient != null) {
                    // ShareSyncClient.refresh(true) is called with ActivityActionRunnable mode 4
                    // as its completion task.
                    syncClient.refresh(true, new ActivityActionRunnable(this, 4));
                }
            }
        }

        // Always refresh the device list, regardless of which mode was entered above.
        trackLoader.refresh();

        // Start live UI update loop
        if (liveUpdateTask == null) {
            // Created once and reused; each resume posts it, pairing with its removal in onPause.
            liveUpdateTask = new i(12, this);
        }
        uiHandler.post(liveUpdateTask);

        // Start polling when sharing is enabled
        if (settings != null && settings.isSharingEnabled()) {
            // With sharing enabled, ActivityActionRunnable mode 0 is posted to the UI thread; a
            // pending import is processed afterwards.
            uiHandler.post(new ActivityActionRunnable(this, 0));
        }

        // Process an import that arrived before onResume
        processPendingImport();

        // Invalidate options menu to update export_visible_track enabled state when navigating
        invalidateOptionsMenu();
    }

    @Override
    public final void onStart() {
        super.onStart();
        StreamHolder binder = serviceBinder;
        Context bindContext = (AnalysisActivity) binder.context;
        // Binds on every start with BIND_AUTO_CREATE. onStop unbinds only when
        // serviceBinder.failed is set.
        bindContext.bindService(new Intent(bindContext, RecordingService.class),
                (ServiceConnector) binder.connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The offline map is paused here as well as in onPause.
        mapController.pauseOfflineMap();
        if (serviceBinder != null && serviceBinder.failed) {
            if (recordingService != null) {
                // The live controller is removed from the service's listeners before unbinding.
                recordingService.listeners.remove(liveModeController);
            }
            long t_stop = System.currentTimeMillis();
            StreamHolder binder = serviceBinder;
            if (binder.failed) {
                ((AnalysisActivity) binder.context).unbindService((ServiceConnector) binder.connection);
                // Resetting the flag keeps a later onStop from unbinding a second time.
                binder.failed = false;
            }
            AppLogger.verbose("Transition", "Analysis.onStop.unbind: " + (System.currentTimeMillis() - t_stop) + "ms");
        }
    }
}
