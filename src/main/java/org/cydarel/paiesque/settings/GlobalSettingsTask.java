/*
 * Runs one step of the global settings screen, chosen by mode. Mode 0 clears the activity's
 * pendingRefresh and queues mode 1 on the shared executor. Mode 1 averages the newest resting
 * heart rate rows for the device and posts a summary text plus the average to the UI thread
 * through a DeferredUiTask. Mode 2 reads every stored setting and posts the values to a
 * SettingsUiUpdater. Any other mode reports success to the caller and closes the activity.
 */
package org.cydarel.paiesque.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chart.DeferredUiTask;
import app.concurrent.AppExecutors;
import app.log.AppLogger;
import app.core.SettingsStore;
import app.trends.PaiesqueDbManager;

public final class GlobalSettingsTask implements Runnable {
    public final GlobalSettingsActivity activity;
    public final int mode;

    public GlobalSettingsTask(GlobalSettingsActivity globalSettingsActivity, int i) {
        this.mode = i;
        this.activity = globalSettingsActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                GlobalSettingsActivity globalSettingsActivity = this.activity;
                // Clearing pendingRefresh first means the activity no longer holds this task once
                // it has fired.
                globalSettingsActivity.pendingRefresh = null;
                GlobalSettingsTask globalSettingsTask = new GlobalSettingsTask(globalSettingsActivity, 1);
                AppExecutors.instance().executor.execute(globalSettingsTask);
                return;
            case 1:
                GlobalSettingsActivity globalSettingsActivity2 = this.activity;
                SQLiteDatabase database = ((PaiesqueDbManager) globalSettingsActivity2.appContainer.dbManager).getDatabase();
                // Selects the newest 30 rows by LOCAL_DATE for one device; the same query feeds
                // both the numeric average and the summary text.
                final String rhrQuery = "SELECT RHR_VALUE FROM daily_rhr WHERE DEVICE_ID = ? ORDER BY LOCAL_DATE DESC LIMIT 30";
                // Average resting heart rate of the latest entries, 0 when it cannot be computed
                int averageRhr = 0;
                if (database != null) {
                    String[] strArr = new String[1];
                    // The device id comes from the intent extra, or -1 when it is absent, and is
                    // mapped through SettingsStore.getRecoveryDeviceId before being bound as the
                    // query argument.
                    int intExtra = globalSettingsActivity2.getIntent().getIntExtra("DEVICE_ID", -1);
                    SettingsStore settingsStore = globalSettingsActivity2.settings;
                    strArr[0] = String.valueOf(settingsStore.getRecoveryDeviceId(intExtra));
                    double d = 0.0d;
                    int i = 0;
                    try {
                        // try-with-resources closes the cursor even when reading a row throws.
                        try (Cursor cursorRawQuery = database.rawQuery(rhrQuery, strArr)) {
                            while (cursorRawQuery.moveToNext()) {
                                d += cursorRawQuery.getInt(0);
                                i++;
                            }
                        }
                        if (i > 0) {
                            // Rounded mean, e.g. rows 60, 61, 62 and 62 sum to 245; divided by 4
                            // that gives 61.25, stored as 61.
                            averageRhr = (int) Math.round(d / i);
                        }
                    } catch (Exception e) {
                        AppLogger.error("GlobalSettingsActivity", "Error querying RHR values", e);
                    }
                }
                SQLiteDatabase database2 = ((PaiesqueDbManager) globalSettingsActivity2.appContainer.dbManager).getDatabase();
                String rhrSummary;
                // A second query builds the display text; a null database here gives a fixed
                // message instead of throwing.
                if (database2 == null) {
                    rhrSummary = "Database not available";
                } else {
                    String[] strArr3 = new String[1];
                    int intExtra2 = globalSettingsActivity2.getIntent().getIntExtra("DEVICE_ID", -1);
                    SettingsStore settingsStore2 = globalSettingsActivity2.settings;
                    strArr3[0] = String.valueOf(settingsStore2.getRecoveryDeviceId(intExtra2));
                    double d2 = 0.0d;
                    int i2 = 0;
                    try {
                        try (Cursor cursorRawQuery2 = database2.rawQuery(rhrQuery, strArr3)) {
                            while (cursorRawQuery2.moveToNext()) {
                                d2 += cursorRawQuery2.getInt(0);
                                i2++;
                            }
                        }
                        if (i2 == 0) {
                            rhrSummary = "No RHR data available";
                        } else {
                            int average = (int) Math.round(d2 / i2);
                            // Seven or more rows are reported as a normal estimate and fewer are
                            // flagged as limited, e.g. 5 rows averaging 58 give "58 bpm (limited
                            // data: 5 days)".
                            rhrSummary = i2 >= 7
                                    ? String.format("%d bpm (based on %d days)", Integer.valueOf(average), Integer.valueOf(i2))
                                    : String.format("%d bpm (limited data: %d days)", Integer.valueOf(average), Integer.valueOf(i2));
                        }
                    } catch (Exception e2) {
                        AppLogger.error("GlobalSettingsActivity", "Error querying RHR values", e2);
                        rhrSummary = "Error reading data";
                    }
                }
                // Both results reach the UI thread in one DeferredUiTask; the average is 0
                // whenever no value could be computed.
                globalSettingsActivity2.runOnUiThread(new DeferredUiTask(globalSettingsActivity2, rhrSummary, averageRhr, 6));
                return;
            case 2:
                GlobalSettingsActivity globalSettingsActivity3 = this.activity;
                int globalAge = globalSettingsActivity3.settings.getAge();
                String globalGender = globalSettingsActivity3.settings.getGender();
                int globalFitness = globalSettingsActivity3.settings.getFitness();
                String globalRhrMode = globalSettingsActivity3.settings.getGlobalRhrMode();
                int restingHeartRate = globalSettingsActivity3.settings.getRestingHeartRate();
                String hrMaxMode = globalSettingsActivity3.settings.getHrMaxMode();
                int hrMaxCalculated = globalSettingsActivity3.settings.getHrMaxManualValue();
                int globalHrvAcuteDays = globalSettingsActivity3.settings.getRhrHrvAcuteWindow();
                int globalHrvChronicDays = globalSettingsActivity3.settings.getRhrHrvChronicWindow();
                final boolean useHrvFallback = globalSettingsActivity3.settings.isManualProfileEnabled();
                SettingsStore rhrStore = globalSettingsActivity3.settings;
                int effectiveRhr;
                // Resting and maximum heart rate are read again while holding the store's monitor,
                // so these reads do not interleave with other code synchronized on the same
                // SettingsStore.
                synchronized (rhrStore) {
                    effectiveRhr = rhrStore.getRestingHeartRate();
                }
                SettingsStore hrMaxStore = globalSettingsActivity3.settings;
                int effectiveHrMax;
                synchronized (hrMaxStore) {
                    effectiveHrMax = hrMaxStore.getHrMaxManualValue();
                }
                final int manualVt1 = globalSettingsActivity3.settings.getManualVt1();
                final int manualVt2 = globalSettingsActivity3.settings.getManualVt2();
                final double manualLactateRest = globalSettingsActivity3.settings.getManualLactateRest();
                final double manualLactateVt1 = globalSettingsActivity3.settings.getManualLactateVt1();
                final double manualLactateVt2 = globalSettingsActivity3.settings.getManualLactateVt2();
                final double manualLactateMax = globalSettingsActivity3.settings.getManualLactateMax();
                // Every value is read here, and views are only touched inside SettingsUiUpdater on
                // the UI thread.
                globalSettingsActivity3.runOnUiThread(new SettingsUiUpdater(globalSettingsActivity3, globalAge, globalGender,
                        globalFitness, globalRhrMode, restingHeartRate, hrMaxMode, hrMaxCalculated, globalHrvAcuteDays,
                        globalHrvChronicDays, useHrvFallback, effectiveRhr, effectiveHrMax, manualVt1, manualVt2,
                        manualLactateRest, manualLactateVt1, manualLactateVt2, manualLactateMax));
                return;
            default:
                GlobalSettingsActivity globalSettingsActivity4 = this.activity;
                // -1 is Activity.RESULT_OK, reporting success to the caller before the screen
                // closes.
                globalSettingsActivity4.setResult(-1);
                globalSettingsActivity4.finish();
                return;
        }
    }

}
