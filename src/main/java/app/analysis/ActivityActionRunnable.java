package app.analysis;

import app.device.DeviceInfo2;

import android.widget.Toast;

import app.chat.ChatSyncManager;
import app.core.DeviceDao;
import app.listeners2.DispatchTask;
import chart.ChartView;
import app.concurrent.AppExecutors;
import java.time.LocalDate;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Runnable for actions on AnalysisActivity.
 * The action constant determines which branch is executed.
 */
public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final AnalysisActivity activity;

    public ActivityActionRunnable(AnalysisActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        AnalysisActivity activity = this.activity;
        switch (action) {
            case 0:
                {
                    ChatSyncManager.getInstance(activity).post(null);
                    return;
                }
            case 1:
                {
                    Toast.makeText(activity, "No samples in visible range", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                {
                    Toast.makeText(activity, "Could not write GPX file", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 3:
                {
                    // Same message as action 1.
                    Toast.makeText(activity, "No samples in visible range", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 4:
                {
                    ChartView chartView = activity.chartView;
                    if (chartView != null) {
                        // The chart is skipped when it does not exist yet, but the loader is
                        // always consulted.
                        chartView.setVisibleRange(activity.visibleRange);
                    }
                    AnalysisDataLoader loader = activity.dataLoader;
                    // With nothing loaded yet, a full load runs. Otherwise a reload runs only if a
                    // device or data was chosen, and with neither nothing happens.
                    if (loader.loadedSessions == null) {
                        loader.load();
                    } else if (loader.device != null || loader.data != null) {
                        // Reload in the background with the current selection
                        DeviceDao device = loader.device;
                        AnalysisData data = loader.data;
                        LocalDate startDate = loader.startDate;
                        LocalDate endDate = loader.endDate;
                        AppExecutors.getInstance().background.execute(new LoadTask(loader, device, data, startDate, endDate, 1));
                    }
                    return;
                }
            case 5:
                {
                    // Data is built on the calling thread, and only the dispatch moves to the UI
                    // thread. The live device is the recording's participant, else the stored one.
                    DeviceInfo2 liveDevice = activity.trackController.currentDevice();
                    DeviceIdentity data = liveDevice != null
                            ? new DeviceIdentity(liveDevice.deviceId, liveDevice.getDisplayName(), false, null, null) : null;
                    activity.runOnUiThread(new DispatchTask(activity, 20, data));
                    return;
                }
            case 6:
                {
                    Toast.makeText(activity, "No importable samples found", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 7:
                {
                    Toast.makeText(activity, "Export complete", Toast.LENGTH_SHORT).show();
                    // The export target and payload are cleared only once the export has
                    // completed.
                    activity.pendingSession = null;
                    activity.pendingItems = null;
                    return;
                }
            case 8:
                {
                    Toast.makeText(activity, "Import failed", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                // The chart redraws only when a refresh was flagged, but the loader refreshes
                // every time.
                if (activity.refreshPending) {
                    activity.refreshChart();
                }
                activity.dataLoader.refresh();
                return;
        }
    }
}
