/*
 * Follows the recording state reported through SampleListener and keeps a repeating poll going on
 * the main looper while a recording is active and not paused. startPolling posts the poll runnable
 * at once, and scheduleNextPoll re-posts it after intervalMillis. stopPolling removes it and
 * clears handler and pollRunnable, which turns later scheduleNextPoll calls into no-ops.
 */
package app.analysis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.DeviceInfo2;
import app.device.RecordingRepository;
import app.device.SampleListener;
import app.device.ServiceConnector;
import app.log.AppLogger;
import org.cydarel.paiesque.recording.RecordingService;

public final class LiveRecordingManager implements SampleListener {
    public final LiveModeController callback;
    public final Context context;
    public final RecordingRepository repository;
    public boolean listening = false;
    public RecordingService recordingService;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public boolean recording = false;
    public boolean paused = false;
    public java.util.ArrayList pendingEvents = new ArrayList<>();
    /**
     * At least 5000 ms whenever set through setIntervalMillis.
     */
    public long intervalMillis = 5000L;
    /**
     * Set to the current time by startPolling.
     */
    public long lastPollTime = 0L;
    public boolean polling = false;
    /** True while a poll is reading the cache; DispatchTask 27 clears it. */
    public boolean pollInFlight = false;
    public boolean pollingPaused = false;
    public final ServiceConnector serviceListener = new ServiceConnector(1, this);
    public Handler handler;
    public androidx.activity.i pollRunnable;

    public LiveRecordingManager(Context context, LiveModeController callback, RecordingRepository repository) {
        // Keeps the application context, which outlives any activity or service passed in.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.repository = repository;
    }

    public static void scheduleNextPoll(LiveRecordingManager manager) {
        Handler handler = manager.handler;
        if (handler == null) return;

        androidx.activity.i pollRunnable = manager.pollRunnable;
        if (pollRunnable == null || !manager.polling) {
            return;
        }
        // Each call queues exactly one further run of pollRunnable.
        handler.postDelayed(pollRunnable, manager.intervalMillis);
    }

    @Override
    public void onSample(HeartRateSample sample) { }

    @Override
    public void onHeartRate(int bpm, String macAddress) {
        DeviceInfo2 matchedDevice = null;
        // Finds the first pending device whose bleAddress equals macAddress; macAddress must not
        // be null.
        for (DeviceInfo2 device : (ArrayList<DeviceInfo2>) pendingEvents) {
            if (macAddress.equals(device.bleAddress)) {
                matchedDevice = device;
                break;
            }
        }
        if (matchedDevice != null && matchedDevice.deviceId == -1L) {
            callback.getClass();
        }
    }

    @Override
    public void onStateChanged(boolean nowRecording, boolean nowPaused) {
        this.recording = nowRecording;
        this.paused = nowPaused;
        // The callback hears of the change before polling is adjusted.
        callback.onStateChanged(nowRecording, nowPaused);

        // A stopped or paused recording stops the poll. Resuming starts it again below.
        if (!nowRecording || nowPaused) {
            stopPolling();
            AppLogger.debug("LiveRecordingManager", "Recording stopped, polling stopped");
        }

        // The polling check keeps an already running poll from restarting, which would add an
        // extra immediate run.
        if (nowRecording && !nowPaused && !polling) {
            startPolling();
            AppLogger.debug("LiveRecordingManager", "Recording resumed, polling started");
        }
    }

    public void setIntervalMillis(long millis) {
        // Intervals are clamped to at least 5000 ms: 2000 becomes 5000 and 8000 stays 8000. A
        // running poll is restarted so that the new interval applies at once, beginning with an
        // immediate run.
        this.intervalMillis = Math.max(5000L, millis);
        if (polling) {
            stopPolling();
            startPolling();
        }
    }

    public void startPolling() {
        // Stopping first removes any queued run, so the old runnable is not left pending next to
        // the new one.
        if (polling) {
            stopPolling();
        }

        polling = true;
        pollingPaused = false;
        lastPollTime = System.currentTimeMillis();
        // A fresh handler on the main looper means every poll runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        pollRunnable = new androidx.activity.i(14, this);
        handler.post(pollRunnable);
        AppLogger.debug("LiveRecordingManager", "Polling started with interval " + intervalMillis + " ms");
    }

    public void stopPolling() {
        polling = false;
        Handler handler = this.handler;
        if (handler != null) {
            androidx.activity.i pollRunnable = this.pollRunnable;
            if (pollRunnable != null) {
                handler.removeCallbacks(pollRunnable);
            }
        }
        this.handler = null;
        this.pollRunnable = null;
    }
}
