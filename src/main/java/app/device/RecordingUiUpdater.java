/*
 * Runs the recording screen's periodic jobs, with the mode set at construction deciding which job
 * each run performs. Modes 0 and 1 refresh live values from the bound RecordingService every
 * second and differ only in their error log text. Mode 2 shows a GPS preview and feeds altitude
 * calibration samples while not recording. Mode 3 polls until the calibrator has a baseline and
 * pushes it into the service, which switches modes 0 and 1 to barometric altitude. Modes 0 to 2
 * repost from a finally block, so they keep ticking until removed from uiHandler; mode 3 and the
 * default stop reposting on their own guards.
 */
package app.device;

import android.location.Location;

import java.util.LinkedList;

import app.concurrent.AppExecutors;
import app.log.AppLogger;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * Periodic UI tasks of the recording screen. The mode selects the task:
 *   0 = recording UI refresh (started from onStartRecording)
 *   1 = recording UI refresh (started from onRecordingServiceAlreadyRunning)
 *   2 = GPS preview while not recording
 *   3 = altitude calibration, reposts until a baseline exists
 *   other = preview refresh every 15 s while bound and not recording
 */
public final class RecordingUiUpdater implements Runnable {

    /**
     * Selects the job in run(). Values 0, 1, 2 and 3 have their own branches, and every other
     * value takes the default preview-refresh branch.
     */
    public final int mode;
    public final RecordingActivity activity;

