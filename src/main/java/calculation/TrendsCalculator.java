package calculation;

import java.util.ArrayList;

import app.callback.ResultCallback;
import app.devices.DeviceInfo;
import app.log.AppLogger;
import app.runnables.DeferredUiAction;
import app.selection.DeviceSelector;
import app.trends.CalculationTarget;
import app.trends.DataManager;
import app.trends.DataTaskCallable;
import app.trends.DeviceSyncSettings;
import app.trends.HeartRateStreamer;
import app.trends.IndexedLabel;
import app.trends.PaiesqueDbManager;
import app.trends.ProcessingState;
import app.trends.ReadingStreamTask;
import app.trends.SessionSummary;
import app.trends.TrimpRecalcTask;
import app.trends.TrimpTask;

import re.HeartRateSample;
import re.HrvSample;

/**
 * The Trends calculation of one device (or -1 for all devices merged), run by the coordinator on
 * its calculation thread. Each part continues where its stored timestamp left off: daily TRIMP per
 * method from the heart-rate samples and the load metrics from it, then the nightly resting heart
 * rate, then the nightly HRV. Progress goes to the listener as steps 1 to 7 of the CALCULATING status.
 */
public final class TrendsCalculator {
    private TrendsCalculator() {
    }

    /**
     * The device the Trends screen shows: the saved selection ("MERGED_ALL" for all devices) while
     * it still exists, otherwise the first device by name. Null when there is no device yet.
     */
    public static CalculationTarget findCalculationTarget(DataManager store) {
        PaiesqueDbManager db = (PaiesqueDbManager) store.dbManager;
        ArrayList<DeviceInfo> devices = db.readDevices();
        if (devices.isEmpty()) return null;
        IndexedLabel saved = DeviceSelector.findSelected(store);
        if (saved != null && saved.index != 0) return new CalculationTarget(saved.index, saved.label);
        DeviceInfo first = devices.get(0);
        for (DeviceInfo device : devices) {
            if (device.getName().compareTo(first.getName()) < 0) first = device;
        }
        return new CalculationTarget((int) first.id, first.getName());
    }

    public static void calculate(DataManager store, ResultCallback listener, int deviceId, String label) {
        AppLogger.info("TrendsCalculator", "Calculating trends for " + label + " (device " + deviceId + ")");
        PaiesqueDbManager db = (PaiesqueDbManager) store.dbManager;

        listener.onResult(1, "Calculating TRIMP");
        ProcessingState trimp = (ProcessingState) new TrimpTask(store, listener, deviceId).call();
        if (trimp != null) {
            DataManager.processInChunks(trimp.heartRate, listener, 2, "Calculating TRIMP",
                    new HeartRateStreamer(store, new int[1], deviceId, new int[1], trimp.zones, new int[1]));
            // The TRIMP checkpoint moves to the newest heart-rate sample.
            new DeferredUiAction(deviceId, 3, store).run();

            // Per method the EWMA load and ACWR, the rolling zone shares and the weekly PAI from the
            // daily TRIMP: all days again when the TRIMP checkpoint was reset, else the last week.
            listener.onResult(3, "Calculating training metrics");
            SessionSummary load = (SessionSummary) new DataTaskCallable(deviceId, 1, store).call();
            if (load != null) {
                int[] totals = new int[2];
                for (int method = 1; method <= 4; method++) {
                    new TrimpRecalcTask(store, deviceId, method, trimp.timestamp == 0, null, load, listener, totals).run();
                }
            }
        }

        listener.onResult(4, "Calculating resting heart rate");
        DeviceSyncSettings rhr = (DeviceSyncSettings) new DataTaskCallable(deviceId, 2, store).call();
        if (rhr != null) {
            DataManager.processInChunks(rhr.moderateMinutes, listener, 5, "Calculating resting heart rate",
                    new ReadingStreamTask(store, rhr.lowMinutes, rhr, new HeartRateSample[1], new int[1], 1));
            DataManager timestamps = db.getTimestampRepository();
            if (timestamps != null) {
                timestamps.updateTimestamp(rhr.lowMinutes, timestamps.getMaxHeartRateTimestamp(rhr.lowMinutes), "rhr");
            }
            // The acute means and SWC bands of the daily resting HR (the checkpoint is already
            // moved, so no rows are reported).
            new app.trends.ActionRunnable(store, new int[1], rhr.lowMinutes, rhr, 1).run();
        }

        listener.onResult(6, "Calculating HRV");
        ProcessingState hrv = (ProcessingState) new DataTaskCallable(deviceId, 0, store).call();
        if (hrv != null) {
            DataManager.processInChunks(hrv.skipped, listener, 7, "Calculating HRV",
                    new ReadingStreamTask(store, hrv.processed, hrv, new HrvSample[1], new int[1], 0));
            DataManager timestamps = db.getTimestampRepository();
            if (timestamps != null) {
                timestamps.updateTimestamp(hrv.processed, timestamps.getMaxHrvTimestamp(hrv.processed), "hrv");
            }
            // The same trend pass for the daily HRV.
            new app.trends.ActionRunnable(store, new int[1], hrv.processed, hrv, 0).run();
        }

        listener.onResult(7, "Calculation finished");
    }
}
