/*
 * Accumulates per-session statistics from samples fed in timestamp order through addSample, and
 * builds a SessionSummary on demand with summarize. Each consecutive pair of samples goes to the
 * TrimpCalculator for load and zone times, located samples feed the RouteTracker for distance, and
 * the altitude field drives a filtered cumulative rise total kept in the AscentState. Rise values
 * wait in a buffer until they leave its time window and are then committed; summarize adds a
 * provisional total for what is still buffered without changing committed state. reset returns
 * everything to starting values so the object can be reused.
 */
package app.analysis;

import intensity.MetricSummary;
import intensity.TrimpCalculator;

import java.util.ArrayList;

/**
 * Lightweight mutable calculator.
 * Processes samples one-by-one and produces a SessionSummary snapshot.
 */
public final class LoadCalculator {
    public final TrimpCalculator model;
    /**
     * Method 3 yields a NaN total when the model has no labProfile, and method 4 is capped at 75
     * in summarize.
     */
    public final int method;
    public final String methodName;

    // Session-level accumulator
    public double totalLoad;
    /**
     * These three hold the running sums of timeLowSeconds, timeModerateSeconds and
     * timeHighSeconds, in that order.
     */
    public double totalFatigue;
    public double totalFitness;
    public double totalForm;

    // HR averages
    public long heartRateSum;
    /**
     * Only samples with heartRate above zero are counted here and in maxHeartRate.
     */
    public long heartRateCount;
    public int maxHeartRate;

    // Time tracking
    public long startTime;
    public long lastTime;
    /**
     * Null before the first sample; the pairwise load and the distance step need the previous
     * sample.
     */
    public HeartRateSample previousSample;

    // Distance tracking
    public final RouteTracker filterState;

    // Buffered sample state for the cumulative rise total
    public final AscentState banisterState;

    public LoadCalculator(TrimpCalculator model, int method, double slope, double intercept,
                   boolean subtractBaseline, float mapDistanceStepMeters, int intervalSeconds, long sessionStartTime) {
        this.model = model;
        this.method = method;
        // Any code outside 1 to 4, for example 0, gets the label TRIMP.
        this.methodName = method == 1 ? "Lactate" : method == 2 ? "Banister" : method == 3 ? "iTRIMP" : method == 4 ? "PAI" : "TRIMP";
        this.banisterState = new AscentState(slope, intercept, subtractBaseline, sessionStartTime);
        // The last position starts as NaN so the tracker has no prior point; step size and minimum
        // interval are the settings that reset leaves alone.
        RouteTracker routeTracker = new RouteTracker();
        routeTracker.lastLatitude = Double.NaN;
        routeTracker.lastLongitude = Double.NaN;
        routeTracker.lastTimestamp = 0L;
        routeTracker.totalKm = 0.0;
        routeTracker.pendingMeters = 0.0;
        routeTracker.stepMeters = mapDistanceStepMeters;
        routeTracker.minIntervalSeconds = intervalSeconds;
        this.filterState = routeTracker;
    }

