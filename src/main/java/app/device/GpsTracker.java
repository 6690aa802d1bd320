/*
 * Receives location updates and handles each one according to the type chosen at construction.
 * Type 0 filters and smooths the reading into a GpsTracker2: it stores the latest location,
 * derives or reads a speed in km/h, blends that into speedKmh with an adaptive weight, and adds to
 * segmentDistance while moving. Type 1 passes the location to a DispatchHolder. Any other type
 * unregisters the DataManager's cached listener, turns on map location tracking and refreshes the
 * location button.
 */
package app.device;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Iterator;

import app.analysis.MapHelper;
import app.core.DispatchHolder;
import app.log.AppLogger;
import app.trends.DataManager;
import app.util.StringJoiner;

public final class GpsTracker implements LocationListener {
    /**
     * Must be paired with the owner class its branch casts to: GpsTracker2 for 0, DispatchHolder
     * for 1, DataManager otherwise.
     */
    public final int type;
    public final Object owner;

    public GpsTracker(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    private void warnAccuracy(String provider) {
    }

    private void logFixDebug(String provider) {
    }

    private void notifyStart(String provider) {
    }

    private void notifyStop(String provider) {
    }

    private void reportFailure(String provider) {
    }

    private void reportError(String provider) {
    }

    private void broadcastStatus(String provider, int status, Bundle bundle) {
    }

    private void broadcastCount(String provider, int status, Bundle bundle) {
    }

    private void broadcastExtras(String provider, int status, Bundle bundle) {
    }

    @Override
    public final void onLocationChanged(Location location) {
        switch (this.type) {
            case 0:
                GpsTracker2 tracker = (GpsTracker2) this.owner;
                boolean fixAccepted = true;
                // sampleCounter is an accuracy limit in metres; 0 or less disables it, and fixes
                // without accuracy always pass. A rejected fix still updates lastLocation and the
                // speed anchor, but not speedKmh or segmentDistance.
                if (tracker.sampleCounter > 0 && location.hasAccuracy()) {
                    float accuracy = location.getAccuracy();
                    if (accuracy > (float) tracker.sampleCounter) {
                        AppLogger.debug(
                                "GpsTracker",
                                String.format(
                                        "Location ignored: accuracy %.1fm exceeds threshold %dm",
                                        Float.valueOf(accuracy),
                                        Integer.valueOf(tracker.sampleCounter)
                                )
                        );
                        fixAccepted = false;
                    }
                }
                // The old value is kept for the segmentDistance step below, which measures from
                // the previous stored location, not from the speed anchor previousLocation.
                Location previousLocation = tracker.lastLocation;
                tracker.lastLocation = location;
                // Set for every update, including ones the accuracy check rejected.
                tracker.lastUpdateTime = System.currentTimeMillis();
                AppLogger.verbose(
                        "GpsTracker",
                        String.format(
                                "GPS fix: lat=%.6f lon=%.6f acc=%.1fm speed=%.1fkm/h",
                                Double.valueOf(location.getLatitude()),
                                Double.valueOf(location.getLongitude()),
                                Float.valueOf(location.hasAccuracy() ? location.getAccuracy() : -1.0f),
                                Float.valueOf(location.hasSpeed() ? location.getSpeed() * 3.6f : -1.0f)
                        )
                );
                float speedValue;
                // When enabled, speed is derived from the distance between fixes instead of the reported speed
                if (tracker.enabled) {
                    long now = System.currentTimeMillis();
                    Location previousForSpeed = tracker.previousLocation;
                    // Readings under 2000 ms after the anchor give speed 0 and leave the anchor in
                    // place, so any derived speed spans at least two seconds.
                    if (previousForSpeed == null || now - tracker.lastFixTime < 2000L) {
                        speedValue = 0.0F;
                    } else {
                        float distance = previousForSpeed.distanceTo(location);
                        // Moves under 4 m count as standing still. Example: 10 m covered in 2.5 s
                        // gives 10 / 2.5 * 3.6 = 14.4 km/h.
                        if (distance >= 4.0F) {
                            float seconds = (now - tracker.lastFixTime) / 1000.0F;
                            speedValue = (distance / seconds) * 3.6F;
                        } else {
                            speedValue = 0.0F;
                        }
                    }
                    // A moving reading always advances the anchor to this location; a zero reading
                    // advances it only when there is no anchor yet or 2 s have passed, which
                    // covers the under-4 m case.
                    if (speedValue > 0.0F) {
                        tracker.previousLocation = location;
                        tracker.lastFixTime = now;
                    } else {
                        if (tracker.previousLocation == null || now - tracker.lastFixTime >= 2000L) {
                            tracker.previousLocation = location;
                            tracker.lastFixTime = now;
                        }
                    }
                } else if (location.hasSpeed()) {
                    // getSpeed is in metres per second; times 3.6 gives km/h, so 5 m/s becomes 18
                    // km/h.
                    speedValue = location.getSpeed() * 3.6F;
                } else {
                    speedValue = 0.0F;
                }
                // Smoothing weight grows with the quality of the fix
                float softAccuracy;
                if (tracker.enabled) {
                    float accuracy = location.getAccuracy();
                    // Position accuracy of 5 m or less gives 0.2, up to 20 m gives 0.12, worse
                    // gives 0.06; a location without accuracy reports 0.0 and so gets 0.2.
                    softAccuracy = accuracy <= 5.0F ? 0.2F : accuracy <= 20.0F ? 0.12F : 0.06F;
                } else {
                    float speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
                    // Speed accuracy is used when it is known and positive (under 1 m/s gives 0.2,
                    // under 5 m/s gives 0.12, else 0.06); otherwise the position-accuracy rule
                    // applies.
                    if (Float.isNaN(speedAccuracy) || speedAccuracy <= 0.0F) {
                        float accuracy = location.getAccuracy();
                        softAccuracy = accuracy <= 5.0F ? 0.2F : accuracy <= 20.0F ? 0.12F : 0.06F;
                    } else {
                        softAccuracy = speedAccuracy < 1.0F ? 0.2F : speedAccuracy < 5.0F ? 0.12F : 0.06F;
                    }
                }
                // smoothingFactor scales the weight, and 0 or less turns smoothing off with alpha
                // 1. Example: weight 0.12 and factor 0.5 give alpha 0.06; the result is then
                // clamped to the range 0.01 to 1.
                float ewmaAlpha = tracker.smoothingFactor <= 0.0F ? 1.0F : softAccuracy * tracker.smoothingFactor;
                if (ewmaAlpha <= 0.0F) {
                    ewmaAlpha = 0.01F;
                }
                if (ewmaAlpha > 1.0F) {
                    ewmaAlpha = 1.0F;
                }
                // Alpha is multiplied by the seconds since the anchor when that exceeds one, so
                // 0.06 after 4 s becomes 0.24, capped at 1. In derived mode the anchor may have
                // just moved to this location, making the gap about 0 and leaving alpha unchanged.
                if (tracker.previousLocation != null && tracker.lastFixTime > 0L) {
                    float timeDelta = (System.currentTimeMillis() - tracker.lastFixTime) / 1000.0F;
                    if (timeDelta > 1.0F) {
                        ewmaAlpha *= timeDelta;
                        if (ewmaAlpha > 1.0F) {
                            ewmaAlpha = 1.0F;
                        }
                    }
                }
                boolean isStopped = false;
                // In derived mode a zero reading counts as stopped only if the last moving reading
                // was at least 3 s ago and this location is within 2 m of the anchor; when the
                // anchor was just moved here the distance is 0, so the test passes.
                if (tracker.enabled && speedValue == 0.0F) {
                    long now = System.currentTimeMillis();
                    long lastMovementTime = tracker.lastSampleTime;
                    if (lastMovementTime > 0L && now - lastMovementTime >= 3000L) {
                        Location last = tracker.previousLocation;
                        isStopped = last != null && location.distanceTo(last) < 2.0F;
                    }
                }
                // lastSampleTime marks the last moving reading; it is updated after the stop test,
                // so the current reading never affects its own test.
                if (speedValue > 0.0F) {
                    tracker.lastSampleTime = System.currentTimeMillis();
                }
                if (fixAccepted) {
                    // speedKmh holds the smoothed speed, and 0 means unset, so the
                    // first value is taken directly. In derived mode, zero readings are blended in
                    // only once the tracker counts as stopped.
                    if (tracker.speedKmh == 0.0F) {
                        tracker.speedKmh = speedValue;
                    } else if (!tracker.enabled || speedValue != 0.0F || isStopped) {
                        float alpha = ewmaAlpha;
                        // Example: smoothed 10 km/h, reading 20 km/h and alpha 0.2 give 20 * 0.2 +
                        // 10 * 0.8 = 12 km/h.
                        tracker.speedKmh = (speedValue * alpha) + (tracker.speedKmh * (1.0F - alpha));
                    }
                }
                if (fixAccepted) {
                    // Distance is added only while the smoothed speed is at least 1 km/h and an
                    // earlier location was stored; distanceTo returns metres, so segmentDistance
                    // is in metres.
                    if (tracker.speedKmh >= 1.0F && previousLocation != null) {
                        tracker.segmentDistance += previousLocation.distanceTo(location);
                    }
                }
                // Any registered listener ends the update with an error
                Iterator it = tracker.listeners.iterator();
                if (it.hasNext()) {
                    throw StringJoiner.unexpectedElement(it);
                }
                return;
            case 1:
                ((DispatchHolder) this.owner).updateLocation(location);
                return;
            default:
                // The cached listener is unregistered before map tracking turns on, and cache is
                // cleared so a later update skips the removal.
                DataManager dataManager = (DataManager) this.owner;
                GpsTracker listener = (GpsTracker) dataManager.cache;
                if (listener != null) {
                    // A SecurityException from removeUpdates is ignored, and the cache is still
                    // cleared afterwards.
                    try {
                        ((LocationManager) dataManager.extra).removeUpdates(listener);
                    } catch (SecurityException e) {
                    }
                    dataManager.cache = null;
                }
                MapHelper mapHelper = (MapHelper) ((DispatchHolder) dataManager.delegate).delegate;
                mapHelper.setLocationTracking(true);
                // The map is recentred only in offlineMode, and on the helper's own lastLocation
                // rather than the location passed in.
                if (mapHelper.offlineMode) {
                    mapHelper.centerOnLocation(mapHelper.lastLocation);
                }
                dataManager.updateLocationButton();
                return;
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        int type = this.type;
    }

    @Override
    public final void onProviderEnabled(String provider) {
        int type = this.type;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle bundle) {
        int type = this.type;
    }
}
