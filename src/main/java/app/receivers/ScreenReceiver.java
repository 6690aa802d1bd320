package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import app.log.AppLogger;

import org.cydarel.paiesque.recording.RecordingService;

/**
 * Screen on/off receiver registered by the recording service (kind 2). With "battery_saver_gps"
 * on, GPS runs at the sample interval while the screen is off and at 1 s while it is on.
 */
public final class ScreenReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public ScreenReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RecordingService service = (RecordingService) owner;
        if (!service.gpsStarted || service.gpsTracker == null) return;
        if (!service.getSettings().getBooleanSetting("battery_saver_gps", false)) return;
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            long interval = TimeUnit.SECONDS.toMillis(service.getSettings().getRecordingSampleInterval());
            AppLogger.debug("RecordingService", "Screen off: GPS interval " + interval + " ms");
            service.gpsTracker.setUpdateInterval(interval);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            AppLogger.debug("RecordingService", "Screen on: GPS interval 1000 ms");
            service.gpsTracker.setUpdateInterval(1000L);
        }
    }
}