    public final void addSample(HeartRateSample s) {
        // Zero marks "no sample yet", so a sample stamped 0 leaves startTime for the next sample
        // to set.
        if (startTime == 0L) startTime = s.timestamp;
        lastTime = s.timestamp;

        // Flush delayed samples from the buffer into the accumulator
        ArrayList<HeartRateSample> buf = banisterState.buffer;
        long bufWindow = banisterState.bufferWindowMs;
        // Samples older than the newest timestamp minus the window are committed. Example: window
        // 15000 ms and lastTime 100000 flush every head stamped before 85000.
        long flushCutoff = lastTime - bufWindow;
        // At least two samples must stay buffered so the head always has a following neighbour for
        // the spike check.
        while (buf.size() >= 2 && buf.get(0).timestamp < flushCutoff) {
            HeartRateSample head = buf.get(0);
            HeartRateSample next = buf.get(1);
            double hrHead = head.altitude;
            float speedKmh = head.speed;
            long timeHead = head.timestamp;
            // NaN or 0 counts as no reading; only the previous-value fields advance, and the head
            // is dropped without touching total.
            if (!Double.isNaN(hrHead) && hrHead != 0) {
                double hrSmooth = hrHead;
                if (!Double.isNaN(banisterState.lastRaw)) {
                    long dtMs = timeHead - banisterState.lastRawTime;
                    double dt = dtMs > 0 ? dtMs / 1000.0 : 0.001;
                    double vAvg = speedKmh / 3.6;
                    // The jitter limit grows with speed in m/s and elapsed time: at 7.2 km/h over
                    // 2 s it is (0.5 + 2 × 0.45) × 2 = 2.8. A larger jump from the last raw value
                    // repeats the last smoothed value, and a gap of zero or less counts as 1 ms.
                    double maxDeltaHr = (0.5 + vAvg * 0.45) * dt;
                    if (Math.abs(hrHead - banisterState.lastRaw) > maxDeltaHr) hrSmooth = banisterState.lastSmoothed;
                }
                double hrNextArg = next.altitude;
                // Spike check: a value beyond the limit from both the previous committed value and
                // the next raw value becomes their mean. For example, 100, 110, 101 with a limit
                // of 2 turns 110 into 100.5.
                if (!Double.isNaN(banisterState.previousValue) && !Double.isNaN(hrNextArg)) {
                    long dtMs = timeHead - banisterState.previousTime;
                    double dt = dtMs > 0 ? dtMs / 1000.0 : 0.001;
                    double vPrev = Math.abs(banisterState.previousSpeed);
                    double vNext = Math.abs(next.speed / 3.6);
                    double vAvg = (vPrev + vNext) / 2.0;
                    double maxDelta = (0.5 + vAvg * 0.45) * dt;
                    if (Math.abs(hrSmooth - banisterState.previousValue) > maxDelta && Math.abs(hrSmooth - hrNextArg) > maxDelta) {
                        hrSmooth = (banisterState.previousValue + hrNextArg) / 2.0;
                    }
                }
                // The baseline restarts at the current value, adding nothing, on the first
                // reading, on a change of altitudeSource, or after a gap over 120 s.
                if (Double.isNaN(banisterState.baseline)) {
                    banisterState.baseline = hrSmooth;
                } else if (banisterState.lastSource >= 0 && head.altitudeSource != banisterState.lastSource) {
                    banisterState.baseline = hrSmooth;
                } else if (banisterState.previousTime > 0 && (timeHead - banisterState.previousTime) > 120_000L) {
                    banisterState.baseline = hrSmooth;
                } else {
                    // altitudeSource 1 has its own band, and every other source shares the second
                    // one.
                    double band = head.altitudeSource == 1 ? banisterState.bandForSourceOne : banisterState.bandForOtherSources;
                    double rise = hrSmooth - banisterState.baseline;
                    // A jump beyond 50 restarts the baseline. A rise of at least the band adds to
                    // total; with subtractBand only the excess counts, and the baseline stays one
                    // band below the value. Example: band 3, baseline 100, value 104 adds 1 and
                    // sets the baseline to 101, or without subtractBand adds 4 and sets it to 104.
                    // A fall of at least the band moves the baseline down, and smaller moves leave
                    // it.
                    if (Math.abs(rise) > 50) {
                        banisterState.baseline = hrSmooth;
                    } else if (rise >= band) {
                        double contribution = banisterState.subtractBand ? (rise - band) : rise;
                        banisterState.total += contribution;
                        banisterState.baseline = banisterState.subtractBand ? hrSmooth - band : hrSmooth;
                    } else if (rise <= -band) {
                        banisterState.baseline = hrSmooth;
                    }
                }
                // summarize starts its provisional pass from these fields, so the committed and
                // provisional passes continue from the same point.
                banisterState.lastSource = head.altitudeSource;
                banisterState.previousValue = hrSmooth;
                banisterState.previousTime = timeHead;
                // Speed is kept in m/s, converted from km/h, the same unit the limits use.
                banisterState.previousSpeed = speedKmh / 3.6;
                banisterState.lastSmoothed = hrSmooth;
                banisterState.lastRaw = hrHead;
                banisterState.lastRawTime = timeHead;
            } else {
                banisterState.previousValue = hrHead;
                banisterState.previousTime = timeHead;
                banisterState.previousSpeed = speedKmh / 3.6;
            }
            buf.remove(0);
        }
        // Append current sample
        buf.add(s);
        // Every new sample invalidates the provisional total that summarize computes.
        banisterState.dirty = true;

        // Initialize from first sample if not yet done
        if (!banisterState.initialized && !buf.isEmpty()) {
            HeartRateSample h0 = buf.get(0);
            // 0 counts as no reading, as in the flush path.
            double a0 = h0.altitude == 0 ? Double.NaN : h0.altitude;
            banisterState.lastSmoothed = a0;
            banisterState.lastRaw = a0;
            banisterState.lastRawTime = h0.timestamp;
            banisterState.previousValue = a0;
            banisterState.previousTime = h0.timestamp;
            banisterState.previousSpeed = h0.speed / 3.6;
            banisterState.lastSource = h0.altitudeSource;
            buf.remove(0);
            banisterState.initialized = true;
            banisterState.dirty = true;
        }

        if (previousSample != null) {
            // A latitude and longitude of 0,0 means no position, so distance grows only between
            // two located samples.
            boolean hasPrevCoords = previousSample.latitude != 0 || previousSample.longitude != 0;
            boolean hasCurrCoords = s.latitude != 0 || s.longitude != 0;
            if (hasPrevCoords && hasCurrCoords) {
                filterState.addPoint(s.latitude, s.longitude, s.timestamp);
            }
            // Each pair is scored on its own with timestamps in seconds, and the scores are
            // summed, so the load depends only on consecutive pairs.
            double[] timestamps = new double[]{previousSample.timestamp / 1000.0, s.timestamp / 1000.0};
            int[] hearts = new int[]{previousSample.heartRate, s.heartRate};
            MetricSummary computed = model.computeTrimpFromSamples(timestamps, hearts, method);
            totalLoad += computed.trimpScore;
            totalFatigue += computed.timeLowSeconds;
            totalFitness += computed.timeModerateSeconds;
            totalForm += computed.timeHighSeconds;
        }
        if (s.heartRate > 0) {
            heartRateSum += s.heartRate;
            heartRateCount++;
            if (s.heartRate > maxHeartRate) maxHeartRate = s.heartRate;
        }
        previousSample = s;
    }

