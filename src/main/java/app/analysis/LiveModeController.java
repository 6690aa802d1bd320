/*
 * Drives the analysis screen's live view by turning sample batches, full sample lists and
 * recording-state changes into updates of the session chart, the map track, the live readout text
 * views and the device marker list. applySampleBatch acts only while recordingMode is set, and it
 * extends the chart and map step by step. updateSamples and refreshDisplay instead redraw the
 * whole track from a complete list. resetForSession clears the tick controller's state whenever it
 * is handed a different device id. Remote devices carry negative ids, and several paths branch on
 * that sign or on the placeholder-id check to choose remote zone limits and remote positions.
 */
package app.analysis;

import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import app.camera.UiUpdateTask;
import app.core.DispatchHolder;
import app.core.MapViewHolder;
import app.core.SettingsStore;
import app.csvimport.BooleanPair;
import app.device.DeviceInfo2;
import app.device.SampleListener;
import app.concurrent.AppExecutors;
import app.live.TickBatch;
import app.log.AppLogger;
import app.chat.ZoneSegments;
import app.healthconnect.AppUtils;
import app.rendering.OverlayUpdateTask;
import app.sharing.DeviceLocation;
import app.sharing.DeviceRecord;
import app.sharing.InvalidProfileException;
import app.sharing.SharedRecordingRepository;
import app.ui.ChartView;
import app.trends.ActionTask;
import app.training2.TrainingUtils;
import app.util.AppUtil;

import org.maplibre.android.maps.MapLibreMap;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.SessionChartView;
import org.cydarel.paiesque.recording.RecordingService;

public final class LiveModeController implements SampleListener {
    public final AnalysisActivity analysisActivity;
    public final AnalysisSessionController sessionSource;
    public final DispatchHolder displayController;
    public final TrimpSummaryBinder chartController;
    public final SettingsStore settings;

    /**
     * Gates applySampleBatch and chooses between downsampled drawing (startDownsample) and full
     * drawing (showTrack) in refreshDisplay and updateSamples. It also enables cursor preservation
     * and map follow behaviour in updateSamples.
     */
    public boolean recordingMode = false;
    private static final String TAG = "LiveModeController";

    /**
     * Root of the live readout layout; while it is null, the text view updates in resetLiveViews
     * and applySampleBatch are skipped.
     */
    public View rootView;
    
    /**
     * Draws other devices' tracks in updateSamples when not recording. Its config is read as the
     * SettingsStore that holds the show_all_tracks and downsample settings.
     */
    public ChartView overlayController;

    /**
     * Receives marker lists from applySampleBatch and is refreshed after refreshDisplay and after
     * every updateSamples call, including calls that throw.
     */
    public DeviceListController deviceList;
    public Handler uiHandler;

    public final java.util.HashMap pendingByKey = new java.util.HashMap<>();
    public final java.util.concurrent.ConcurrentHashMap sessionLocks = new java.util.concurrent.ConcurrentHashMap<>();
    public final java.util.concurrent.ConcurrentHashMap inFlight = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Built in the constructor from the same settings, with this controller as its tick listener;
     * resetForSession rewrites its per-device state and its tick interval.
     */
    public final LiveTickController updateThrottle;
    public androidx.activity.i activityCallback;

