package app.core;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import app.sharing.SharedRecordingRepository;
import app.training2.TrainingUtils;
import media.store.TrackStatus;
import org.cydarel.paiesque.R;

/**
 * The analysis screen's live-status panel for a shared device (kind 19): shows the last status
 * the device published (heart rate, speed, altitude, distance, HRV and its time) in the
 * live_status_view. The status is read on a background thread (emoji2.text.l_2 kind 27) and
 * shown here on the main thread.
 */
public final class DeviceRegistry {
    public final Object statusView;
    public final int kind;
    public final SharedRecordingRepository store;

    public DeviceRegistry(View statusView, int kind, SharedRecordingRepository store) {
        this.statusView = statusView;
        this.kind = kind;
        this.store = store;
    }

    /** Reads the device's stored status; call off the main thread. userUuid/deviceName as stored. */
    public void load(String userUuid, String deviceName) {
        TrackStatus status = store.getLastStatus(userUuid, deviceName);
        View view = (View) statusView;
        view.post(() -> show(status));
    }

    /** Fills the panel; a missing status or a zero value shows "--". */
    public void show(TrackStatus status) {
        View root = (View) statusView;
        TextView liveHr = root.findViewById(R.id.live_hr);
        TextView liveSpeed = root.findViewById(R.id.live_speed);
        TextView liveAltitude = root.findViewById(R.id.live_altitude);
        TextView liveDistance = root.findViewById(R.id.live_distance);
        TextView liveHrv = root.findViewById(R.id.live_hrv);
        TextView liveLastUpdate = root.findViewById(R.id.live_last_update);
        if (status == null) {
            liveHr.setText("-- bpm");
            liveSpeed.setText("Speed: -- km/h");
            liveAltitude.setText("Alt: -- m");
            liveDistance.setText("Dist: -- km");
            liveHrv.setText("HRV: -- ms");
            liveLastUpdate.setText("Last update: --");
            return;
        }
        // The status fields carry: zoom = heart rate, sampleRate = HRV, accuracy = speed (km/h),
        // speed = distance (km), startTime = the status time (see TrainingUtils).
        liveHr.setText(status.zoom > 0 ? String.format(Locale.getDefault(), "%d bpm", status.zoom) : "-- bpm");
        liveSpeed.setText(String.format(Locale.getDefault(), "Speed: %.1f km/h", status.accuracy));
        liveAltitude.setText(String.format(Locale.getDefault(), "Alt: %.0f m", status.altitude));
        liveDistance.setText(String.format(Locale.getDefault(), "Dist: %.2f km", status.speed));
        liveHrv.setText(status.sampleRate > 0 ? String.format(Locale.getDefault(), "HRV: %d ms", status.sampleRate) : "HRV: -- ms");
        liveLastUpdate.setVisibility(View.VISIBLE);
        liveLastUpdate.setText(status.startTime > 0L
                ? TrainingUtils.formatLastUpdate(root.getContext(), status.startTime)
                : "Last update: --");
    }
}