    public final SessionSummary summarize() {
        double durationSeconds = (lastTime - startTime) / 1000.0;
        // A last timestamp earlier than the first gives a duration of 0 rather than a negative
        // one.
        if (durationSeconds < 0) durationSeconds = 0;

        // Recompute the pending total from buffered samples if dirty
        if (banisterState.dirty) {
            // The pass works on copies of the buffered values, so repeated calls give the same
            // pendingTotal and committed AscentState fields are never changed here.
            ArrayList<HeartRateSample> buf = banisterState.buffer;
            double accumulator = 0.0;
            if (!buf.isEmpty()) {
                int n = buf.size();
                double[] hrArg = new double[n];
                int[] sourceArg = new int[n];
                double[] speedArg = new double[n];
                long[] tsArg = new long[n];
                for (int i = 0; i < n; i++) {
                    HeartRateSample x = buf.get(i);
                    hrArg[i] = x.altitude;
                    sourceArg[i] = x.altitudeSource;
                    speedArg[i] = x.speed / 3.6;
                    tsArg[i] = x.timestamp;
                }
                // Jitter
                double seenHr = banisterState.lastSmoothed;
                double seenHrRaw = banisterState.lastRaw;
                long seenTimeRaw = banisterState.lastRawTime;
                for (int i = 0; i < n; i++) {
                    double hr = hrArg[i];
                    if (Double.isNaN(hr) || hr == 0) continue;
                    // With no earlier raw reading, the first valid value is taken unchanged.
                    if (Double.isNaN(seenHrRaw)) {
                        seenHr = hr; seenHrRaw = hr; seenTimeRaw = tsArg[i];
                        continue;
                    }
                    long dtMs = tsArg[i] - seenTimeRaw;
                    double dt = dtMs > 0 ? dtMs / 1000.0 : 0.001;
                    // Unlike the flush path, this limit uses only the current sample's speed, not
                    // an average.
                    double vAvg = speedArg[i] * 0.45;
                    double maxDelta = (0.5 + vAvg) * dt;
                    if (Math.abs(hr - seenHrRaw) > maxDelta) hrArg[i] = seenHr;
                    else seenHr = hr;
                    seenHrRaw = hr; seenTimeRaw = tsArg[i];
                }
                // Spike filter: replace a value far from both neighbours by their mean
                for (int i = 0; i < n - 1; i++) {
                    double vPrev, hrPrev;
                    long tPrev;
                    // The first buffered value is compared against the last committed value. The
                    // last buffered value has no next neighbour and is left unchanged.
                    if (i == 0) {
                        if (Double.isNaN(banisterState.previousValue)) continue;
                        hrPrev = banisterState.previousValue; vPrev = banisterState.previousSpeed; tPrev = banisterState.previousTime;
                    } else {
                        hrPrev = hrArg[i - 1]; vPrev = speedArg[i - 1]; tPrev = tsArg[i - 1];
                    }
                    double hrNext = hrArg[i + 1];
                    if (Double.isNaN(hrArg[i]) || Double.isNaN(hrPrev) || Double.isNaN(hrNext)) continue;
                    long dtMs = tsArg[i] - tPrev;
                    double dt = dtMs > 0 ? dtMs / 1000.0 : 0.001;
                    double vAvg = (Math.abs(vPrev) + Math.abs(speedArg[i + 1])) / 2.0;
                    double maxDelta = (0.5 + vAvg * 0.45) * dt;
                    if (Math.abs(hrArg[i] - hrPrev) > maxDelta && Math.abs(hrArg[i] - hrNext) > maxDelta)
                        hrArg[i] = (hrPrev + hrNext) / 2.0;
                }
                // Accumulate rises above the band
                double baseline = banisterState.baseline;
                // This starts from the last committed source. A sample from another source resets
                // the baseline to its value and adds nothing.
                int recordingDevice = banisterState.lastSource;
                for (int i = 0; i < n; i++) {
                    long tPrev = i == 0 ? banisterState.previousTime : tsArg[i - 1];
                    double hr = hrArg[i];
                    if (Double.isNaN(hr) || hr == 0) continue;
                    if (recordingDevice < 0 || sourceArg[i] == recordingDevice) {
                        recordingDevice = sourceArg[i];
                        double band = recordingDevice == 1 ? banisterState.bandForSourceOne : banisterState.bandForOtherSources;
                        if (Double.isNaN(baseline)) baseline = hrArg[i];
                        else if (tPrev > 0 && (tsArg[i] - tPrev) > 120_000L) baseline = hrArg[i];
                        else {
                            double rise = hrArg[i] - baseline;
                            if (Math.abs(rise) > 50) baseline = hrArg[i];
                            else if (rise >= band) {
                                double contribution = banisterState.subtractBand ? (rise - band) : rise;
                                accumulator += contribution;
                                baseline = banisterState.subtractBand ? hrArg[i] - band : hrArg[i];
                            } else if (rise <= -band) { baseline = hrArg[i]; }
                        }
                    } else {
                        recordingDevice = sourceArg[i];
                        baseline = hr;
                    }
                }
            }
            // This is 0 when the buffer is empty, for example after reset or right after the first
            // sample.
            banisterState.pendingTotal = accumulator;
            banisterState.dirty = false;
        }

        // The committed rise plus the provisional rise, passed to the summary as a float.
        double banisterTotal = banisterState.total + banisterState.pendingTotal;
        float totalDistance = (float) filterState.totalKm;
        float speedKmh = 0f;
        // Average speed in km/h: 5 km over 1800 s gives 5 / 0.5 = 10, and it stays 0 when the
        // duration is 0.
        if (durationSeconds > 0) speedKmh = totalDistance / ((float) durationSeconds / 3600f);

        // Without any heart rate above zero, the average is reported as 0.
        double avgHr = heartRateCount > 0 ? (double) heartRateSum / heartRateCount : 0.0;
        // The total is NaN only when method is 3 and the model has no labProfile.
        double total = model.labProfile != null || method != 3 ? totalLoad : Double.NaN;
        // Scaling by 75/total leaves at most 75: a total of 90 becomes 90 × 75/90 = 75, and 60
        // stays 60.
        if (method == 4) {
            // Cap PAI at 75
            total *= total > 75.0 ? 75.0 / total : 1.0;
        }
        return new SessionSummary(total, totalFatigue, totalFitness, totalForm,
                avgHr, maxHeartRate, totalDistance, (float) banisterTotal, speedKmh, methodName);
    }

