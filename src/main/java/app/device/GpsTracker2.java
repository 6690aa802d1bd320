package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;

import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

import app.health.HealthSharingHelper;
import app.log.AppLogger;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * Handles GPS location tracking for a {@link RecordingService}.
 * <p>
 * Location updates are processed on a dedicated {@link HandlerThread}.
 * </p>
 */
public final class GpsTracker2 {
    public final Context context;
    public final LocationManager locationManager;

    // GPS state
    public GpsTracker locationListener;
    public HandlerThread gpsThread;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    public volatile float speedKmh = 0;
    public volatile float segmentDistance = 0;
    public float smoothingFactor = 1f;
    public boolean enabled = true;

    public GpsTracker2(RecordingService service) {
        this.context = service.getApplicationContext();
        this.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location previousLocation = null;
    public long lastFixTime = 0;
    public long lastSampleTime = 0;
    public int sampleCounter = 0;
    public volatile long lastUpdateTime = 0; // Timestamp of last update
    @Nullable public volatile Location lastLocation;
    public long intervalMs = 1000; // Default: 1 Sekunde

    // ==================== GPS Control ====================

    public void start2() {
        // Prüfe Berechtigung
        if (HealthSharingHelper.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            AppLogger.warn("GpsTracker", "Location permission not granted, GPS will not work");
            return;
        }

        speedKmh = 0;
        segmentDistance = 0;

        // Create HandlerThread if not exists
        if (gpsThread == null || !gpsThread.isAlive()) {
            gpsThread = new HandlerThread("GpsThread");
            gpsThread.start();
        }

        // Wait for looper to be ready
        gpsThread.getLooper();

        // Create location listener
        locationListener = new GpsTracker(0, this);

        // Request location updates with configurable interval
        try {
            // GPS is used when enabled, otherwise the network provider, whose own state is not
            // checked. A SecurityException is only logged, and locationListener stays assigned.
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;

            // Distanz 0, Zeit gemäß intervalMs
            locationManager.requestLocationUpdates(
                    provider,
                    intervalMs,  // Minimum time interval in ms
                    0,           // Minimum distance in meters
                    locationListener,
                    gpsThread.getLooper()
            );

            AppLogger.info("GpsTracker", "Requested location updates from " + provider
                    + " every " + intervalMs + " ms");
        } catch (SecurityException e) {
            AppLogger.error("GpsTracker", "SecurityException when requesting GPS updates", e);
        }
    }

    /**
     * Updates the update interval for GPS location requests and restarts GPS with new setting.
     * @param intervalMs interval in milliseconds
     */
    public void setUpdateInterval(long intervalMs) {
        // Values below one second are raised, for example 500 ms becomes 1000 ms.
        if (intervalMs < 1000) intervalMs = 1000; // Minimum 1 second
        this.intervalMs = intervalMs;

        // Wenn GPS läuft, Listener neu registrieren mit neuem Intervall
        if (locationListener != null && gpsThread != null && gpsThread.isAlive()) {
            AppLogger.debug("GpsTracker", "Restarting GPS listener with interval " + intervalMs + " ms");

            // Alte Registrierung entfernen
            locationManager.removeUpdates(locationListener);

            // Provider auswählen: GPS bevorzugt, Netzwerk als Fallback
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;

            try {
                locationManager.requestLocationUpdates(
                        provider,
                        intervalMs,   // Zeit in ms
                        0,            // Distanz 0
                        locationListener,
                        gpsThread.getLooper()
                );
            } catch (SecurityException e) {
                AppLogger.error("GpsTracker", "SecurityException when re\u2011requesting GPS updates", e);
            }
        }
    }
}
