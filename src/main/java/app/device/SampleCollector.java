/*
 * Turns each altitude reading into one sample per tracked device and hands the samples to the
 * recording service. recordAltitude picks a barometer or GPS altitude, drops implausible jumps,
 * smooths the result in steps set by a threshold, takes position and speed from GpsTracker2, and
 * adds route distance in a RouteTracker. For each device it then reads heart rate and HRV from the
 * BleHeartRateManager and builds a HeartRateSample. When serviceHolder is set, it stores the
 * sample, adds it to sharedPoints, notifies SampleListeners and queues heart-rate and HRV values
 * on the HealthConnectUploader. The altitude and logging fields carry state between calls.
 */
package app.device;

import android.location.Location;
import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.analysis.HeartRateSample;
import app.analysis.RouteTracker;
import java.util.concurrent.Executor;
import app.core.SettingsStore;
import app.csvimport.CollectionFactory;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.task.LabelFormatter;
import org.cydarel.paiesque.recording.RecordingService;

public final class SampleCollector {
    public final BleHeartRateManager recordingSession;
    public final GpsTracker2 gpsState;
    public final SettingsStore prefs;
    public final Set devices;
    public final RouteTracker distanceTracker;
    public final long recordingId;
    /**
     * Assigned from outside; while null, samples are still built and logged but go nowhere.
     */
    public LabelFormatter serviceHolder;
    /**
     * Added to barometer readings only; GPS altitude is used as reported.
     */
    public double altitudeOffset = 0.0;
    /**
     * NaN means no smoothed altitude exists yet, so the next valid value is taken as is.
     */
    public double smoothedAltitude = Double.NaN;
    public boolean firstAltitudeLogged = false;
    public boolean firstFixLogged = false;
    /**
     * Reported in place of a reading rejected as a spike.
     */
    public double lastAcceptedAltitude = Double.NaN;
    /**
     * Holds the latest reading whether accepted or not; spikes are measured against it, not
     * against the accepted value.
     */
    public double lastRawAltitude = Double.NaN;
    public long lastSampleTime = 0L;
    public double lastAltitude = Double.NaN;

    /**
     * The device set is kept as the same object, so devices added to it later also get samples.
     */
    public SampleCollector(BleHeartRateManager session, GpsTracker2 gpsState, SettingsStore prefs, ConcurrentHashMap.KeySetView devices, long recordingId) {
        // The route tracker starts with no last position (NaN), zero distance and points, and an
        // accuracy limit of 20.
        RouteTracker routeTracker = new RouteTracker();
        routeTracker.lastLatitude = Double.NaN;
        routeTracker.lastLongitude = Double.NaN;
        routeTracker.lastTimestamp = 0L;
        routeTracker.totalKm = 0.0;
        routeTracker.currentSpeed = 0.0;
        routeTracker.accuracyLimit = 20.0F;
        routeTracker.pointCount = 0;
        this.distanceTracker = routeTracker;
        this.recordingSession = session;
        this.gpsState = gpsState;
        this.prefs = prefs;
        this.devices = devices;
        this.recordingId = recordingId;
    }