    /**
     * The last sample list updateSamples fed to the chart, or null once the chart was cleared.
     */
    public volatile java.util.List chartSamples;
    /**
     * The full sample list refreshDisplay redraws; when it is null or empty, refreshDisplay only
     * resets the map.
     */
    public volatile java.util.ArrayList samples;
    /**
     * Passed with the settings to AppUtil.computeHeartZones wherever local zone limits are
     * derived.
     */
    public int historyOffset;
    public long lastUpdate = 0;
    /**
     * Optional receiver of the tick interval computed in resetForSession.
     */
    public LiveRecordingManager intervalSink;
    /**
     * Builds a new list, presized to the input, of the samples whose userId equals sessionId, in
     * input order. An empty input returns a fresh empty list, so the argument itself is never
     * handed back. Example: userIds 3, 5, 3 filtered by 3 keep the first and third samples.
     */
    public static java.util.ArrayList filterBySessionId(java.util.ArrayList samples,
                                                       long sessionId) {
        if (samples.isEmpty()) return new java.util.ArrayList<>();
        java.util.ArrayList filtered = new java.util.ArrayList<>(samples.size());
        for (HeartRateSample sample : (java.util.ArrayList<HeartRateSample>) samples) {
            if (sample.userId == sessionId) filtered.add(sample);
        }
        return filtered;
    }
    public LiveModeController(
        AnalysisActivity analysisActivity,
        AnalysisSessionController sessionSource,
        DispatchHolder displayController,
        TrimpSummaryBinder chartController,
        SettingsStore settings) {
        this.analysisActivity = analysisActivity;
        this.sessionSource = sessionSource;
        this.displayController = displayController;
        this.chartController = chartController;
        this.settings = settings;
        this.updateThrottle = new LiveTickController(settings);
        this.updateThrottle.tickListener = this;
    }
    /**
     * Logs a verbose summary of decrypted CSV bytes: the byte size, the number of data lines, the
     * header, and the first and last data lines. Null or empty input logs "0 bytes" and returns.
     * Any exception while decoding or building the message is caught and logged as a warning, so
     * the caller never sees it.
     */
    public static void logDecryptedCsv(String logTag, byte[] csvBytes) {
        try {
            int size = csvBytes != null ? csvBytes.length : 0;
            if (size == 0) {
                AppLogger.verbose(TAG, "decrypted CSV for " + logTag + ": 0 bytes");
                return;
            }
            String content = new String(csvBytes , StandardCharsets.UTF_8);
            // String.split drops trailing empty strings, so a final newline does not add a line.
            String[] lines = content.split("\n");
            String header = lines.length > 0 ? lines[0] : "";
            String firstData = null;
            String lastData = null;
            int dataLines = 0;
            for (int idx = 1; idx < lines.length; idx++) {
                if (lines[idx] == null || lines[idx].isEmpty()) continue;
                dataLines++;
                if (firstData == null) firstData = lines[idx];
                lastData = lines[idx];
            }
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("decrypted CSV for ").append(logTag).append(": ");
            logMsg.append(size).append(" bytes, ").append(dataLines).append(" data line(s)");
            logMsg.append('\n').append("  header:    ").append(header);
            // The message shows nothing for zero data lines, an "only line" for one, and first and
            // last lines for two or more.
            if (dataLines == 0) {
                logMsg.append('\n').append("  (no data lines)");
            } else if (dataLines == 1) {
                logMsg.append('\n').append("  only line: ").append(firstData);
            } else {
                logMsg.append('\n').append("  first:     ").append(firstData);
                logMsg.append('\n').append("  last:      ").append(lastData);
            }
            AppLogger.verbose(TAG, logMsg.toString());
        } catch (Exception ex) {
            AppLogger.warn(TAG, "logDecryptedCsv failed for " + logTag, ex);
        }
    }
    @Override
    public final void onHeartRate(int bpm, String source) {
    }
    /**
     * Puts every live readout back to its "--" placeholder text; does nothing before rootView is
     * set.
     */
    public final void resetLiveViews() {
        if (rootView == null) return;
        TextView liveHr = rootView.findViewById(R.id.live_hr);
        TextView liveSpeed = rootView.findViewById(R.id.live_speed);
        TextView liveAltitude = rootView.findViewById(R.id.live_altitude);
        TextView liveDistance = rootView.findViewById(R.id.live_distance);
        TextView liveHrv = rootView.findViewById(R.id.live_hrv);
        TextView liveLastUpdate = rootView.findViewById(R.id.live_last_update);
        liveHr.setText("-- bpm");
        liveSpeed.setText("Speed: -- km/h");
        liveAltitude.setText("Alt: -- m");
        liveDistance.setText("Dist: -- km");
        liveHrv.setText("HRV: -- ms");
        liveLastUpdate.setText("Last update: --");
    }
    /**
     * Returns the remote heart zone limits for the current device from the shared recording
     * repository, found through the sharing controller's remoteTracks. Returns null when there is
     * no current device, the device is local, the sharing controller is absent or no remote track
     * matches; callers then fall back to locally computed zones.
     */
    public final int[] getPlotRange() {
        DeviceInfo2 currentSession = sessionSource.currentDevice();
        if (currentSession == null) return null;
        // Remote devices use negated ids (see info.deviceId = -dev.localId below), so a non-negative id
        // has no remote profile.
        if (currentSession.deviceId >= 0) return null;
        AnalysisSessionController2 sharing = analysisActivity.sharingController;
        if (sharing == null) return null;
        // The negated id is flipped back for the lookup; for example, deviceId -12 looks up key
        // 12.
        DeviceRecord targetDevice = (DeviceRecord) sharing.remoteTracks.get(-currentSession.deviceId);
        if (targetDevice == null) return null;
        return sessionSource.remoteRepository.getProfileValues(targetDevice.userUuid, targetDevice.deviceName);
    }

