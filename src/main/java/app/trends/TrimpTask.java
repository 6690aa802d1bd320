/*
 * Decides whether a device has heart-rate samples newer than its last TRIMP run and, if so,
 * returns a ProcessingState for the run. That state holds the last processed timestamp, the first
 * date to process and a TrimpCalculator built from the resting and maximum heart-rate settings.
 * call() returns null when the timestamp repository is missing or there is no new data. The
 * callback is told only about the missing repository.
 */
package app.trends;

import app.callback.ResultCallback;
import intensity.TrimpCalculator;
import app.log.AppLogger;
import app.core.SettingsStore;

import java.util.concurrent.Callable;

/**
 * Prepares the state for computing TRIMP from heart rate data of a device
 * that has not been processed yet.
 */
public final class TrimpTask implements Callable {
    public final DataManager manager;
    public final ResultCallback callback;
    public final int deviceId;

    public TrimpTask(DataManager manager, ResultCallback callback, int deviceId) {
        this.manager = manager;
        this.callback = callback;
        this.deviceId = deviceId;
    }

    @Override
    public Object call() {
        ProcessingState state = null;

            SettingsStore preferences2 = (SettingsStore) manager.settingsManager;

            PaiesqueDbManager dbManager = (PaiesqueDbManager) manager.dbManager;

            // 检查是否有新数据需要处理
            DataManager timestampRepo = dbManager.getTimestampRepository();
            if (timestampRepo == null) {
                AppLogger.error("DataManager", "TimestampRepository not available");
                if (callback != null) {
                    callback.onError("Database not available");
                }
                return null;
            }

            long lastProcessedTrimpTs = timestampRepo.getLastProcessedTimestamp(deviceId, "trimp");
            long maxHrTimestamp = timestampRepo.getMaxHeartRateTimestamp(deviceId);

            // Equal or older sample timestamps mean nothing new to process; null is returned
            // without notifying the callback.
            if (maxHrTimestamp <= lastProcessedTrimpTs) {
                AppLogger.debug("DataManager", "No new TRIMP data for device=" + deviceId);
                return null;
            }

            int startDate = timestampRepo.getStartLocalDate(deviceId, lastProcessedTrimpTs, "heart_rate_samples");
            // Execution reaches here only when maxHrTimestamp is greater, so a start date of 0
            // always falls back to the date of the last processed timestamp.
            if (startDate == 0 && maxHrTimestamp > lastProcessedTrimpTs) {
                startDate = DataManager.toDateInt(lastProcessedTrimpTs);
            }

            ProcessingState newState = new ProcessingState();
            newState.timestamp = lastProcessedTrimpTs;
            // Clamped to the device's earliest sample date, so processing never starts before the
            // first stored heart-rate data.
            newState.heartRate = Math.max(startDate, dbManager.getMinLocalDate(deviceId, "heart_rate_samples"));

            int restingHR = preferences2.getRestingHeartRate();
            int maxHR = preferences2.getZoneMaxHr();
            newState.zones = new TrimpCalculator(restingHR, maxHR, preferences2);

            state = newState;


        return state;
    }
}