    /**
     * Clears every accumulator and the buffer but keeps model, method and the route step settings.
     * Setting dirty lets the next summarize recompute pendingTotal from the empty buffer.
     */
    public final void reset() {
        totalLoad = 0.0; totalFatigue = 0.0; totalFitness = 0.0; totalForm = 0.0;
        heartRateSum = 0L; heartRateCount = 0L; maxHeartRate = 0;
        startTime = 0L; lastTime = 0L; previousSample = null;
        banisterState.total = 0.0; banisterState.baseline = Double.NaN; banisterState.lastSource = -1;
        banisterState.lastSmoothed = Double.NaN; banisterState.lastRaw = Double.NaN; banisterState.lastRawTime = 0L;
        banisterState.previousValue = Double.NaN; banisterState.previousTime = 0L; banisterState.previousSpeed = 0.0; banisterState.initialized = false;
        banisterState.buffer.clear(); banisterState.pendingTotal = 0.0; banisterState.dirty = true;
        filterState.lastLatitude = Double.NaN; filterState.lastLongitude = Double.NaN;
        filterState.lastTimestamp = 0L; filterState.totalKm = 0.0; filterState.pendingMeters = 0.0;
    }

    /**
     * The summary of a finished list of samples (in timestamp order) under the given method, with
     * the ascent and distance settings the live pipeline uses (LiveTickController.createPipeline).
     */
    public static SessionSummary buildPlotFromList(java.util.List<HeartRateSample> samples, app.core.SettingsStore settings, int method) {
        // Builds a fresh calculator on each call; samples must be in timestamp order, because each
        // pair is scored and the buffer window counts back from the newest timestamp.
        TrimpCalculator trimpCalc = new TrimpCalculator(settings.getRestingHeartRateSetting(), settings.getHrMax(), settings);
        LoadCalculator calculator = new LoadCalculator(trimpCalc, method,
                settings.getAscentBaroThreshold(), settings.getAscentGpsThreshold(), settings.isConservativeAscent(),
                settings.getDistanceStepMeters(), settings.getDistanceMinIntervalSec(), 15000L);
        for (HeartRateSample sample : samples) {
            calculator.addSample(sample);
        }
        return calculator.summarize();
    }
}
