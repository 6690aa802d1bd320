package repository;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import app.core.SettingsStore;
import app.trends.PaiesqueDbManager;
import data.HealthDatabase;
import data.HeartRateStats;

/**
 * The heart-rate zone settings screen's access to the settings store (kind 11) and to the
 * resting and maximum heart rate worked out from the recorded data.
 */
public final class SettingsRepository {
    public final int kind;
    /** The app's SettingsStore. */
    public final Object settingsStore;

    public SettingsRepository(int kind, SettingsStore settingsStore) {
        this.kind = kind;
        this.settingsStore = settingsStore;
    }

    /**
     * Resting HR is the rounded average of the daily resting HR of the last 30 days; max HR is the
     * highest recorded heart rate. deviceId -1 takes the device with the latest resting HR for the
     * first and all devices for the second.
     */
    public HeartRateStats getHealthStats(int deviceId) {
        HeartRateStats stats = new HeartRateStats();
        HealthDatabase database = new HealthDatabase((PaiesqueDbManager) ((SettingsStore) settingsStore).store);
        int rhrDevice = deviceId == -1 ? database.getLatestRhrDeviceId() : deviceId;
        TreeMap<LocalDate, Integer> history = database.getRestingHrHistory(rhrDevice);
        LocalDate now = LocalDate.now();
        LocalDate monthAgo = now.minusDays(30L);
        double total = 0.0;
        int count = 0;
        for (Map.Entry<LocalDate, Integer> entry : history.entrySet()) {
            if (!entry.getKey().isBefore(monthAgo) && !entry.getKey().isAfter(now)) {
                total += entry.getValue();
                count++;
            }
        }
        if (count > 0) {
            stats.hasRestingHr = true;
            stats.restingHr = (int) Math.round(total / count);
        }
        int maxHr = database.getMeasuredMaxHr(deviceId);
        if (maxHr > 0) {
            stats.hasMaxHr = true;
            stats.maxHr = maxHr;
        }
        return stats;
    }
}
