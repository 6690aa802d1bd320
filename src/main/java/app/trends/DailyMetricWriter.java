/*
 * Turns one day's samples into a daily resting heart rate or a daily HRV average and writes it to
 * that device's daily table. The config passed to the constructor decides which method can be
 * called: processRhrDay needs a DeviceSyncSettings and processHrvDay needs a ProcessingState. Both
 * methods keep only samples inside the sleep window, which is given as start and end minutes of
 * the day. Each computes a value, upserts it in one transaction while holding the store's lock,
 * and puts it in results[0]. Each then adds one to counter[0], so a caller that reuses the same
 * arrays across days can count the days and keep the latest value.
 */
package app.trends;

import android.database.sqlite.SQLiteStatement;

import app.share.HealthMetricsStore;
import app.share.ShareJsonBuilder;
import app.log.AppLogger;
import re.HeartRateSample;
import re.HrvSample;
import se.RhrBounds;
import app.core.DispatchHolder;
import app.core.ContentHelper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DailyMetricWriter {
    /**
     * Holds a DeviceSyncSettings for processRhrDay or a ProcessingState for processHrvDay; each
     * method casts it to its own type, so calling the other method throws ClassCastException.
     */
    public final Object config;
    public final int deviceId;
    /**
     * One-slot array shared with the caller; it must be a HeartRateSample[] or HrvSample[] to
     * match the method called, and it receives each newly computed value.
     */
    public final Object[] results;
    /**
     * One-element counter owned by the caller, incremented at the end of every call that does not
     * throw, whether or not a value was produced.
     */
    public final int[] counter;

    public DailyMetricWriter(Object obj, int i, Object[] objArr, int[] iArr) {
        this.config = obj;
        this.deviceId = i;
        this.results = objArr;
        this.counter = iArr;
    }

    /**
     * The rhr_algorithm setting picks the method, defaulting to sustained; any other value selects
     * the percentile method. No value is produced when the day has no timestamps, has fewer than
     * two in sustained mode, or has too few samples that pass both the upper limit and the sleep
     * window.
     */
    public void processRhrDay(LocalDate localDate, DispatchHolder dispatchHolder) {
        DeviceSyncSettings deviceSyncSettings = (DeviceSyncSettings) this.config;
        int i = this.deviceId;
        HeartRateSample[] objArr = (HeartRateSample[]) this.results;
        int[] iArr = this.counter;
        ShareJsonBuilder shareJsonBuilder = deviceSyncSettings.syncStatus;
        // attempts and lastSyncDay hold the sleep window's start and end as minutes of the day.
        int i2 = deviceSyncSettings.attempts;
        int i3 = deviceSyncSettings.lastSyncDay;
        RhrBounds rhrBounds = deviceSyncSettings.deviceInfo;
        long[] jArr = (long[]) dispatchHolder.delegate;
        HeartRateSample heartRateSample = null;
        if (jArr.length != 0) {
            boolean sustained = "sustained".equals(shareJsonBuilder.store.getStringSetting("rhr_algorithm", "sustained"));
            // Heart rates and, at the same index, each sample's minute of the day; the timestamps
            // are used only to estimate the sampling interval.
            int[] iArr2 = (int[]) dispatchHolder.target;
            int[] iArr3 = (int[]) dispatchHolder.extra;
            if (sustained) {
                if (jArr.length >= 2) {
                    // median sampling interval, ignoring gaps longer than ten minutes
                    ArrayList<Long> arrayList = new ArrayList<>();
                    for (int i4 = 1; i4 < jArr.length; i4++) {
                        long j = jArr[i4] - jArr[i4 - 1];
                        if (j > 0 && j <= 600) {
                            arrayList.add(Long.valueOf(j));
                        }
                    }
                    long longValue;
                    // If every gap is over 600 seconds, the median of all positive gaps is used
                    // instead; with no positive gap the interval stays 0 and nothing is computed.
                    // For an even count the upper middle element is taken, e.g. gaps 30, 60, 60,
                    // 90 give index 2, which is 60.
                    if (!arrayList.isEmpty()) {
                        Collections.sort(arrayList);
                        longValue = arrayList.get(arrayList.size() / 2).longValue();
                    } else {
                        ArrayList<Long> arrayList2 = new ArrayList<>();
                        for (int i5 = 1; i5 < jArr.length; i5++) {
                            long j2 = jArr[i5] - jArr[i5 - 1];
                            if (j2 > 0) {
                                arrayList2.add(Long.valueOf(j2));
                            }
                        }
                        if (!arrayList2.isEmpty()) {
                            Collections.sort(arrayList2);
                            longValue = arrayList2.get(arrayList2.size() / 2).longValue();
                        } else {
                            longValue = 0;
                        }
                    }
                    if (longValue > 0) {
                        // required sample count and sliding window size depend on the sampling interval
                        int max;
                        int max2;
                        // At up to one sample a minute, the day needs about five minutes of data
                        // and the window spans about five minutes, with at least five samples. A
                        // 10 s interval gives 300/10 = 30, so 30 samples are required and the
                        // window holds 30. A 7 s interval gives 42.86, which rounds to 43 for the
                        // window and is raised to 43 required.
                        if (longValue <= 60) {
                            double d2 = 300.0d / longValue;
                            max2 = Math.max(5, (int) Math.round(d2));
                            max = (int) Math.ceil(d2);
                            if (max < max2) {
                                max = max2;
                            }
                        } else {
                            max = (int) Math.ceil(900.0d / longValue);
                            if (max < 3) {
                                max = 3;
                            }
                            max2 = 3;
                        }
                        ArrayList<Integer> arrayList3 = new ArrayList<>();
                        // Collects indexes in time order rather than values, so each window below
                        // covers consecutive valid samples; a sample above the bounds' upper limit
                        // is dropped before the window check.
                        for (int i6 = 0; i6 < iArr2.length; i6++) {
                            if (iArr2[i6] <= rhrBounds.upperLimit) {
                                int i8 = iArr3[i6];
                                // the time window may wrap past midnight
                                if (i2 <= i3 ? i8 >= i2 && i8 <= i3 : i8 >= i2 || i8 <= i3) {
                                    arrayList3.add(Integer.valueOf(i6));
                                }
                            }
                        }
                        if (arrayList3.size() < max) {
                            AppLogger.debug("SimpleRHRCalculator", String.format("Sustained method: insufficient valid samples. valid=%d, required=%d, medianInterval=%d sec", Integer.valueOf(arrayList3.size()), Integer.valueOf(max), Long.valueOf(longValue)));
                        } else {
                            // The result always equals max2, because the valid count is at least
                            // the required count, which is never below max2.
                            int max3 = Math.max(2, Math.min(max2, arrayList3.size()));
                            double d = Double.MAX_VALUE;
                            // Slides the window one valid sample at a time and keeps the lowest
                            // window median, so a low reading counts only if it lasts a whole
                            // window: windows with medians 60 and 63 give 60.
                            for (int i9 = 0; i9 <= arrayList3.size() - max3; i9++) {
                                int[] iArr4 = new int[max3];
                                for (int i10 = 0; i10 < max3; i10++) {
                                    iArr4[i10] = iArr2[arrayList3.get(i9 + i10).intValue()];
                                }
                                Arrays.sort(iArr4);
                                // An even-sized window averages its two middle values, e.g. 58 and
                                // 61 give 59.5, which Math.round turns into 60 below.
                                double floor = max3 % 2 == 1 ? iArr4[max3 / 2] : (iArr4[(max3 / 2) - 1] + iArr4[max3 / 2]) / 2.0d;
                                if (floor < d) {
                                    d = floor;
                                }
                            }
                            if (d != Double.MAX_VALUE) {
                                // The stored sample size is the number of valid samples, not the
                                // window size.
                                heartRateSample = new HeartRateSample((int) Math.round(d), arrayList3.size());
                            }
                        }
                    }
                }
            } else {
                // Percentile method: keeps heart rates that fall inside the sleep window and are
                // at or below the upper limit.
                ArrayList<Integer> arrayList4 = new ArrayList<>();
                for (int i11 = 0; i11 < iArr2.length; i11++) {
                    int i12 = iArr2[i11];
                    int i13 = iArr3[i11];
                    if ((i2 <= i3 ? i13 >= i2 && i13 <= i3 : i13 >= i2 || i13 <= i3) && i12 <= rhrBounds.upperLimit) {
                        arrayList4.add(Integer.valueOf(i12));
                    }
                }
                // At least 30 samples are needed, and larger days use a lower percentile: 300 or
                // more use 3 percent, 150 or more use 5, 75 or more use 8, and fewer use 10.
                if (arrayList4.size() >= 30) {
                    int size = arrayList4.size();
                    int i14 = size >= 300 ? 3 : size >= 150 ? 5 : size >= 75 ? 8 : 10;
                    Collections.sort(arrayList4);
                    // Nearest-rank index, clamped into the list: 100 samples at 8 percent give
                    // ceil(8.0) - 1 = 7, the eighth lowest value, and 40 samples at 10 percent
                    // give index 3.
                    int max4 = Math.max(0, Math.min(((int) Math.ceil((i14 / 100.0d) * arrayList4.size())) - 1, arrayList4.size() - 1));
                    int intValue = arrayList4.get(max4).intValue();
                    heartRateSample = new HeartRateSample(intValue, arrayList4.size());
                } else {
                    AppLogger.debug("SimpleRHRCalculator", "Percentile method: insufficient valid samples: " + arrayList4.size());
                }
            }
        }
        // Storage runs only when a value was computed; a day without one still advances the
        // counter below.
        if (heartRateSample != null) {
            HashMap<LocalDate, HeartRateSample> hashMap = new HashMap<>();
            hashMap.put(localDate, heartRateSample);
            HealthMetricsStore rhrRepository = deviceSyncSettings.trimpRepository;
            // Synchronizing on the store makes calls that share one store write one at a time.
            synchronized (rhrRepository) {
                // With no database, nothing is written, but the value still goes to results[0].
                if (rhrRepository.db == null) {
                    AppLogger.error("RhrRepository", "Database not initialized");
                } else if (!hashMap.isEmpty()) {
                    rhrRepository.db.beginTransaction();
                    SQLiteStatement statement = null;
                    try {
                        // INSERT OR REPLACE replaces a row that breaks a uniqueness constraint
                        // instead of failing. The strategy column gets the constant enhanced_p5
                        // whichever method produced the value.
                        statement = rhrRepository.db.compileStatement("INSERT OR REPLACE INTO daily_rhr (DEVICE_ID, LOCAL_DATE, RHR_VALUE, SAMPLE_SIZE, STRATEGY_USED) VALUES (?, ?, ?, ?, ?)");
                        for (Map.Entry<LocalDate, HeartRateSample> entry : hashMap.entrySet()) {
                            LocalDate key = entry.getKey();
                            HeartRateSample value = entry.getValue();
                            // date stored as yyyymmdd
                            int dateValue = key.getDayOfMonth() + (key.getMonthValue() * 100 + key.getYear() * 10000);
                            statement.bindLong(1, i);
                            statement.bindLong(2, dateValue);
                            statement.bindLong(3, value.value);
                            statement.bindLong(4, value.sampleSize);
                            statement.bindString(5, "enhanced_p5");
                            statement.execute();
                            // Clearing the bindings keeps one entry's values from carrying over to
                            // the next.
                            statement.clearBindings();
                        }
                        // This line is reached only after every insert succeeded; endTransaction
                        // in the finally block rolls back any transaction not marked successful.
                        rhrRepository.db.setTransactionSuccessful();
                        AppLogger.info("RhrRepository", "Stored " + hashMap.size() + " RHR values for device: " + i);
                    } catch (Exception e) {
                        AppLogger.error("RhrRepository", "Error storing RHR values", e);
                        // The error is logged and rethrown, so neither results[0] nor the counter
                        // is updated.
                        throw e;
                    } finally {
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (Exception e) {
                                AppLogger.error("RhrRepository", "Error closing statement", e);
                            }
                        }
                        rhrRepository.db.endTransaction();
                    }
                }
            }
            // Set only after storage was attempted, so a caller reading results[0] sees the value
            // that was offered to the database.
            objArr[0] = heartRateSample;
        }
        iArr[0] = iArr[0] + 1;
    }

    /**
     * Averages HRV readings inside the sleep window. It needs at least five readings for the day
     * and at least five inside the window; otherwise only the counter advances.
     */
    public void processHrvDay(LocalDate localDate, ContentHelper hrvReadings) {
        ProcessingState processingState = (ProcessingState) this.config;
        int i = this.deviceId;
        HrvSample[] objArr = (HrvSample[]) this.results;
        int[] iArr = this.counter;
        // failed and total hold the sleep window's start and end as minutes of the day.
        int i15 = processingState.failed;
        int i16 = processingState.total;
        HrvSample hrvSample = null;
        // The primary array serves only as a count check; the values come from secondary, and each
        // value's minute of the day comes from extra at the same index.
        if (((long[]) hrvReadings.primary).length >= 5) {
            int[] iArr6 = (int[]) hrvReadings.secondary;
            int[] iArr7 = (int[]) hrvReadings.extra;
            ArrayList<Integer> arrayList5 = new ArrayList<>(iArr6.length);
            for (int i17 = 0; i17 < iArr6.length; i17++) {
                int i18 = iArr7[i17];
                // the time window may wrap past midnight
                if (i15 <= i16 ? i18 >= i15 && i18 <= i16 : i18 >= i15 || i18 <= i16) {
                    arrayList5.add(Integer.valueOf(iArr6[i17]));
                }
            }
            if (arrayList5.size() >= 5) {
                double d2 = 0.0d;
                for (Integer integer : arrayList5) {
                    d2 += (double) integer.intValue();
                }
                // Plain arithmetic mean kept as a double, e.g. 40, 50, 60, 45 and 55 give 50.0.
                double size2 = d2 / arrayList5.size();
                hrvSample = new HrvSample(size2, arrayList5.size());
            }
        }
        if (hrvSample != null) {
            HashMap<LocalDate, HrvSample> hashMap2 = new HashMap<>();
            hashMap2.put(localDate, hrvSample);
            HealthMetricsStore dailyHrvRepository = processingState.trimpRepository;
            synchronized (dailyHrvRepository) {
                if (dailyHrvRepository.db == null) {
                    AppLogger.error("DailyHrvRepository", "Database not initialized");
                } else if (hashMap2.isEmpty()) {
                    AppLogger.debug("DailyHrvRepository", "No HRV values to store for device: " + i);
                } else {
                    dailyHrvRepository.db.beginTransaction();
                    SQLiteStatement statement = null;
                    try {
                        // Same upsert and transaction pattern as the resting heart rate path,
                        // except that the average is bound as a double and no strategy column is
                        // written.
                        statement = dailyHrvRepository.db.compileStatement("INSERT OR REPLACE INTO daily_hrv (DEVICE_ID, LOCAL_DATE, HRV_AVG, SAMPLE_SIZE) VALUES (?, ?, ?, ?)");
                        for (Map.Entry<LocalDate, HrvSample> entry : hashMap2.entrySet()) {
                            LocalDate key = entry.getKey();
                            HrvSample value = entry.getValue();
                            // date stored as yyyymmdd
                            int dateValue = key.getDayOfMonth() + (key.getMonthValue() * 100 + key.getYear() * 10000);
                            statement.bindLong(1, i);
                            statement.bindLong(2, dateValue);
                            statement.bindDouble(3, value.average);
                            statement.bindLong(4, value.sampleSize);
                            statement.execute();
                            statement.clearBindings();
                        }
                        dailyHrvRepository.db.setTransactionSuccessful();
                        AppLogger.info("DailyHrvRepository", "Stored " + hashMap2.size() + " daily HRV values for device: " + i);
                    } catch (Exception e) {
                        AppLogger.error("DailyHrvRepository", "Error storing daily HRV values", e);
                        throw e;
                    } finally {
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (Exception e) {
                                AppLogger.error("DailyHrvRepository", "Error closing statement", e);
                            }
                        }
                        dailyHrvRepository.db.endTransaction();
                    }
                }
            }
            // Written only after storage was attempted; a rethrown error skips both this line and
            // the counter.
            objArr[0] = hrvSample;
        }
        iArr[0] = iArr[0] + 1;
    }
}
