package insights;

import data.HealthDatabase;

import app.log.AppLogger;

import org.cydarel.paiesque.ui.ZoneAnalysisActivity;

/**
 * Loads the zone analysis insights. Kind 0 runs on a worker thread: it finds the device with the
 * latest resting HR and hands on to kind 1 on the main thread, which builds the metrics and the
 * summary and shows them in the insights list.
 */
public final class HealthLoader implements Runnable {
    public final ZoneAnalysisActivity activity;
    public final int kind;
    public final int deviceId;

    public HealthLoader(ZoneAnalysisActivity activity, int kind) {
        this(activity, kind, -1);
    }

    public HealthLoader(ZoneAnalysisActivity activity, int kind, int deviceId) {
        this.activity = activity;
        this.kind = kind;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        if (kind == 0) {
            int device = ((HealthDatabase) activity.appComponent.healthDatabase).getLatestRhrDeviceId();
            AppLogger.info("ZoneAnalysisActivity", "Loading health insights for device " + device);
            activity.runOnUiThread(new HealthLoader(activity, 1, device));
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.populateHealthMetrics(deviceId);
        activity.insightsAdapter.setMetrics(activity.healthMetrics);
    }
}
