/*
 * Runs one of three background jobs chosen by `kind`, with `payload` cast to the type that job
 * needs. Kind 0 consumes the import queue's "older data imported" flag, resets the trend
 * timestamps when the flag was set, and returns the calculation target. Kind 1 writes every table
 * in `CsvExportManager.EXPORT_TABLES` as a CSV file, reports progress and the final result to the
 * main activity, and returns whether all tables succeeded. Any other kind hands out the next alarm
 * id stored in the work database. `TrendsJobCoordinator.runCalculation` submits kind 0 with a
 * 60000 ms timeout.
 */
package app.trends;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.work.impl.WorkDatabase;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.cydarel.paiesque.MainActivity;

import calculation.TrendsCalculator;
import app.core.DeviceDao;
import androidx.work.impl.model.Preference;
import app.core.SettingsStore;
import app.csvimport.CsvExportManager;
import app.dispatch2.DispatchRunnable;
import app.healthconnect.AppUtils;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import scheduling.AlarmIdAllocator;

public final class BackgroundTask implements Callable {
    /**
     * Selects the branch in `call`: 0, 1, or any other value for the alarm id job.
     */
    public final int kind;
    /**
     * Must match `kind`: a `TrendsJobCoordinator` for 0, a `MainActivity` for 1, and an
     * `AlarmIdAllocator` otherwise; a mismatch fails with a `ClassCastException` in `call`.
     */
    public final Object payload;

