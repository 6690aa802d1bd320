/*
 * Bundles many activity actions into one `Runnable` selected by `mode`, so the same type can be
 * posted to the UI thread or run as background work. Some modes touch widgets directly: a toast,
 * the swipe-refresh indicator, the progress reset and the device spinner. Others start work
 * through `appComponents.execute` or the calculation runner, and any exception is posted back as
 * an `ErrorTask` with a code specific to that mode. Mode 3 is a full CSV export that writes each
 * table in `CsvExporter.TABLES` to its own timestamped file. It reports to the export listener
 * and, when not every table succeeded, also posts mode 0 to show a failure toast.
 */
package app.transfer;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.Toast;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.csv.CsvExporter;
import app.health.lambda.HealthPermissionStatus;
import app.log.AppLogger;
import app.sync.SyncTask;
import app.tasks.ActionRunnable;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

/**
 * Ações da MainActivity selecionadas pelo modo
 */
public final class MainUiTask implements Runnable {

    /**
     * Values 0 to 9 select the cases below, and any other value refreshes the device spinner.
     */
    public final int mode;
    public final MainActivity activity;

    public MainUiTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: // Export Failed (CSV)
                // Posted by the export case when the database is missing or any table fails.
                Toast.makeText(activity, "CSV export failed - see logs for details", Toast.LENGTH_SHORT).show();
                break;