    @Override
    public final void onSample(HeartRateSample sample) {
    }
    /**
     * Posts a UiUpdateTask to the UI thread that carries only the active flag; the paused flag is
     * not passed on.
     */
    @Override
    public final void onStateChanged(boolean active, boolean paused) {
        UiUpdateTask uiUpdateTask = new UiUpdateTask(this, active, 7);
        analysisActivity.runOnUiThread(uiUpdateTask);
    }
    /**
     * Only remote devices (negative ids) have their chart data reloaded, through a ChartDataTask
     * run on the shared app executor. Nothing happens when there is no current device.
     */
    public final void refreshLiveSession() {
        DeviceInfo2 deviceInfo2 = sessionSource.currentDevice();
        if (deviceInfo2 == null || deviceInfo2.deviceId >= 0L) {
            return;
        } else {
            Executor executor = AppExecutors.getInstance().executor;
            ChartDataTask chartDataTask = new ChartDataTask(this, deviceInfo2, 1);
            executor.execute(chartDataTask);
        }
    }
    /**
     * When the throttle's stored timestamp field differs from the session's device id, it takes
     * the id and the pending queue, pipeline, seeded flag and current ticks are cleared, so state
     * for the previous device is dropped. The tick interval is recomputed on every non-null call,
     * even for the same device; a null session is ignored.
     */
    public final void resetForSession(DeviceInfo2 session) {
        if (session != null) {
            if (updateThrottle.timestamp != session.deviceId) {
                updateThrottle.timestamp = session.deviceId;
                updateThrottle.lastTimestamp = 0L;
                updateThrottle.pending.clear();
                updateThrottle.pipeline.reset();
                updateThrottle.seeded = false;
                updateThrottle.currentTicks = null;
            }
            int intervalSeconds = settings.getRecordingSampleInterval();
            // tick interval is never shorter than 5 s
            updateThrottle.tickIntervalMs = Math.max(5000L, intervalSeconds * 1000L);
            // The optional interval sink is kept in step with the throttle's interval.
            if (intervalSink != null) {
                long interval = updateThrottle.tickIntervalMs;
                intervalSink.setIntervalMillis(interval);
            }
        }
    }
    /**
     * Applies one batch to the chart, map, live text and marker list, but only in recording mode
     * and for a current device whose id is not a placeholder. A reset batch first returns the
     * chart to its empty state and resets the map, so the rest of the batch starts a new track.
     * The TRIMP summary at the end is bound even when the batch has no samples.
     */
    public final void applySampleBatch(TickBatch batch) {
        if (recordingMode) {
            DeviceInfo2 currentSession;
            currentSession = sessionSource.currentDevice();
            if (currentSession != null) {
                if (!currentSession.isPlaceholderId()) {
                    if (batch.reset) {
                        SessionChartView resetChart = chartController.chartView;
                        resetChart.samples = null;
                        resetChart.segments = Collections.EMPTY_LIST;
                        resetChart.dataStartMs = 0L;
                        resetChart.dataEndMs = 0L;
                        resetChart.durationMs = 0L;
                        resetChart.cursorSeconds = -1.0F;
                        resetChart.cursorActive = false;
                        resetChart.hoveredSample = null;
                        resetChart.lastNotifiedStartMs = -1L;
                        resetChart.lastNotifiedEndMs = -1L;
                        resetChart.resetPaths();
                        resetChart.invalidate();
                        displayController.resetMap();
                    }
                    if (!((ArrayList) batch.samples).isEmpty()) {
                        // Zone limits are recomputed for each batch and written into the chart
                        // before repainting, so a settings change shows up with the next batch.
                        int[] zones = AppUtil.computeHeartZones(settings, historyOffset);
                        TrimpSummaryBinder trimpSummaryBinder1 = chartController;
                        java.util.ArrayList samples = (ArrayList) batch.samples;
                        SessionChartView chart = trimpSummaryBinder1.chartView;
                        chart.lowHrLimit = zones[0];
                        chart.midHrLimit = zones[1];
                        chart.highHrLimit = zones[2];
                        chart.resetPaths();
                        chart.invalidate();
                        List existing = chart.samples;
                        // If the chart already holds samples, the batch is appended in place and
                        // the end time and duration are extended. An empty chart instead gets the
                        // batch through setData, using the batch's first and last timestamps.
                        if (existing != null && !existing.isEmpty()) {
                            chart.samples.addAll(samples);
                            // Example: with dataStartMs 1000 and a last appended sample at 61000,
                            // dataEndMs becomes 61000 and durationMs 60000.
                            chart.durationMs = (chart.dataEndMs = ((HeartRateSample) kotlin.collections.CollectionsKt.last(chart.samples)).timestamp) - chart.dataStartMs;
                            if (chart.segments.isEmpty()) {
                                chart.segments = SessionChartView.buildSegments(chart.samples);
                            } else {
                                // a gap of more than 90 s starts a new segment, placed 60 s after the previous one
                                ArrayList segments = new ArrayList<>(chart.segments);
                                // The segment list is copied, but its last segment object is
                                // extended in place. Each sample continues the current segment
                                // until a gap appears; the segment is then closed with its
                                // duration and a new one begins. A segment whose end is 0 never
                                // splits.
                                ChartSegment segment = (ChartSegment) kotlin.collections.CollectionsKt.last(segments);
                                long previousMs = segment.endMs;
                                for (HeartRateSample sample : (ArrayList<HeartRateSample>) samples) {
                                    // Example: a last segment from 0 to 100000 ms with offsetSec
                                    // 0, followed by a sample at 200000 ms, is a 100000 ms gap.
                                    // The old segment's duration becomes 100000, and the new
                                    // segment gets offsetSec 100 + 0 + 60 = 160.
                                    if (previousMs > 0L && sample.timestamp - previousMs > 90000L) {
                                        // A one-sample segment has equal start and end, so its
                                        // duration is raised to 1 ms and no segment reports zero
                                        // length.
                                        if ((segment.durationMs = segment.endMs - segment.startMs) == 0L) {
                                            segment.durationMs = 1L;
                                        }
                                        ChartSegment nextSegment = new ChartSegment();
                                        ArrayList segmentSamples = nextSegment.samples = new ArrayList<>();
                                        nextSegment.endMs = nextSegment.startMs = sample.timestamp;
                                        segmentSamples.add(sample);
                                        double offset = segment.offsetSec;
                                        nextSegment.offsetSec = segment.durationMs / 1000.0 + offset + 60.0;
                                        segments.add(nextSegment);
                                        segment = nextSegment;
                                    } else {
                                        segment.samples.add(sample);
                                        segment.endMs = sample.timestamp;
                                    }
                                    previousMs = sample.timestamp;
                                }
                                // After the loop, the last segment (new or extended) has its
                                // duration recomputed with the same 1 ms floor.
                                if ((segment.durationMs = segment.endMs - segment.startMs) == 0L) {
                                    segment.durationMs = 1L;
                                }
                                chart.segments = segments;
                            }
                            // The value ranges are recomputed from the grown sample list before
                            // the repaint.
                            chart.recomputeRanges();
                            chart.invalidate();
                        } else {
                            chart.setData(samples, ((HeartRateSample) samples.get(0)).timestamp,
                                    ((HeartRateSample) kotlin.collections.CollectionsKt.last(samples)).timestamp);
                        }
                        DispatchHolder dispatchHolder = displayController;
                        java.util.ArrayList samples2 = (ArrayList) batch.samples;
                        // The map delegate is cast to MapHelper. Offline drawing needs both the
                        // offline overlay and its map file, and online drawing needs a location
                        // helper; without them the batch is not added to the map.
                        MapHelper mapHelper = (MapHelper) dispatchHolder.delegate;
                        if (mapHelper.offlineMode) {
                            if (mapHelper.offlineHelper != null && mapHelper.offlineMapFile != null) {
                                // The list from withStartPoint is what gets drawn. The raw batch
                                // is appended to the helper's own sample list, together with the
                                // zone limits used.
                                List prepared = mapHelper.withStartPoint(samples2);
                                if (mapHelper.samples == null) {
                                    mapHelper.samples = new ArrayList<>();
                                }
                                mapHelper.samples.addAll(samples2);
                                mapHelper.zoneThresholds = zones;
                                MapOverlay overlay = mapHelper.offlineHelper;
                                if (!prepared.isEmpty()) {
                                    // The offline overlay is updated on the shared executor rather
                                    // than on the calling thread.
                                    AppExecutors.getInstance().executor.execute(
                                            new OverlayUpdateTask(overlay, prepared, zones[0], zones[1], zones[2], 1));
                                }
                            }
                        } else if (mapHelper.locationHelper != null) {
                            List prepared = mapHelper.withStartPoint(samples2);
                            if (mapHelper.samples == null) {
                                mapHelper.samples = new ArrayList<>();
                            }
                            mapHelper.samples.addAll(samples2);
                            mapHelper.zoneThresholds = zones;
                            MapViewHolder routeLayer = mapHelper.locationHelper;
                            if (!prepared.isEmpty()) {
                                ZoneSegments features = AppUtils.buildZoneSegments(prepared, zones[0], zones[1], zones[2]);
                                // The nanoTime suffix gives each batch's style request a different
                                // layer suffix.
                                String layerSuffix = "_" + System.nanoTime();
                                ((MapLibreMap) routeLayer.map).getStyle(new RouteStyleCallback(routeLayer, layerSuffix, features));
                            }
                        }
                        // The batch is non-empty here, so last() has an element; its position
                        // drives the marker update below.
                        HeartRateSample last = (HeartRateSample) kotlin.collections.CollectionsKt.last((ArrayList) batch.samples);
                        if (rootView != null && !((ArrayList) batch.samples).isEmpty()) {

                            HeartRateSample moderated = (HeartRateSample) kotlin.collections.CollectionsKt.last((ArrayList) batch.samples);
                            TextView liveHr = rootView.findViewById(R.id.live_hr);
                            TextView liveSpeed = rootView.findViewById(R.id.live_speed);
                            TextView liveAltitude = rootView.findViewById(R.id.live_altitude);
                            TextView liveDistance = rootView.findViewById(R.id.live_distance);
                            TextView liveHrv = rootView.findViewById(R.id.live_hrv);
                            TextView liveLastUpdate = rootView.findViewById(R.id.live_last_update);
                            // A heart rate or rmssd of 0 or less shows "-- bpm" or "HRV: -- ms".
                            // Speed, altitude and distance are always printed in the default
                            // locale with 1, 0 and 2 decimals; for example, 3.456 km shows "Dist:
                            // 3.46 km".
                            int bpm = moderated.heartRate;
                            long timestamp = moderated.timestamp;
                            int hrv = moderated.rmssd;
                            String hrText;
                            if (bpm > 0) {
                                hrText = String.format(Locale.getDefault(), "%d bpm", moderated.heartRate);
                            } else {
                                hrText = "-- bpm";
                            }
                            liveHr.setText(hrText);
                            String speedText = String.format(Locale.getDefault(), "Speed: %.1f km/h", moderated.speed);
                            liveSpeed.setText(speedText);
                            String altText = String.format(Locale.getDefault(), "Alt: %.0f m", moderated.altitude);
                            liveAltitude.setText(altText);
                            String distText = String.format(Locale.getDefault(), "Dist: %.2f km", moderated.distanceKm);
                            liveDistance.setText(distText);
                            String hrvText = hrv > 0 ? String.format(Locale.getDefault(), "HRV: %d ms", hrv) : "HRV: -- ms";
                            liveHrv.setText(hrvText);
                            liveLastUpdate.setVisibility(View.VISIBLE);
                            String updateText;
                            // A timestamp of 0 or less shows the placeholder text instead of a
                            // formatted time; the field is made visible either way.
                            if (timestamp > 0L) {
                                updateText = TrainingUtils.formatLastUpdate(rootView.getContext(), moderated.timestamp);
                            } else {
                                updateText = "Last update: --";
                            }
                            liveLastUpdate.setText(updateText);
                        }
                        // Markers change only when the last sample has a position. Both
                        // coordinates are checked again for finiteness, because NaN passes the
                        // non-zero test.
                        if (deviceList != null && (last.latitude != 0.0 || last.longitude != 0.0)) {
                            long deviceId = currentSession.deviceId;
                            String devLabel = currentSession.getDisplayName();
                            String nameStr = currentSession.getDisplayName();
                            double lat = last.latitude;
                            double lng = last.longitude;
                            if (Double.isFinite(lat) && Double.isFinite(lng) && (lat != 0.0 || lng != 0.0)) {
                                java.util.List currentEntries = deviceList.latestEntries;
                                if (currentEntries == null) {
                                    currentEntries = new java.util.ArrayList();
                                }
                                boolean found = false;
                                String tileKey = "local:" + deviceId;
                                // The marker list is rebuilt as a new list, not edited. The local
                                // marker with this device id is replaced by one at the new
                                // position marked "live" with fresh flags, and every other entry
                                // is carried over. If no such marker existed, a local marker keyed
                                // "local:<id>" is appended; a null current list counts as empty.
                                java.util.ArrayList newEntries = new java.util.ArrayList(currentEntries.size() + 1);
                                for (PeerMarker obj : (List<PeerMarker>) currentEntries) {
                                    if ("local".equals(obj.source) && obj.sessionId == deviceId) {
                                        BooleanPair bl = deviceList.computeFlags("local", tileKey, obj.detail, deviceId);
                                        newEntries.add(new PeerMarker(obj.source, obj.key, obj.name, obj.detail, obj.sessionId, lat, lng, "live", bl.first, bl.second));
                                        found = true;
                                    } else {
                                        newEntries.add(obj);
                                    }
                                }
                                if (!found) {
                                    BooleanPair bl2 = deviceList.computeFlags("local", tileKey, nameStr, deviceId);
                                    newEntries.add(new PeerMarker("local", tileKey, devLabel, nameStr, deviceId, lat, lng, "live", bl2.first, bl2.second));
                                }
                                deviceList.publish(newEntries);
                            }
                        }
                    }
                    // The batch summary is bound only while the chart is neither panned nor zoomed
                    // (pan 0 and zoom 1); otherwise the shown summary is left as it was.
                    SessionChartView chartView = chartController.chartView;
                    boolean zoomed = !(chartView.panOffset == 0.0F) || chartView.zoom != 1.0F;
                    if (!zoomed) {
                        chartController.bindTrimpSummary((SessionSummary) batch.summary);
                    }
                }
            }
        }
    }
    /**
     * Redraws the map track, the chart and the map position from the samples field. Placeholder-id
     * devices take their zone limits from the remote profile when one exists; others, and
     * placeholder-id devices without one, use local settings. The device list is refreshed only on
     * this non-empty path; missing samples or no current device only reset the map.
     */
    public final void refreshDisplay() {
        if (samples == null || samples.isEmpty()) {
            displayController.resetMap();
        } else {
            DeviceInfo2 currentSession = sessionSource.currentDevice();
            if (currentSession == null) {
                displayController.resetMap();
            } else {
                long startMs = ((HeartRateSample) samples.get(0)).timestamp;
                long endMs = ((HeartRateSample) samples.get(samples.size() - 1)).timestamp;
                HeartRateSample lastSample = (HeartRateSample) samples.get(samples.size() - 1);
                int[] zones;
                if (currentSession.isPlaceholderId()) {
                    zones = getPlotRange();
                    if (zones == null) {
                        zones = AppUtil.computeHeartZones(settings, historyOffset);
                    }
                } else {
                    zones = AppUtil.computeHeartZones(settings, historyOffset);
                }
                // Recording mode draws a downsampled track and, after the chart update, refreshes
                // the visible track.
                if (recordingMode) {
                    displayController.startDownsample(samples, zones);
                } else {
                    displayController.showTrack(samples, zones);
                }
                chartController.updateChart(samples,   startMs, endMs, zones);
                if (recordingMode) {
                    analysisActivity.updateVisibleTrack();
                }
                double latituded;
                double geX;
                // For placeholder-id devices with selection details, the position is the last
                // sample's coordinates. When both coordinates are zero, it is the repository's
                // latest location for the selection, or NaN if there is none; a NaN position skips
                // the remote marker update and the map follow.
                if (currentSession.isPlaceholderId()) {
                DeviceIdentity selection = sessionSource.selection;
                    if (selection != null && selection.hasDetails) {
                        geX = lastSample.latitude;
                        latituded = lastSample.longitude;
                        if (geX != 0.0 || lastSample.longitude != 0.0) {
                            latituded = lastSample.longitude;
                        } else {
                            DeviceLocation locatione = sessionSource.remoteRepository.getLatestSampleLocation(selection.manufacturer, selection.model);
                            if (locatione != null) {
                                geX = locatione.latitude;
                                latituded = locatione.longitude;
                            } else {
                                geX = Double.NaN;
                                latituded = Double.NaN;
                            }
                        }
                        if (!Double.isNaN(geX) && !Double.isNaN(latituded)) {
                            DeviceRecord device = analysisActivity.sharingController.findByKey(selection.manufacturer, selection.model);
                            String name = "";
                            if (device != null) {
                                name = device.deviceName;
                            }
                            // The remote track entry gets the device name from the sharing
                            // controller, or an empty name when no record matches.
                            DeviceListController tracks = analysisActivity.trackLoader;
                            if (tracks != null) {
                                tracks.updateRemote(selection.manufacturer, selection.model, name, geX, latituded);
                            }
                            ((MapHelper) displayController.delegate).followPoint(geX, latituded);
                        }
                    }
                } else if (analysisActivity.recordingService != null) {
                    // Local devices with a running recording service move the camera to the last
                    // GPS fix, but only while location tracking is off; with tracking on, the
                    // camera is left alone.
                    Location fix = analysisActivity.recordingService.gpsTracker.lastLocation;
                    if (fix != null) {
                        boolean keepCentered = ((MapHelper) displayController.delegate).locationTracking;
                        if (!keepCentered) {
                            ((MapHelper) displayController.delegate).moveCamera(fix.getLatitude(), fix.getLongitude());
                        }
                    }
                }
                if (deviceList != null) {
                    deviceList.refresh();
                }
            }
        }
    }
    /**
     * Redraws map and chart from a complete sample list. The chart is filled only when the
     * selected device's remote track profile is usable; otherwise the chart is cleared and its
     * summary unbound while the map still shows the track. Null or empty input resets map and
     * chart. The finally block refreshes the device list on every exit, including when an
     * exception propagates.
     */
    public final void updateSamples(java.util.ArrayList newSamples) {
        try {
            if (newSamples != null && !newSamples.isEmpty()) {
                DeviceIdentity selection = sessionSource.selection;
                boolean profileUsable;
                // A profile counts as usable only if it exists with a positive stopIndex, count
                // and size and a non-empty name. An InvalidProfileException is logged and leaves
                // it unusable, and a missing selection or missing details also mean unusable.
                if (selection != null && selection.hasDetails) {
                    profileUsable = false;
                    try {
                        StyleFunctionSpec profile = sessionSource.remoteRepository.getTrackProfile(selection.manufacturer, selection.model);
                        boolean hasTiming = profile != null && profile.stopIndex > 0;
                        boolean validGeometry = hasTiming && profile.count > 0 && profile.size > 0;
                        profileUsable = validGeometry
                                && profile.name != null
                                && !profile.name.isEmpty();
                    } catch (InvalidProfileException ex) {
                        AppLogger.warn(TAG, "remote profile unusable for " + selection.model + ": " + ex.getMessage());
                    }
                } else {
                    profileUsable = false;
                }
                long startMs = ((HeartRateSample) newSamples.get(0)).timestamp;
                long endMs = ((HeartRateSample) newSamples.get(newSamples.size() - 1)).timestamp;
                // Without a remote range, the map is drawn with the fixed fallback array, not with
                // locally computed zones.
                int[] remoteRange = getPlotRange();
                if (remoteRange == null) {
                    remoteRange = new int[]{1000, 1000, 1000};
                }
                
                if (recordingMode) {
                    displayController.startDownsample(newSamples, remoteRange);
                    HeartRateSample last = (HeartRateSample) newSamples.get(newSamples.size() - 1);
                    // The marker task is posted to the UI thread only when there are selection
                    // details. When a device record is found, its name is used both as name and as
                    // model; otherwise the name is empty and the selection's model is used. The
                    // map then follows the point directly from the calling thread.
                    if (last.latitude != 0.0 || last.longitude != 0.0) {
                        if (selection != null && selection.hasDetails) {
                            DeviceRecord device = analysisActivity.sharingController.findByKey(selection.manufacturer, selection.model);
                            String name = "";
                            if (device != null) {
                                name = device.deviceName;
                            }
                            String model = selection.model;
                            if (device != null) {
                                model = device.deviceName;
                            }
                            AnalysisActivity analysisActivity = this.analysisActivity;
                            ActionTask actionTask = new ActionTask(this, selection, name, model, last);
                            analysisActivity.runOnUiThread(actionTask);
                        }
                        ((MapHelper) displayController.delegate).followPoint(last.latitude, last.longitude);
                    }
                } else {
                    displayController.showTrack(newSamples, remoteRange);
                }
                
                if (profileUsable) {
                    chartSamples = newSamples;
                    // In recording mode, the cursor time is captured before updateChart and
                    // restored afterwards, but only if it lies inside the new data range and that
                    // range has length. Example: dataStartMs 10000 and a saved cursor at 40000
                    // give cursorSeconds 30.0.
                    long savedCursor = -1;
                    if (recordingMode) {
                        savedCursor = chartController.chartView.getCursorTimeMs();
                    }
                    chartController.updateChart(newSamples, startMs, endMs, remoteRange);
                    if (savedCursor >= 0) {
                        SessionChartView cv = chartController.chartView;
                        if (savedCursor >= cv.dataStartMs && savedCursor <= cv.dataEndMs && cv.durationMs > 0L) {
                            cv.cursorSeconds = (float) (savedCursor - cv.dataStartMs) / 1000.0f;
                            cv.cursorActive = true;
                            cv.hoveredSample = cv.findNearestSample(savedCursor);
                            cv.invalidate();
                        }
                    }
                    if (recordingMode) {
                        analysisActivity.updateVisibleTrack();
                    }
                } else {
                    // An unusable profile clears the chart using a first limit of zero and the
                    // locally computed second and third limits, then unbinds the summary.
                    chartSamples = null;
                    chartController.updateChart(null, 0L, 0L, new int[]{0, AppUtil.computeHeartZones(settings, historyOffset)[1], AppUtil.computeHeartZones(settings, historyOffset)[2]});
                    chartController.bindTrimpSummary(null);
                }
                
                // Outside recording mode, other devices' tracks are drawn as overlays. Devices
                // whose userUuid equals the selected manufacturer are skipped, as are devices with
                // no positive recording start time or no samples since it.
                if (!recordingMode) {
                    if (overlayController != null) {
                        AnalysisSessionController2 sharing = analysisActivity.sharingController;
                        if (sharing != null) {
                            SharedRecordingRepository repo = sessionSource.remoteRepository;
                            java.util.ArrayList devices = repo.listDevices();
                            String selectedMfr = null;
                            DeviceIdentity sel = sharing.sessionState.selection;
                            if (sel != null && sel.hasDetails) {
                                selectedMfr = sel.manufacturer;
                            }
                            for (DeviceRecord dev : (java.util.ArrayList<DeviceRecord>) devices) {
                                if (selectedMfr != null && dev.userUuid.equals(selectedMfr)) {
                                    continue;
                                }
                                long recordingStartTime = sessionSource.remoteRepository.getRecordingStartTime(dev.userUuid, dev.deviceName);
                                // The start time is multiplied by 1000 to give milliseconds, so
                                // 1500 becomes 1500000; a value of 0 or less becomes -1, and the
                                // device is skipped.
                                long startMs2 = recordingStartTime > 0L ? recordingStartTime * 1000L : -1L;
                                if (startMs2 < 0L) {
                                    continue;
                                }
                                long end = System.currentTimeMillis();
                                java.util.ArrayList samples = repo.getSamplesBetween(dev.userUuid, dev.deviceName, startMs2, end);
                                if (samples.isEmpty()) {
                                    continue;
                                }
                                DeviceInfo2 info = new DeviceInfo2();
                                info.deviceId = -dev.localId;
                                info.name = dev.getDisplayName();
                                ChartView overlayView = overlayController;
                                SettingsStore settings = (SettingsStore)overlayView.config;
                                if (settings.getBooleanSetting("show_all_tracks", false) && !samples.isEmpty()) {
                                    // Overlays are drawn only with show_all_tracks on. Each
                                    // overlay gets a fifth of the downsample budget, but at least
                                    // 500; the default 100000 gives 20000, and a setting of 2000
                                    // gives 500.
                                    int maxSamples = Math.max(500, settings.getIntSetting(100000, "downsample_max_samples") / 5);
                                    overlayView.drawTrackOverlay(info, samples, maxSamples);
                                }
                            }
                        }
                    }
                }
            } else {
                // Null or empty input resets the map, clears the chart with the same zone limits
                // as above, unbinds the summary and forgets chartSamples.
                displayController.resetMap();
                chartController.updateChart(null, 0, 0, new int[]{0, AppUtil.computeHeartZones(settings, historyOffset)[1], AppUtil.computeHeartZones(settings, historyOffset)[2]});
                chartController.bindTrimpSummary(null);
                chartSamples = null;
            }
        } finally {
            if (deviceList != null) {
                deviceList.refresh();
            }
        }
    }
}
