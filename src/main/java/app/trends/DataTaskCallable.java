/*
 * Runs one of four jobs, selected by kind, with argument as its integer input. Kinds 0 and 2
 * prepare per-device state for the HRV and resting heart rate passes. Each looks up the effective
 * device and returns null when no sample is newer than the last processed timestamp. Otherwise it
 * fills a ProcessingState or DeviceSyncSettings with the start date, the sleep window and the
 * target store, which are the configs DailyMetricWriter casts. Kind 1 builds a SessionSummary of
 * training load settings for the device's date range, and any other kind hands out the next job
 * scheduler id from the WorkManager preference table.
 */
package app.trends;

import androidx.work.impl.WorkDatabase;

import app.share.HealthMetricsStore;
import app.share.ShareJsonBuilder;
import app.log.AppLogger;
import app.codec.CodecHub;
import se.RhrBounds;
import androidx.work.impl.model.Preference;
import app.core.SettingsStore;
import v4.JobHolder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public final class DataTaskCallable implements Callable {
    public final int kind;
    public final Object target;
    public final int argument;

    /**
     * The first int becomes argument and the second selects the job, which is the reverse of the
     * field order.
     */
    public DataTaskCallable(int i, int i2, Object obj) {
        this.kind = i2;
        this.target = obj;
        this.argument = i;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int i = this.kind;
        final int i2 = this.argument;
        final Object obj = this.target;
        switch (i) {
            case 0:
                SettingsStore settingsStore = (SettingsStore) ((DataManager) obj).settingsManager;
                // All lookups below use the effective id from getRecoveryDeviceId, not the id passed
                // in. Both ids are logged.
                int recoveryDeviceId = settingsStore.getRecoveryDeviceId(i2);
                AppLogger.info("DataManager", "=== HRV calculation (two-pass) ===");
                AppLogger.info("DataManager", String.format("Device: %d (effective: %d)", Integer.valueOf(i2), Integer.valueOf(recoveryDeviceId)));
                PaiesqueDbManager paiesqueDbManager = (PaiesqueDbManager) ((DataManager) obj).dbManager;
                DataManager timestampRepository = paiesqueDbManager.getTimestampRepository();
                if (timestampRepository == null) {
                    AppLogger.error("DataManager", "TimestampRepository not available");
                } else {
                    long lastProcessedTimestamp = timestampRepository.getLastProcessedTimestamp(recoveryDeviceId, "hrv");
                    long maxHrvTimestamp = timestampRepository.getMaxHrvTimestamp(recoveryDeviceId);
                    // Nothing is newer than the last processed HRV timestamp, so control falls
                    // through to return null.
                    if (maxHrvTimestamp <= lastProcessedTimestamp) {
                        AppLogger.debug("DataManager", "No new HRV data for device=" + recoveryDeviceId);
                    } else {
                        int startLocalDate = timestampRepository.getStartLocalDate(recoveryDeviceId, lastProcessedTimestamp, "hrv_samples");
                        // When no sample date is found after the last processed timestamp, the
                        // start falls back to that timestamp's own date.
                        if (startLocalDate == 0 && maxHrvTimestamp > lastProcessedTimestamp) {
                            startLocalDate = DataManager.toDateInt(lastProcessedTimestamp);
                        }
                        HealthMetricsStore dailyHrvRepository;
                        if (!paiesqueDbManager.isReady()) {
                            AppLogger.error("PaiesqueDBManager", "Database not ready for DailyHrvRepository");
                            dailyHrvRepository = null;
                        } else {
                            dailyHrvRepository = paiesqueDbManager.stressRepository;
                        }
                        if (dailyHrvRepository == null) {
                            AppLogger.error("DataManager", "DailyHrvRepository not available");
                        } else {
                            ProcessingState processingState = new ProcessingState();
                            processingState.processed = recoveryDeviceId;
                            // Starts at the later of that date and the earliest stored HRV date,
                            // comparing the two as ints.
                            processingState.skipped = Math.max(startLocalDate, paiesqueDbManager.getMinLocalDate(recoveryDeviceId, "hrv_samples"));
                            // Sleep window in minutes of the day: a 22:30 start gives 1350 and a
                            // 06:15 end gives 375, a window that processHrvDay treats as wrapping
                            // past midnight.
                            processingState.failed = (settingsStore.getSleepStartHour() * 60) + settingsStore.getSleepStartMinute();
                            processingState.total = (settingsStore.getSleepEndHour() * 60) + settingsStore.getSleepEndMinute();
                            processingState.profile = new CodecHub(10);
                            processingState.trimpRepository = dailyHrvRepository;
                            return processingState;
                        }
                    }
                }
                return null;
            case 1:
                SettingsStore settingsStore2 = (SettingsStore) ((DataManager) obj).settingsManager;
                PaiesqueDbManager paiesqueDbManager2 = (PaiesqueDbManager) ((DataManager) obj).dbManager;
                HealthMetricsStore trimpRepository = paiesqueDbManager2.getTrimpRepository();
                if (trimpRepository == null) {
                    AppLogger.error("DataManager", "TrimpRepository not available");
                } else {
                    // Null when the device has no stored range; otherwise index 0 is the start and
                    // index 1 is the end.
                    int[] dateRange = paiesqueDbManager2.getDateRange(i2);
                    if (dateRange == null) {
                        AppLogger.warn("DataManager", "No date range for device " + i2);
                    } else {
                        SessionSummary trimpSettings = new SessionSummary();
                        trimpSettings.startDate = DataManager.toLocalDate2(dateRange[0]);
                        trimpSettings.endDate = DataManager.toLocalDate2(dateRange[1]);
                        // sampleCount holds the acute window and deviceId holds the chronic
                        // window, as the names stand.
                        trimpSettings.sampleCount = settingsStore2.getAcwrAcuteWindow();
                        trimpSettings.deviceId = settingsStore2.getAcwrChronicWindow();
                        trimpSettings.complete = settingsStore2.isAcwrUncoupled();
                        // The standard exponential moving average weight 2/(N+1) for the acute
                        // window: 7 days give 0.25.
                        trimpSettings.trimpScore = 2.0d / (trimpSettings.sampleCount + 1.0d);
                        trimpSettings.lowSeconds = settingsStore2.getIntensityWeekDays();
                        trimpSettings.highSeconds = settingsStore2.getIntensityPeriodDays();
                        return trimpSettings;
                    }
                }
                return null;
            case 2:
                SettingsStore settingsStore3 = (SettingsStore) ((DataManager) obj).settingsManager;
                // As in the HRV case, every lookup below uses the effective id, and both ids are
                // logged.
                int recoveryDeviceId2 = settingsStore3.getRecoveryDeviceId(i2);
                AppLogger.info("DataManager", "=== RHR calculation (two-pass) ===");
                AppLogger.info("DataManager", String.format("Device: %d (effective: %d)", Integer.valueOf(i2), Integer.valueOf(recoveryDeviceId2)));
                PaiesqueDbManager paiesqueDbManager3 = (PaiesqueDbManager) ((DataManager) obj).dbManager;
                DataManager timestampRepository2 = paiesqueDbManager3.getTimestampRepository();
                if (timestampRepository2 == null) {
                    AppLogger.error("DataManager", "TimestampRepository not available");
                } else {
                    long lastProcessedTimestamp2 = timestampRepository2.getLastProcessedTimestamp(recoveryDeviceId2, "rhr");
                    long maxHeartRateTimestamp = timestampRepository2.getMaxHeartRateTimestamp(recoveryDeviceId2);
                    if (maxHeartRateTimestamp <= lastProcessedTimestamp2) {
                        AppLogger.debug("DataManager", "No new RHR data for device=" + recoveryDeviceId2);
                    } else {
                        int startLocalDate2 = timestampRepository2.getStartLocalDate(recoveryDeviceId2, lastProcessedTimestamp2, "heart_rate_samples");
                        if (startLocalDate2 == 0 && maxHeartRateTimestamp > lastProcessedTimestamp2) {
                            startLocalDate2 = DataManager.toDateInt(lastProcessedTimestamp2);
                        }
                        HealthMetricsStore rhrRepository;
                        if (!paiesqueDbManager3.isReady()) {
                            AppLogger.error("PaiesqueDBManager", "Database not ready for RhrRepository");
                            rhrRepository = null;
                        } else {
                            rhrRepository = paiesqueDbManager3.rhrRepository;
                        }
                        if (rhrRepository == null) {
                            AppLogger.error("DataManager", "RhrRepository not available");
                        } else {
                            DeviceSyncSettings deviceSyncSettings2 = new DeviceSyncSettings();
                            deviceSyncSettings2.lowMinutes = recoveryDeviceId2;
                            deviceSyncSettings2.moderateMinutes = Math.max(startLocalDate2, paiesqueDbManager3.getMinLocalDate(recoveryDeviceId2, "heart_rate_samples"));
                            TreeMap<LocalDate, Integer> loadRhrHistory = paiesqueDbManager3.loadRhrHistory(recoveryDeviceId2);
                            // highMinutes is 90 without history; otherwise it is the recent median
                            // plus 20, capped at 100.
                            if (loadRhrHistory.isEmpty()) {
                                deviceSyncSettings2.highMinutes = 90;
                            } else {
                                // median of the last 30 days, or of all history if none is that recent
                                ArrayList<Integer> arrayList = new ArrayList<>();
                                LocalDate minusDays = LocalDate.now().minusDays(30L);
                                for (Map.Entry<LocalDate, Integer> entry : loadRhrHistory.entrySet()) {
                                    if (!entry.getKey().isBefore(minusDays)) {
                                        arrayList.add(entry.getValue());
                                    }
                                }
                                if (arrayList.isEmpty()) {
                                    arrayList.addAll(loadRhrHistory.values());
                                }
                                Collections.sort(arrayList);
                                // Takes the upper middle value for even counts: 52, 55, 58, 60
                                // give 58, so highMinutes is 78, while a median of 85 is capped at
                                // 100.
                                deviceSyncSettings2.highMinutes = Math.min(100, arrayList.get(arrayList.size() / 2).intValue() + 20);
                            }
                            // A device never processed before gets the default bounds even when
                            // history exists.
                            boolean z = lastProcessedTimestamp2 == 0;
                            TreeMap<LocalDate, Integer> loadRhrHistory2 = paiesqueDbManager3.loadRhrHistory(recoveryDeviceId2);
                            ShareJsonBuilder shareJsonBuilder = new ShareJsonBuilder(settingsStore3);
                            deviceSyncSettings2.syncStatus = shareJsonBuilder;
                            RhrBounds rhrBounds;
                            if (z) {
                                rhrBounds = new RhrBounds(65, 15, 100, 90);
                            } else if (loadRhrHistory2.isEmpty()) {
                                rhrBounds = new RhrBounds(65, 15, 100, 90);
                            } else {
                                ArrayList<Integer> recentValues = new ArrayList<>();
                                LocalDate minusDays2 = LocalDate.now().minusDays(30L);
                                for (Map.Entry<LocalDate, Integer> entry2 : loadRhrHistory2.entrySet()) {
                                    if (!entry2.getKey().isBefore(minusDays2)) {
                                        recentValues.add(entry2.getValue());
                                    }
                                }
                                if (recentValues.isEmpty()) {
                                    recentValues = new ArrayList<>(loadRhrHistory2.values());
                                }
                                Collections.sort(recentValues);
                                int intValue = recentValues.get(recentValues.size() / 2).intValue();
                                // Bounds built from history use the median, 0, 120 and the median
                                // plus 20 capped at 100, instead of the defaults 65, 15, 100 and
                                // 90.
                                rhrBounds = new RhrBounds(intValue, 0, 120, Math.min(100, intValue + 20));
                            }
                            deviceSyncSettings2.deviceInfo = rhrBounds;
                            // Sleep window as minutes of the day, the same as in the HRV case;
                            // processRhrDay reads it as attempts and lastSyncDay.
                            deviceSyncSettings2.attempts = (settingsStore3.getSleepStartHour() * 60) + settingsStore3.getSleepStartMinute();
                            deviceSyncSettings2.lastSyncDay = (settingsStore3.getSleepEndHour() * 60) + settingsStore3.getSleepEndMinute();
                            deviceSyncSettings2.trimpRepository = rhrRepository;
                            return deviceSyncSettings2;
                        }
                    }
                }
                return null;
            default:
                // Hands out job scheduler ids: it returns the stored next id and saves id + 1,
                // wrapping to 0 after Integer.MAX_VALUE, and a missing preference counts as 0.
                WorkDatabase workDatabase = ((JobHolder) obj).database;
                Long preferenceLong = workDatabase.preferenceDao().getLongValue("next_job_scheduler_id");
                // The stored long is narrowed to int, so a value outside int range wraps before
                // the range check.
                int intValue = preferenceLong != null ? (int) preferenceLong.longValue() : 0;
                int i3 = intValue == Integer.MAX_VALUE ? 0 : intValue + 1;
                workDatabase.preferenceDao().insertPreference(new Preference("next_job_scheduler_id", (long) i3));
                // argument is the highest allowed id. An id outside 0 to argument resets the
                // stored next id to 1 and returns 0, e.g. a limit of 100 with 101 stored returns 0
                // and stores 1.
                if (intValue >= 0 && intValue <= i2) {
                    return Integer.valueOf(intValue);
                }
                workDatabase.preferenceDao().insertPreference(new Preference("next_job_scheduler_id", 1L));
                return 0;
        }
    }
}