            case 1:
                try {
                    // Only the submission is guarded here. An exception while queueing becomes
                    // `ErrorTask` code 3.
                    activity.appComponents.execute(new SyncCallbacks(activity, 3));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorTask(activity, e, 3));
                }
                break;

            case 2:
                try {
                    // The status is loaded where this task runs, and only the resulting
                    // `ActionRunnable` is moved to the UI thread.
                    HealthPermissionStatus finalStatus = activity.dataRefreshHelper.loadStatus();
                    activity.runOnUiThread(new ActionRunnable(activity, 2, finalStatus));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorTask(activity, e, 4));
                }
                break;

            case 3: { // Export (CSV)
                CsvExporter exporter = activity.csvExporter;
                AppLogger.d("CsvExportManager", "=== Starting CSV export ===");
                SQLiteDatabase database = exporter.dbHelper.getDatabase();
                // The listener may be null, in which case the export still runs but only the log
                // and the fallback toast report its outcome.
                SyncCallbacks listener = activity.exportListener;
                boolean success = false;

                // Without a database no table is attempted, `success` stays false, and the mode 0
                // toast follows after the listener's error action.
                if (database == null) {
                    AppLogger.w("CsvExportManager", "Database not available");
                    if (listener != null) {
                        ActionRunnable errorAction = new ActionRunnable(listener, 5, "Database not available");
                        listener.activity.runOnUiThread(errorAction);
                    }
                } else {
                    // One timestamp, in the form date_time with 8 and 6 digits, is shared by every
                    // file from this run. `Locale.US` keeps the digits ASCII.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    List<String> tables = CsvExporter.TABLES;
                    int total = tables.size();
                    int exported = 0;

                    for (String table : tables) {
                        Cursor cursor = null;
                        OutputStreamWriter writer = null;
                        boolean tableExported = false;
                        try {
                            cursor = database.rawQuery("SELECT * FROM " + table, null);
                            // A null cursor or a table with no rows counts as exported without
                            // creating any file.
                            if (cursor != null && cursor.getCount() != 0) {
                                String[] columnNames = cursor.getColumnNames();
                                String fileName = "Paiesque_" + table + "_" + timestamp + ".csv";
                                // A null URI leaves `tableExported` false, so the table counts as
                                // failed.
                                Uri fileUri = exporter.createFile(fileName);
                                if (fileUri == null) {
                                    AppLogger.w("CsvExportManager", "Failed to create file: " + fileName);
                                } else {
                                    OutputStream stream = exporter.context.getContentResolver()
                                            .openOutputStream(fileUri);
                                    if (stream == null) {
                                        AppLogger.w("CsvExportManager",
                                                "Failed to open output stream for: " + fileName);
                                    } else {
                                        // The header row is written first using the query's own
                                        // column order, and the data rows follow in the same
                                        // order.
                                        writer = new OutputStreamWriter(stream, "UTF-8");
                                        CsvExporter.writeCsvLine(writer, columnNames);
                                        while (cursor.moveToNext()) {
                                            String[] values = new String[columnNames.length];
                                            for (int column = 0; column < columnNames.length; column++) {
                                                // SQL NULL falls to the default and becomes an empty
                                                // field. Blobs are written as a placeholder rather
                                                // than their bytes.
                                                switch (cursor.getType(column)) {
                                                    case Cursor.FIELD_TYPE_INTEGER:
                                                        values[column] = String.valueOf(cursor.getLong(column));
                                                        break;
                                                    case Cursor.FIELD_TYPE_FLOAT:
                                                        values[column] = String.valueOf(cursor.getDouble(column));
                                                        break;
                                                    case Cursor.FIELD_TYPE_STRING:
                                                        values[column] = cursor.getString(column);
                                                        break;
                                                    case Cursor.FIELD_TYPE_BLOB:
                                                        values[column] = "[BLOB]";
                                                        break;
                                                    default:
                                                        values[column] = "";
                                                        break;
                                                }
                                            }
                                            CsvExporter.writeCsvLine(writer, values);
                                        }
                                        // Flushes before the finally block closes the writer,
                                        // which also closes the underlying stream.
                                        writer.flush();
                                        AppLogger.d("CsvExportManager", "Successfully exported " + table + " with "
                                                + cursor.getCount() + " rows");
                                        tableExported = true;
                                    }
                                }
                            } else {
                                // Tabelas vazias contam como exportadas
                                AppLogger.d("CsvExportManager", "Table " + table + " is empty, skipping");
                                tableExported = true;
                            }
                        } catch (Exception e) {
                            AppLogger.e("CsvExportManager", "Error exporting table " + table, e);
                        } finally {
                            // Each close has its own try so a failure closing the cursor cannot
                            // prevent closing the writer.
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                    AppLogger.e("CsvExportManager", "Error closing cursor", e);
                                }
                            }
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (Exception e) {
                                    AppLogger.e("CsvExportManager", "Error closing writer", e);
                                }
                            }
                        }

                        if (tableExported) {
                            exported++;
                            AppLogger.d("CsvExportManager", "Exported table: " + table);
                        } else {
                            AppLogger.w("CsvExportManager", "Failed to export table: " + table);
                        }
                    }

                    // Success needs every table counted, for example 3 tables with one failing
                    // gives "Exported 2 of 3 tables" through action 5 instead of `SyncTask` 4.
                    success = exported == total;
                    if (listener != null) {
                        Activity listenerActivity = listener.activity;
                        if (success) {
                            listenerActivity.runOnUiThread(new SyncTask(4, listener));
                        } else {
                            String message = "Exported " + exported + " of " + total + " tables to Downloads/Paiesque";
                            listenerActivity.runOnUiThread(new ActionRunnable(listener, 5, message));
                        }
                    }
                    AppLogger.d("CsvExportManager", "=== CSV export completed: " + exported + "/" + total + " tables ===");
                }

                // Covers both the missing database and a partial export, and the toast is added on
                // top of any listener message.
                if (!success) {
                    activity.runOnUiThread(new MainUiTask(activity, 0));
                }
                break;
            }

            case 4: // Mostra o indicador do Swipe Refresh
                activity.swipeRefresh.setRefreshing(true);
                break;

            case 5: // Reset progress UI
                // The progress UI is switched off first, then a final update of 100 with the label
                // "Ready" is posted on the progress UI's own activity.
                activity.progressUi.runOnUi(false);
                ProgressUpdateTask progressUpdate = new ProgressUpdateTask(activity.progressUi, 100, 0, "Ready");
                ((MainActivity) activity.progressUi.activity).runOnUiThread(progressUpdate);
                break;

            case 6:
                try {
                    // Same pattern as mode 1, but uses `SyncCallbacks` mode 2 and error code 5.
                    activity.appComponents.execute(new SyncCallbacks(activity, 2));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorTask(activity, e, 5));
                }
                break;

            case 7: // Start calculation
                try {
                    // The id is resolved from the current device before the runner starts, and a
                    // failure in either call becomes `ErrorTask` code 0.
                    int deviceId = activity.getDeviceIdForCurrentDevice();
                    activity.calculationRunner.start(activity, deviceId, activity.currentDevice);
                } catch (Exception e) {
                    AppLogger.e("MainActivity", "Error starting calculation", e);
                    activity.runOnUiThread(new ErrorTask(activity, e, 0));
                }
                break;

            case 8:
                try {
                    // Same pattern as mode 1, but uses `SyncCallbacks` mode 5 and error code 1.
                    activity.appComponents.execute(new SyncCallbacks(activity, 5));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorTask(activity, e, 1));
                }
                break;

            case 9: // Show loading state no Spinner
                // Does nothing until the adapter exists. The single loading entry is shown with
                // the spinner disabled so it cannot be picked.
                if (activity.deviceAdapter != null) {
                    activity.deviceAdapter.clear();
                    activity.deviceAdapter.add(activity.getString(R.string.load_devices_loading));
                    activity.deviceSpinner.setEnabled(false);
                }
                break;

            default: // Atualiza o Spinner com as devices
                if (activity.deviceAdapter != null) {
                    activity.deviceAdapter.clear();
                    activity.deviceAdapter.addAll(activity.deviceNames);
                    activity.deviceSpinner.setEnabled(true);

                    // `indexOf` gives -1 when the current device is not a listed name, which
                    // triggers the merged-entry lookup.
                    int selectedPosition = activity.deviceNames.indexOf(activity.currentDevice);
                    if (selectedPosition >= 0) {
                        activity.deviceSpinner.setSelection(selectedPosition);
                    } else if (activity.currentDevice.equals("MERGED_ALL")) {
                        int mergedPosition = activity.deviceNames.indexOf(activity.getString(R.string.merged_all));
                        if (mergedPosition >= 0) {
                            activity.deviceSpinner.setSelection(mergedPosition);
                        }
                    }

                    // The chart is given the device id after the spinner is refilled, and it is
                    // skipped when the chart view does not exist yet.
                    if (activity.chartView != null) {
                        int deviceId = activity.getDeviceIdForCurrentDevice();
                        AppLogger.d("MainActivity", "loadDevicesAndUpdateSpinner: Updating chart device ID to " + deviceId);
                        activity.chartView.setDeviceId(deviceId);
                    }
                }
                break;
        }
    }
}