    public BackgroundTask(final int kind, final Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        final int kind = this.kind;
        final Object payload = this.payload;
        switch (kind) {
            case 0: {
                // Stays false when loading or saving the queue throws, so a queue failure only
                // skips the full-pass reset and the target is still returned.
                Boolean harvest = false;
                TrendsJobCoordinator coordinator = (TrendsJobCoordinator) payload;
                Context appContext = coordinator.appContext;
                // Reads and clears the one-shot "older data imported" flag of the import queue
                synchronized (AppUtils.class) {
                    // `pollImportState` holds the same `AppUtils.class` monitor while peeking the
                    // queue, so this read-modify-write does not interleave with it.
                    try {
                        JSONObject queue = AppUtils.loadImportQueue(appContext);
                        final boolean olderImported = queue.optBoolean("olderDataImported", false);
                        // The queue is written back only when the flag was true, so it is consumed
                        // once and an unset flag causes no write.
                        if (olderImported) {
                            queue.put("olderDataImported", false);
                            AppUtils.saveImportQueue(appContext, queue);
                        }
                        harvest = olderImported;
                    } catch (Exception ex) {
                        AppLogger.errorWithCause("HcImportQueue", "takeOlderDataImported failed", (Throwable)ex);
                    }
                }
                if (harvest) {
                    // Resetting both timestamp sets is what turns the next calculation into the
                    // full pass logged below; holding the settings monitor keeps the two resets
                    // together for code that synchronizes on the same object.
                    SettingsStore settings = (SettingsStore) coordinator.store.settingsManager;
                    synchronized (settings) {
                        settings.resetTrimpTimestamps();
                        settings.resetRhrHrvTimestamps();
                    }
                    AppLogger.info("TrendsJobCoordinator", "Older data was imported: full calculation pass");
                }
                // `runCalculation` treats a null target as nothing to calculate.
                return TrendsCalculator.findCalculationTarget(coordinator.store);
            }
            case 1: {
                // Only set when some tables fail; it then becomes the message sent to the
                // listener.
                String lastFailureSummary = null;
                MainActivity activity = (MainActivity) payload;
                final CsvExportManager exportManager = activity.deviceAdapter;
                final DeviceDao listener = activity.clickListener;
                AppLogger.debug("CsvExportManager", "=== Starting CSV export ===");
                final SQLiteDatabase db = exportManager.repository.getDatabase();
                boolean success2 = false;
                // Without a database nothing is exported, the listener gets the message through
                // `DispatchTask` code 17 on the UI thread, and `false` is returned.
                if (db == null) {
                    AppLogger.error("CsvExportManager", "Database not available");
                    if (listener != null) {
                        ((MainActivity) listener.activity).runOnUiThread(new DispatchTask(listener, 17, "Database not available"));
                    }
                } else {
                    // Computed once per run, so every file of one export carries the same suffix.
                    final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    final int tableCount = CsvExportManager.EXPORT_TABLES.size();
                    int exportedCount = 0;
                    int processed = 0;
                    // Lets the row loop below reach the listener through `exportManager`; it is
                    // set back to null after the last table.
                    exportManager.progressListener = listener;
                    for (String table : (List<String>) CsvExportManager.EXPORT_TABLES) {
                        processed++;
                        if (listener != null) {
                            // With 5 tables, the third one named `hrv_samples` shows "Exporting
                            // CSV files · table 3 of 5: hrv_samples", and the working counts are
                            // reset to 0 of 0.
                            final String progress = "Exporting CSV files \u00b7 table "
                                    + processed + " of " + tableCount + ": " + table;
                            listener.progressText = progress;
                            ((MainActivity)listener.activity).dataManager.updateWorkingProgress(0, 0, progress);
                        }
                        Boolean rawResult = true;
                        // These two tables are written by `exportManager.exportTable`; all others
                        // are written inline below.
                        if ("heart_rate_samples".equals(table)) {
                            rawResult = exportManager.exportTable(db, table, timestamp);
                        }
                        else if ("hrv_samples".equals(table)) {
                            rawResult = exportManager.exportTable(db, table, timestamp);
                        }
                        else {
                            Cursor cursor = null;
                            OutputStreamWriter writer = null;
                            try {
                                // `SELECT *` keeps the table's own column order for both the
                                // header and each row.
                                cursor = db.rawQuery("SELECT * FROM " + table, null);
                                // A null or empty cursor counts as a success without creating a
                                // file, so empty tables still add to `exportedCount`.
                                if (cursor != null && cursor.getCount() != 0) {
                                    final String[] columns = cursor.getColumnNames();
                                    // For example, `Paiesque_hrv_samples_` followed by the run
                                    // timestamp and `.csv`.
                                    final String filename = "Paiesque_" + table + "_" + timestamp + ".csv";
                                    final Uri uri = exportManager.createDownloadUri(filename);
                                    // A missing URI or stream fails only this table; the loop
                                    // moves on to the next one.
                                    if (uri == null) {
                                        rawResult = false;
                                    }
                                    else {
                                        final OutputStream outputStream = exportManager.context.getContentResolver().openOutputStream(uri);
                                        if (outputStream == null) {
                                            rawResult = false;
                                        }
                                        else {
                                            // Each file is written as UTF-8 with the column names
                                            // as the first row.
                                            writer = new OutputStreamWriter(outputStream, "UTF-8");
                                            CsvExportManager.writeCsvRow(writer, columns);
                                            final int totalRows = cursor.getCount();
                                            int rowData = 0;
                                            while (cursor.moveToNext()) {
                                                final String[] rowData2 = new String[columns.length];
                                                for (int i = 0; i < columns.length; ++i) {
                                                    rowData2[i] = CsvExportManager.getCellString(cursor, i);
                                                }
                                                CsvExportManager.writeCsvRow(writer, rowData2);
                                                ++rowData;
                                                // Progress is reported every 20000 rows
                                                if (rowData % 20000 == 0) {
                                                    // For 45000 rows, updates are sent at 20000 and
                                                    // 40000 only; the last 5000 rows send no update.
                                                    final DeviceDao progressListener = exportManager.progressListener;
                                                    if (progressListener != null) {
                                                        progressListener.updateProgress(rowData, totalRows);
                                                    }
                                                }
                                            }
                                            // Flushes before the `finally` block closes the
                                            // writer.
                                            writer.flush();
                                            rawResult = true;
                                        }
                                    }
                                }
                                else {
                                    AppLogger.debug("CsvExportManager", "Table " + table + " is empty, skipping");
                                    rawResult = true;
                                }
                            }
                            catch (Exception e) {
                                AppLogger.errorWithCause("CsvExportManager", "Error exporting table " + table, (Throwable)e);
                                rawResult = false;
                            }
                            finally {
                                // Runs on every path, including when the cursor or writer was
                                // never assigned.
                                CsvExportManager.closeQuietly(cursor, writer);
                            }
                        }
                        final boolean success = rawResult == true;
                        if (success) {
                            ++exportedCount;
                            AppLogger.debug("CsvExportManager", "Exported table: " + table);
                        }
                        else {
                            AppLogger.error("CsvExportManager", "Failed to export table: " + table);
                        }
                    }

                    exportManager.progressListener = null;
                    // True only when every table succeeded; for example, 4 of 5 gives false and
                    // the summary "Exported 4 of 5 tables to Downloads/Paiesque".
                    success2 = exportedCount == tableCount;
                    if (listener != null) {
                        Activity mainAct = (MainActivity) listener.activity;
                        if (success2) {
                            // A full success sends `DispatchRunnable` code 3 on the UI thread; a
                            // partial one sends the summary with `DispatchTask` code 17.
                            mainAct.runOnUiThread(new DispatchRunnable(3, listener));
                        }
                        else {
                            lastFailureSummary = "Exported " + exportedCount + " of " + tableCount + " tables to Downloads/Paiesque";
                            mainAct.runOnUiThread(new DispatchTask(listener, 17, lastFailureSummary));
                        }
                    }
                    AppLogger.debug("CsvExportManager", "=== CSV export completed: " + exportedCount + "/" + tableCount + " tables ===");
                }
                // False when the database is missing or when at least one table failed.
                return success2;
            }
            default: {
                final WorkDatabase database = ((AlarmIdAllocator)payload).workDatabase;
                // Null when no id has been stored yet, in which case counting starts at 0.
                final Long storedId = database.preferenceDao().getLongValue("next_alarm_manager_id");
                final int getKey = storedId != null ? (int)storedId.longValue() : 0;
                int id;
                // Wraps around to 0 once the id reaches Integer.MAX_VALUE
                if (getKey == Integer.MAX_VALUE) {
                    id = 0;
                }
                else {
                    id = getKey + 1;
                }
                // Stores the following id and returns the current one: a stored 41 returns 41 and
                // saves 42, and a missing value returns 0 and saves 1.
                database.preferenceDao().insertPreference(new Preference("next_alarm_manager_id", (long) id));
                return getKey;
            }
        }
    }
}