    public RecordingUiUpdater(RecordingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                try {
                    RecordingActivity a = activity;
                    // Returning here still runs the finally block, so the task keeps rescheduling
                    // itself every second while unbound or stopped and resumes updating as soon as
                    // both flags are true again.
                    if (!a.bound || !a.recording) return;

                    a.elapsedView.setText(a.recordingService.formatElapsed());

                    // GPS status has three outcomes. A stale fix shows "Searching..." in the muted
                    // colour. The branch taken when hasPressure is set shows a weak-signal warning
                    // in the error colour, using rawPressure rounded as the ± value. Otherwise the
                    // service's own status text is shown.
                    if (a.recordingService.isGpsStale()) {
                        a.gpsStatusView.setText("Searching...");
                        // The theme attribute is resolved on every tick with resolveRefs true, so
                        // tv.data carries the attribute's final value for setTextColor.
                        android.util.TypedValue tv = new android.util.TypedValue();
                        a.getTheme().resolveAttribute(R.attr.colorOnSurfaceVariant, tv, true);
                        a.gpsStatusView.setTextColor(tv.data);
                    } else if (a.recordingService.hasPressure) {
                        float accuracy = a.recordingService.rawPressure;
                        a.gpsStatusView.setText("🚫 Weak signal (±" + Math.round(accuracy) + "m) · ignoring");
                        android.util.TypedValue tv = new android.util.TypedValue();
                        a.getTheme().resolveAttribute(R.attr.colorError, tv, true);
                        a.gpsStatusView.setTextColor(tv.data);
                    } else {
                        a.gpsStatusView.setText(a.recordingService.gpsStatus());
                        android.util.TypedValue tv = new android.util.TypedValue();
                        a.getTheme().resolveAttribute(R.attr.colorOnSurfaceVariant, tv, true);
                        a.gpsStatusView.setTextColor(tv.data);
                    }

                    // Speed display
                    float speed = a.recordingService.gpsTracker.speedKmh;
                    // Speeds under 1 km/h are shown as zero: 0.7 gives "0.0 km/h", while 12.34
                    // gives "12.3 km/h". String.format uses the default locale, so the decimal
                    // separator can be a comma.
                    if (speed < 1.0f) {
                        a.speedView.setText("0.0 km/h");
                    } else {
                        a.speedView.setText(String.format("%.1f km/h", speed));
                    }

                    // Distance from service state
                    RecordingService service = a.recordingService;
                    // Before the service has a state object, the distance reads "0.00 km". totalKm
                    // is narrowed to float only for formatting.
                    a.distanceView.setText(String.format("%.2f km",
                            service.state != null ? (float) service.state.distanceTracker.totalKm : 0.0F));

                    // Altitude with baseline check
                    if (a.recordingService.baselineSet) {
                        // The baseline flag, set when calibration produces a baseline, switches
                        // the display from GPS to barometric altitude.
                        RecordingService service1 = a.recordingService;
                        double baroAltitude;
                        // Without a pressure reading, the barometric branch shows "0 m" rather
                        // than falling back to GPS altitude.
                        if (!service1.hasPressureReading) {
                            baroAltitude = 0.0;
                        } else {
                            // Standard-atmosphere height from pressure, plus the calibrated offset
                            double pressureHeight = (1.0 - Math.pow(service1.pressureHpa / 1013.25, 0.190284)) * 44330.0;
                            // Worked example: 1013.25 hPa gives a height of 0, so only the offset
                            // remains. 900 hPa gives (1 - 0.8882^0.190284) * 44330, about 989 m,
                            // before the offset is added.
                            baroAltitude = service1.baselinePressure + pressureHeight;
                        }
                        a.altitudeView.setText(String.format("%.0f m", baroAltitude));
                    } else {
                        // Before calibration, altitude comes straight from the last GPS fix. "---
                        // m" is shown when there is no fix or the fix has no altitude.
                        Location loc = a.recordingService.gpsTracker.lastLocation;
                        if (loc != null && loc.hasAltitude()) {
                            a.altitudeView.setText(String.format("%.0f m", loc.getAltitude()));
                        } else {
                            a.altitudeView.setText("--- m");
                        }
                    }

                    RecordingActivity.refreshDeviceViews(a);
                } catch (Exception e) {
                    AppLogger.error("RecordingActivity", "uiUpdateRunnable (onStartRecording) threw", e);
                } finally {
                    // Always reached, including after the early return and after a caught
                    // exception, so one failed tick does not stop the one-second loop.
                    activity.uiHandler.postDelayed(this, 1000);
                }
                break;
            }
            // Same refresh as mode 0, under its own mode, so this start path reposts and logs
            // under its own label.
            case 1: {
                try {
                    RecordingActivity a = activity;
                    if (!a.bound || !a.recording) return;

                    a.elapsedView.setText(a.recordingService.formatElapsed());

                    if (a.recordingService.isGpsStale()) {
                        a.gpsStatusView.setText("Searching...");
                        android.util.TypedValue tv = new android.util.TypedValue();
                        a.getTheme().resolveAttribute(R.attr.colorOnSurfaceVariant, tv, true);
                        a.gpsStatusView.setTextColor(tv.data);
                    } else if (a.recordingService.hasPressure) {
                        float accuracy = a.recordingService.rawPressure;
                        a.gpsStatusView.setText("🚫 Weak signal (±" + Math.round(accuracy) + "m) · ignoring");
                        android.util.TypedValue tv = new android.util.TypedValue();
                        a.getTheme().resolveAttribute(R.attr.colorError, tv, true);
                        a.gpsStatusView.setTextColor(tv.data);
                    } else {
                        a.gpsStatusView.setText(a.recordingService.gpsStatus());
                        android.util.TypedValue tv = new android.util.TypedValue();
                        a.getTheme().resolveAttribute(R.attr.colorOnSurfaceVariant, tv, true);
                        a.gpsStatusView.setTextColor(tv.data);
                    }

                    // Speed display
                    float speed = a.recordingService.gpsTracker.speedKmh;
                    if (speed < 1.0f) {
                        a.speedView.setText("0.0 km/h");
                    } else {
                        a.speedView.setText(String.format("%.1f km/h", speed));
                    }

                    // Distance from service state
                    RecordingService service = a.recordingService;
                    a.distanceView.setText(String.format("%.2f km",
                            service.state != null ? (float) service.state.distanceTracker.totalKm : 0.0F));

                    // Altitude with baseline check
                    if (a.recordingService.baselineSet) {
                        RecordingService service1 = a.recordingService;
                        double baroAltitude;
                        if (!service1.hasPressureReading) {
                            baroAltitude = 0.0;
                        } else {
                            // Standard-atmosphere height from pressure, plus the calibrated offset
                            double pressureHeight = (1.0 - Math.pow(service1.pressureHpa / 1013.25, 0.190284)) * 44330.0;
                            baroAltitude = service1.baselinePressure + pressureHeight;
                        }
                        a.altitudeView.setText(String.format("%.0f m", baroAltitude));
                    } else {
                        Location loc = a.recordingService.gpsTracker.lastLocation;
                        if (loc != null && loc.hasAltitude()) {
                            a.altitudeView.setText(String.format("%.0f m", loc.getAltitude()));
                        } else {
                            a.altitudeView.setText("--- m");
                        }
                    }

                    RecordingActivity.refreshDeviceViews(a);
                } catch (Exception e) {
                    AppLogger.error("RecordingActivity", "uiUpdateRunnable (onRecordingServiceAlreadyRunning) threw", e);
                } finally {
                    activity.uiHandler.postDelayed(this, 1000);
                }
                break;
            }
            case 2: {
                // gpsPreviewRunnable
                try {
                    RecordingActivity a = activity;
                    // The preview runs only while bound and not recording, and the early return
                    // still reposts through finally.
                    if (!a.bound || a.recording) return;

                    // A stale fix, a missing fix and a fix beyond the accuracy threshold all blank
                    // the three values with "---". Only an accepted fix shows speed and altitude
                    // and feeds calibration.
                    if (a.recordingService.isGpsStale()) {
                        a.speedView.setText("---");
                        a.distanceView.setText("---");
                        a.altitudeView.setText("---");
                        a.gpsStatusView.setText("Searching...");
                    } else {
                        Location loc = a.recordingService.gpsTracker.lastLocation;
                        if (loc == null) {
                            a.speedView.setText("---");
                            a.distanceView.setText("---");
                            a.altitudeView.setText("---");
                            a.gpsStatusView.setText("Searching...");
                        } else {
                            // Accuracy gate
                            int maxAccuracy = a.settings.getRecordingGpsAccuracyThreshold();
                            // A threshold of zero or less disables the gate. With a threshold of
                            // 20 and a fix accurate to 35 m, the status reads "±35m" and the fix
                            // is ignored.
                            if (maxAccuracy > 0 && loc.getAccuracy() > maxAccuracy) {
                                a.speedView.setText("---");
                                a.distanceView.setText("---");
                                a.altitudeView.setText("---");
                                a.gpsStatusView.setText("🚫 Weak signal (±" + Math.round(loc.getAccuracy()) + "m) · ignoring");
                            } else {
                                float speed = a.recordingService.gpsTracker.speedKmh;
                                if (speed < 1.0f) {
                                    a.speedView.setText("0.0 km/h");
                                } else {
                                    a.speedView.setText(String.format("%.1f km/h", speed));
                                }
                                // Nothing is being recorded yet, so distance is pinned at zero.
                                a.distanceView.setText("0.00 km");

                                // Feed calibration sample (barometer + GPS altitude)
                                double baroAltitude = a.recordingService.estimateAltitude();
                                // An estimate of exactly zero is treated as no barometer reading,
                                // and no sample is added. Samples also need a fix that reports
                                // accuracy.
                                if (baroAltitude != 0.0f && loc.hasAccuracy()) {
                                    a.calibrator.addSample(loc.getAltitude(), baroAltitude, loc.getAccuracy());
                                    // The log casts the calibrator's samples to LinkedList and
                                    // reports "calibrated" as whether a baseline exists.
                                    AppLogger.debug("RecordingActivity", String.format(
                                            "Calibration sample: baroAlt=%.1f, gpsAlt=%.1f, accuracy=%.1f, count=%d, calibrated=%b",
                                            baroAltitude, loc.getAltitude(), loc.getAccuracy(),
                                            ((LinkedList) a.calibrator.samples).size(), (Double) a.calibrator.baseline != null));
                                }

                                // Display GPS altitude rounded to integer
                                a.altitudeView.setText(String.format("%.0f m", loc.getAltitude()));
                                a.gpsStatusView.setText(a.recordingService.gpsStatus());
                            }
                        }
                    }

                    // The elapsed time is reset on every branch, including the stale and weak-fix
                    // ones.
                    a.elapsedView.setText("00:00:00");
                    RecordingActivity.refreshDeviceViews(a);
                } catch (Exception e) {
                    AppLogger.error("RecordingActivity", "gpsPreviewRunnable threw", e);
                } finally {
                    activity.uiHandler.postDelayed(this, 1000);
                }
                break;
            }
            case 3: {
                // calibrationRunnable
                RecordingActivity a = activity;
                // The loop continues only while recording and uncalibrated. Once a baseline exists
                // or recording stops, the else branch clears calibrationTask and nothing is
                // reposted.
                if (a.recording && a.calibrator.baseline == null) {
                    // Only sample when location is enabled and the GPS fix is current
                    if (a.hasPermissions && a.bound && a.recordingService != null && !a.recordingService.isGpsStale()) {
                        // Each tick adds at most one sample. Ticks without permissions, binding or
                        // a current fix just wait for the next second.
                        Location loc = a.recordingService.gpsTracker.lastLocation;
                        if (loc != null && loc.hasAccuracy()) {
                            double baroAltitude = a.recordingService.estimateAltitude();
                            // Zero from estimateAltitude again means no barometric value, so the
                            // sample is skipped.
                            if (baroAltitude != 0.0f) {
                                a.calibrator.addSample(loc.getAltitude(), baroAltitude, loc.getAccuracy());
                                // If we just got the first baseline, update service immediately
                                Double newBaseline = (Double) a.calibrator.baseline;
                                // The first baseline is copied into the service and its state at
                                // once, and baselineSet is set true.
                                if (newBaseline != null) {
                                    RecordingService service1 = a.recordingService;
                                    // The baseline is written into baselinePressure, the field
                                    // that modes 0 and 1 add to the pressure height. It also goes
                                    // into the state's altitudeOffset when a state exists.
                                    service1.baselinePressure = newBaseline;
                                    service1.baselineSet = true;
                                    if (service1.state != null) {
                                        service1.state.altitudeOffset = newBaseline;
                                    }
                                }
                            }
                        }
                    }
                    // Keep polling until baseline is ready
                    a.calibrationHandler.postDelayed(this, 1000);
                } else {
                    // Calibration done (or recording stopped), no need to poll
                    a.calibrationTask = null;
                }
                break;
            }
            default: {
                // Periodic preview refresh while bound and not recording
                RecordingActivity a = activity;
                // Recording has started or the service is unbound, so the controls are refreshed
                // and the preview loop ends by not reposting.
                if (a.recording || !a.bound) {
                    a.updateControls();
                } else {
                    // The RecordingTask with mode 9 runs on the background executor only while a
                    // discovery timeout is set.
                    if (a.discoveryTimeout != null) {
                        AppExecutors.getInstance().backgroundExecutor.execute(
                                new RecordingTask(a, 9));
                    }
                    // A null discoveryHandler ends the loop; otherwise the same instance runs
                    // again in 15 s.
                    if (a.discoveryHandler != null) {
                        a.discoveryHandler.postDelayed(this, 15_000);
                    }
                }
                break;
            }
        }
    }
}
