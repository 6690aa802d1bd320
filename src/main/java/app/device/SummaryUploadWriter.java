/*
 * Visitor that uploads one encrypted TrackStatus per device segment to a GroupTransfer session
 * and, in track mode, also uploads that device's samples. Constructor arguments become final
 * fields, which visit copies into locals. In track mode a status also gets spot-check heart rate
 * and RMSSD for discovered addresses, the ShareJsonBuilder configs, and a summary JSON computed
 * from the owner's live samples. After all devices, a new session also triggers the export of past
 * days.
 */
package app.device;

import android.location.Location;

import app.analysis.HeartRateSample;
import app.analysis.SessionSummary;
import app.analysis.LoadCalculator;
import app.share.ShareJsonBuilder;
import app.health.GroupTransfer;
import app.health.Visitor;
import app.log.AppLogger;
import app.training2.TrainingUtils;
import media.store.FileNames;
import media.store.TrackStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class SummaryUploadWriter implements Visitor {
    public final HeartRateExporter owner;
    public final ArrayList<DeviceInfo2> segments;
    public final boolean isTrack;
    public final String deviceKey;
    public final long startTime;
    public final Location location;
    public final double distance;
    public final float minSpeed;
    public final float maxSpeed;
    public final int heartRateOffset;
    public final long windowStart;
    public final String userToken;
    public final ArrayList<HeartRateSample> records;

    public SummaryUploadWriter(HeartRateExporter owner,
                ArrayList<DeviceInfo2> segments,
                boolean isTrack,
                String deviceKey,
                long startTime,
                Location location,
                double distance,
                float minSpeed,
                float maxSpeed,
                int heartRateOffset,
                long windowStart,
                String userToken,
                ArrayList<HeartRateSample> records) {
        this.owner = owner;
        this.segments = segments;
        this.isTrack = isTrack;
        this.deviceKey = deviceKey;
        this.startTime = startTime;
        this.location = location;
        this.distance = distance;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.heartRateOffset = heartRateOffset;
        this.windowStart = windowStart;
        this.userToken = userToken;
        this.records = records;
    }
    
    @Override
    public void visit(GroupTransfer session) throws IOException {
        ArrayList<DeviceInfo2> seg = segments;
        boolean isT = isTrack;
        String devKey = deviceKey;
        long start = startTime;
        Location loc = location;
        double dist = distance;
        float minS = minSpeed;
        float maxS = maxSpeed;
        int hrTotal = heartRateOffset;
        long dur = windowStart;
        String userTok = userToken;
        ArrayList<HeartRateSample> recs = records;

        for (DeviceInfo2 device : seg) {
            String hackedLabel = device.getDisplayName();
            TrackStatus ss = new TrackStatus();
            // Track-only fields below are left unset when kind is "location".
            ss.kind = isT ? "track" : "location";
            ss.dirty = true;
            ss.trackId = devKey;
            ss.title = hackedLabel;
            // A null manufacturer becomes empty, and a null model falls back to the display name.
            ss.sourceId = device.manufacturer != null ? device.manufacturer : "";
            ss.type = device.model != null ? device.model : hackedLabel;
            ss.startTime = start;
            ss.latitude = (loc != null) ? loc.getLatitude() : 0.0;
            ss.longitude = (loc != null) ? loc.getLongitude() : 0.0;
            // The status slots are reused here. altitude holds the distance, with NaN becoming
            // 0.0, accuracy and speed hold the minimum and maximum speed, and heading holds the
            // fix accuracy.
            ss.altitude = Double.isNaN(dist) ? 0.0 : dist;
            ss.accuracy = minS;
            ss.speed = maxS;
            // The fix accuracy is read only when the location reports one, and otherwise it is 0.
            ss.heading = (loc != null && loc.hasAccuracy()) ? loc.getAccuracy() : 0.0f;
            ss.count = hrTotal;
            if (isT) {
                String addr = device.bleAddress;
                // Spot-check values are filled only for non-null addresses in the manager's
                // discovered set.
                boolean isSpotCheck = (addr != null) && owner.manager.discoveredSet.contains(addr);
                if (isSpotCheck) {
                    // Reads the heart rate from a copy of the map, and a missing address yields 0.
                    Map<String, Integer> hrSnapshot = new HashMap<>(owner.manager.heartRateByAddress);
                    ss.zoom = hrSnapshot.getOrDefault(addr, 0);
                    double rmssdVal = owner.manager.computeRmssd(addr);
                    // A non-positive or NaN RMSSD becomes 0, and positive values are truncated, so
                    // 42.9 becomes 42.
                    int rv = (rmssdVal > 0) ? (int) rmssdVal : 0;
                    ss.sampleRate = rv;
                }
                // The duration slot receives windowStart.
                ss.duration = dur;               
                ShareJsonBuilder hrc = owner.crypto;
                ss.trimpProfile = hrc.buildTrimpProfile();
                ss.polarizedTargets = hrc.buildPolarizedTargets();
                ss.ascentConfig = hrc.buildAscentConfig();
                ss.distanceConfig = hrc.buildDistanceConfig();
                JSONObject config = null;
                CopyOnWriteArrayList<HeartRateSample> devSamples = owner.devices;
                if (devSamples != null) {
                    ArrayList<HeartRateSample> filtered = new ArrayList<>();
                    for (HeartRateSample s : devSamples) {
                        if (s.deviceId == device.deviceId) filtered.add(s);
                    }
                    // Only this device's live samples are summarised, and at least two are needed.
                    // With fewer, extraConfig stays null.
                    if (filtered.size() >= 2) {
                        try {
                            SessionSummary plot = LoadCalculator.buildPlotFromList(filtered, owner.settings, owner.settings.getChartTrimpMethod());
                            config = new JSONObject();
                            // trimp is left out when NaN because JSONObject.put rejects NaN
                            // values.
                            if (!Double.isNaN(plot.trimp)) config.put("trimp", plot.trimp);
                            config.put("low_seconds", plot.lowZoneSeconds);
                            config.put("moderate_seconds", plot.modZoneSeconds);
                            config.put("high_seconds", plot.highZoneSeconds);
                            config.put("avg_hr", plot.avgHeartRate);
                            config.put("max_hr", plot.maxHeartRate);
                            config.put("distance_km", plot.distanceKm);
                            config.put("avg_speed_kmh", plot.avgSpeedKmh);
                            config.put("ascent_m", plot.ascentMeters);
                        } catch (Exception e) {
                            AppLogger.warn("SharingUploader", "buildSummaryForDevice failed: " + e.getMessage());
                            config = null;
                        }
                    }
                }
                ss.extraConfig = config;
            }
            // The hash of the display name keys both the status file and the sample upload for
            // this device.
            String deviceHash = session.deviceHash(hackedLabel);
            // The status is uploaded for every device in both modes. Only the sample upload below
            // is limited to tracks.
            session.uploadEncrypted(FileNames.statusFileName(deviceHash), TrainingUtils.encodeChannelPayload(ss));
            if (isT) {
                owner.cache.uploadDeviceSamples(session, deviceHash, userTok, HeartRateExporter.filterByDevice(recs, device), device, false);
            }
        }
        if (isT) {
            // Past days are exported once, after the loop over devices, and only when the session
            // is flagged new.
            if (session.isNew) {
                HeartRateExporter.exportPastDays(owner.context, owner.database, session);
            }
        }
    }
}