    public void recordAltitude(double altitude) {
        Location loc = this.gpsState.lastLocation;
        long timeMs = System.currentTimeMillis();

        // A reading of exactly 0 or NaN counts as no barometer, and the altitude of the last GPS
        // location is used instead; altitudeSource 1 marks barometer, 0 GPS or nothing.
        boolean barometerAvailable = !Double.isNaN(altitude) && altitude != 0.0;
        double rawAltitude;
        int altitudeSource;
        if (barometerAvailable) {
            rawAltitude = altitude + this.altitudeOffset;
            altitudeSource = 1;
        } else if (loc != null && loc.hasAltitude()) {
            rawAltitude = loc.getAltitude();
            altitudeSource = 0;
        } else {
            rawAltitude = Double.NaN;
            altitudeSource = 0;
        }

        double finalAltitude = rawAltitude;
        // Reject altitude jumps larger than the current speed makes plausible
        if (!Double.isNaN(rawAltitude)) {
            double speedKmh = this.gpsState.speedKmh;
            double speedMs = speedKmh / 3.6;
            if (!Double.isNaN(this.lastRawAltitude)) {
                double deltaTime = (timeMs - this.lastSampleTime) / 1000.0;
                // A zero or negative gap becomes 1 ms, so the allowance stays small but positive.
                if (deltaTime <= 0.0) deltaTime = 0.001;
                // The allowed rate is 0.45 of horizontal speed plus 0.5 m/s, times the seconds
                // since the last reading. Example: 36 km/h (10 m/s) over 2 s allows (10 * 0.45 +
                // 0.5) * 2 = 10 m.
                double maxChange = speedMs * 0.45 + 0.5;
                double allowedChange = maxChange * deltaTime;
                if (Math.abs(rawAltitude - this.lastRawAltitude) > allowedChange) {
                    AppLogger.verbose(
                            "SampleCollector",
                            "Spike filtered: new=" + rawAltitude +
                            " lastSample=" + this.lastRawAltitude +
                            " allowed=" + allowedChange
                    );
                    // A spike reports the last accepted value, but lastRawAltitude still moves to
                    // the spike, so a level that persists is accepted on the next reading.
                    finalAltitude = this.lastAcceptedAltitude;
                } else {
                    this.lastAcceptedAltitude = rawAltitude;
                }
                this.lastRawAltitude = rawAltitude;
                this.lastSampleTime = timeMs;
            } else {
                // The first valid reading is accepted with no spike test.
                this.lastRawAltitude = rawAltitude;
                this.lastSampleTime = timeMs;
                this.lastAcceptedAltitude = rawAltitude;
            }
        }

        if (!Double.isNaN(finalAltitude)) {
            double threshold;
            if (altitudeSource == 1) {
                threshold = this.prefs.getAscentBaroThreshold();
            } else {
                threshold = this.prefs.getAscentGpsThreshold();
            }
            boolean conservativeMode = this.prefs.isConservativeAscent();
            if (Double.isNaN(this.smoothedAltitude)) {
                this.smoothedAltitude = finalAltitude;
            } else {
                double delta = finalAltitude - this.smoothedAltitude;
                // A change over 50 m resets the smoothed value outright, and a change inside the
                // threshold band leaves it unchanged. Example: threshold 3 and smoothed 100 give
                // 101 for a reading of 104 in conservative mode or 104 otherwise, while 98 leaves
                // it at 100.
                if (Math.abs(delta) > 50.0) {
                    this.smoothedAltitude = finalAltitude;
                } else if (delta >= threshold) {
                    if (conservativeMode) {
                        this.smoothedAltitude = finalAltitude - threshold;
                    } else {
                        this.smoothedAltitude = finalAltitude;
                    }
                } else if (delta <= -threshold) {
                    this.smoothedAltitude = finalAltitude;
                }
            }
        }

        double locationLatitude = 0.0;
        double locationLongitude = 0.0;
        float speed = 0.0f;
        float distanceKm = 0.0f;
        if (loc != null) {
            // A threshold of 0 accepts any location; otherwise the location needs a reported
            // accuracy within the limit, and a rejected one leaves position, speed and distance at
            // 0 in the sample.
            int userThreshold = this.prefs.getRecordingGpsAccuracyThreshold();
            if (userThreshold == 0 || loc.hasAccuracy() && loc.getAccuracy() <= (float) userThreshold) {
                locationLatitude = loc.getLatitude();
                locationLongitude = loc.getLongitude();
                speed = this.gpsState.speedKmh;
                distanceTracker.addPoint(locationLatitude, locationLongitude, timeMs);
                distanceKm = (float) distanceTracker.totalKm;
            }
        }
        this.lastAltitude = finalAltitude;

        // Each device gets its own sample per call, all with the same time, position and altitude.
        for (DeviceInfo2 device : (Set<DeviceInfo2>) this.devices) {
            int bpm = 0;
            boolean hasFreshHeartRate = false;
            String deviceAddress = device.bleAddress;
            long deviceId = device.deviceId;
            // Heart rate is read only for devices whose BLE address is in discoveredSet, and kept
            // only if their last notification is under 10 s old; otherwise bpm is 0.
            if (deviceAddress != null && this.recordingSession.discoveredSet.contains(deviceAddress)) {
                HashMap<String, Integer> hrMap = new HashMap<>(this.recordingSession.heartRateByAddress);
                bpm = hrMap.getOrDefault(deviceAddress, 0);
                Long lastSeen = (Long) this.recordingSession.lastNotifyByAddress.get(deviceAddress);
                long lastSeenMs = lastSeen != null ? lastSeen : 0L;
                if (lastSeenMs > 0L && System.currentTimeMillis() - lastSeenMs < 10000L) {
                    hasFreshHeartRate = true;
                } else {
                    bpm = 0;
                }
            }

            int rmssd = 0;
            int lastRRInterval = 0;
            // RMSSD is truncated to int. lastRRInterval is -1 when the device has no HRV window or
            // the window is empty, and otherwise the second value of the newest entry.
            if (hasFreshHeartRate) {
                double rmssdDouble = this.recordingSession.computeRmssd(deviceAddress);
                rmssd = (int) rmssdDouble;
                lastRRInterval = -1;
                SmoothingWindow hrvBuffer = (SmoothingWindow) this.recordingSession.hrvWindowByAddress.get(deviceAddress);
                if (hrvBuffer != null) {
                    // The buffer is locked across the empty check and the read, so both see the
                    // same window.
                    synchronized (hrvBuffer) {
                        if (!hrvBuffer.window.isEmpty()) {
                            long[] lastEntry = (long[]) hrvBuffer.window.getLast();
                            lastRRInterval = (int) lastEntry[1];
                        }
                    }
                }
            }

            String displayName = device.getDisplayName();
            // Both first-time logs sit inside the device loop, so they fire only when at least one
            // device is tracked; the flags limit each to one line per instance.
            if (!this.firstAltitudeLogged && !Double.isNaN(finalAltitude)) {
                String altitudeSourceName = altitudeSource == 1 ? "barometer" : "GPS";
                AppLogger.info(
                        "SampleCollector",
                        "First altitude sample: " + finalAltitude + " m (source: " + altitudeSourceName + ")"
                );
                this.firstAltitudeLogged = true;
            }
            if (!this.firstFixLogged && loc != null && loc.hasAccuracy()) {
                AppLogger.info(
                        "SampleCollector",
                        "First GPS fix acquired: accuracy ±" + Math.round(loc.getAccuracy()) + " m"
                );
                this.firstFixLogged = true;
            }

            // A location that failed the accuracy check still counts here, with its position
            // fields left at 0.
            boolean shouldWriteSample = loc != null || bpm > 0;
            if (shouldWriteSample) {
                HeartRateSample sample = new HeartRateSample(
                        timeMs,
                        locationLatitude,
                        locationLongitude,
                        finalAltitude,
                        speed,
                        bpm,
                        rmssd,
                        lastRRInterval,
                        displayName,
                        this.recordingId,
                        deviceId,
                        0L
                );
                sample.altitudeSource = altitudeSource;
                sample.distanceKm = distanceKm;
                AppLogger.verbose(
                        "SampleCollector",
                        String.format(
                                "Sample: lat=%.6f lon=%.6f alt=%.1f spd=%.1f hr=%d hrv=%d dist=%.3f dev=%s",
                                locationLatitude,
                                locationLongitude,
                                finalAltitude,
                                speed,
                                bpm,
                                rmssd,
                                distanceKm,
                                displayName
                        )
                );
                if (this.serviceHolder != null) {
                    RecordingService service = (RecordingService) this.serviceHolder.service;
                    RecordingRepository repository = service.repository;
                    // The database write goes through the repository's executor only when
                    // cacheDbHelper exists; sharedPoints and the listeners receive the sample
                    // either way.
                    if (repository.cacheDbHelper != null) {
                        ((Executor) repository.executor).execute(
                                new DispatchTask(repository, 9, sample)
                        );
                    }
                    service.sharedPoints.add(sample);

                    for (SampleListener listener : (CopyOnWriteArrayList<SampleListener>) service.listeners) {
                        listener.onSample(sample);
                    }

                    // Heart rate is queued per device name, and a new list is created the first
                    // time a name appears.
                    if (sample.heartRate > 0) {
                        HealthConnectUploader uploader = service.healthUploader;
                        String deviceName = sample.deviceName;
                        app.healthconnect.HeartRateSample heartRatePoint = new app.healthconnect.HeartRateSample(sample.timestamp, sample.heartRate);
                        synchronized ((HashMap) uploader.pendingHr) {
                            ((List) ((HashMap) uploader.pendingHr)
                                    .computeIfAbsent(deviceName, new CollectionFactory(8)))
                                    .add(heartRatePoint);
                        }
                        // The address for onHeartRate comes from the first participant with the
                        // same deviceId; with no match, listeners get no heart-rate call.
                        String sampleAddress = null;
                        Iterator iterator = service.participants.iterator();
                        while (iterator.hasNext()) {
                            DeviceInfo2 participant = (DeviceInfo2) iterator.next();
                            if (participant.deviceId == sample.deviceId) {
                                sampleAddress = participant.bleAddress;
                                break;
                            }
                        }
                        if (sampleAddress != null) {
                            int hrValue = sample.heartRate;
                            for (SampleListener listener : (CopyOnWriteArrayList<SampleListener>) service.listeners) {
                                listener.onHeartRate(hrValue, sampleAddress);
                            }
                        }
                    }

                    // HRV is queued as (timestamp, rmssd) pairs only when rmssd is positive.
                    if (sample.rmssd > 0) {
                        HealthConnectUploader uploader = service.healthUploader;
                        String deviceName = sample.deviceName;
                        long timestamp = sample.timestamp;
                        int hrvValue = sample.rmssd;
                        synchronized ((HashMap) uploader.pendingHrv) {
                            ((List) ((HashMap) uploader.pendingHrv)
                                    .computeIfAbsent(
                                            deviceName,
                                            new CollectionFactory(9)))
                                    .add(new Pair(timestamp, hrvValue));
                        }
                    }
                }
            }
        }
    }
}
