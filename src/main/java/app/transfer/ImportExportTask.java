/*
 * Runs one of three transfer jobs, chosen by `mode`, and reports back through the activity. Mode 0
 * copies the app's SQLite database file byte for byte to a user-chosen URI. Mode 1 hands the URI
 * to `BackupImporter`. Any other mode reads a CSV from the URI, detects which table its header
 * matches and feeds the remaining rows to `CsvImportManager`. The backup branches end by posting a
 * `ResetTask` or `ErrorTask` to the UI thread, tagged with a code for the job. The CSV branch
 * sends every message through a `BackupImporter` built as its progress tracker.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import app.csv.CsvImportManager;
import app.log.AppLogger;
import app.tasks.BackupImporter;
import org.cydarel.paiesque.MainActivity;

public final class ImportExportTask implements Runnable {

    /**
     * 0 selects backup export, 1 selects backup import, and every other value falls to the CSV
     * import branch.
     */
    public final int mode;

    // fields needed in each branch
    public final MainActivity activity;
    public final Uri uri;

    public ImportExportTask(MainActivity activity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // ============================================
                // BACKUP EXPORT
                // ============================================
                MainActivity act = activity;
                Uri backupUri = uri;

                // Get context at the start
                Context context = act.getApplicationContext();
                // Stays false unless the copy loop finishes and the streams close without an
                // exception, and it becomes the flag handed to `ResetTask` below.
                boolean success = false;

                AppLogger.d("BackupExportManager", "=== Starting backup export to: " + backupUri + " ===");
                // Progress is reported as step n of 3, moving to 1 once the file is found, 2
                // during copying and 3 on completion.
                act.updateSummary(0, 3, "Preparing backup export");

                // The labelled block lets early failures leave with `break` instead of `return`,
                // so the `ResetTask` posting after the try still runs with success false.
                exportBlock:
                try {
                    // Get source database file
                    File dbFile = context.getDatabasePath("paiesque.db");

                    // `getDatabasePath` only builds the path, so a fresh install with no database
                    // file yet ends here with an error instead of an empty backup.
                    if (!dbFile.exists()) {
                        AppLogger.w("BackupExportManager", "Source database file does not exist: "
                                + dbFile.getAbsolutePath());
                        act.onError("No data to export - database not found");
                        break exportBlock;
                    }

                    // The size is read once before copying and feeds the KB and MB labels, so it
                    // reflects the file as it was at this moment.
                    long dbSize = dbFile.length();
                    AppLogger.d("BackupExportManager", "Source database size: " + dbSize + " bytes");
                    // Integer division truncates, for example 1,500,000 bytes shows as 1464 KB.
                    act.updateSummary(1, 3, "Exporting database (" + (dbSize / 1024) + " KB)");

                    // Copy database to the chosen URI using ContentResolver
                    ContentResolver contentResolver = context.getContentResolver();

                    long bytesCopied = 0;
                    // Try-with-resources closes both streams on normal exit, on `break` and on
                    // exceptions. The "wt" mode truncates an existing target so an older, longer
                    // backup leaves no trailing bytes.
                    try (FileInputStream inputStream = new FileInputStream(dbFile);
                         OutputStream outputStream = contentResolver.openOutputStream(backupUri, "wt")) {

                        // The resolver can hand back null rather than throw, so this is treated as
                        // a failure, and the `break` still lets the input stream close.
                        if (outputStream == null) {
                            AppLogger.w("BackupExportManager", "Failed to open output stream for URI: "
                                    + backupUri);
                            act.onError("Failed to create backup file");
                            break exportBlock;
                        }

                        byte[] buffer = new byte[65536]; // 64KB buffer
                        int bytesRead;

                        // `read` returns -1 at end of file, and only `bytesRead` bytes are written
                        // because the last chunk usually fills the buffer only partly.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            bytesCopied += bytesRead;

                            // The label refreshes only when the running total lands exactly on a
                            // whole mebibyte, for example after 16 full 64 KB chunks (1,048,576
                            // bytes).
                            if (bytesCopied % (1024 * 1024) == 0) {
                                long progress = (bytesCopied * 100) / dbSize;
                                act.updateSummary(2, 3, "Exported " + (bytesCopied / 1024 / 1024) +
                                        " MB of " + (dbSize / 1024 / 1024) + " MB");
                            }
                        }

                        // Pushes any buffered bytes to the provider before the resource block
                        // closes the stream.
                        outputStream.flush();
                    }

                    AppLogger.i("BackupExportManager", "Backup export completed successfully: "
                            + dbSize + " bytes");
                    act.updateSummary(3, 3, "Backup completed successfully");
                    success = true;

                } catch (Exception e) {
                    // Catches I/O and permission failures from opening or writing the URI. The
                    // user sees the exception message, and success stays false.
                    AppLogger.e("BackupExportManager", "Error exporting backup", e);
                    act.onError("Export failed: " + e.getMessage());
                }

                final boolean finalBackupSuccess = success;
                final MainActivity finalActBackup = act;
                // Reached on every path of the export branch, with 0 telling `ResetTask` that a
                // backup export ended.
                act.runOnUiThread(new ResetTask(finalActBackup, finalBackupSuccess, 0));
                break;
            case 1:
                // ============================================
                // BACKUP IMPORT
                // ============================================
                MainActivity act1 = activity;

                try {
                    BackupImporter importer = new BackupImporter(act1);
                    // The activity field is assigned again after construction, so the importer has
                    // it set before `importBackup` runs.
                    importer.activity = act1;
                    // The importer's boolean result becomes the `ResetTask` success flag, and 1
                    // marks the job as a backup import.
                    final boolean importSuccess = importer.importBackup(uri);
                    final MainActivity finalAct = act1;
                    act1.runOnUiThread(new ResetTask(finalAct, importSuccess, 1));
                } catch (Exception e) {
                    AppLogger.e("MainActivity", "Import backup error", e);
                    final Exception finalEx = e;
                    final MainActivity finalAct = act1;
                    // A thrown exception replaces the reset with an `ErrorTask` using code 2, so
                    // only one of the two tasks is posted per run.
                    act1.runOnUiThread(new ErrorTask(finalAct, finalEx, 2));
                }
                break;
            default:
                // ============================================
                // CSV IMPORT
                // ============================================
                MainActivity act2 = activity;

                // Both are declared outside the try so the finally block can close whatever was
                // opened.
                InputStream inputStream = null;
                BufferedReader reader = null;

                CsvImportManager csvImporter = new CsvImportManager(act2.appComponents.database);
                // This `BackupImporter` acts only as the tracker. Its `showError` surfaces each
                // failure, and its `uri` and `activity` fields are read back when the import
                // succeeds.
                BackupImporter progressTracker = new BackupImporter(act2, uri, 7);
                csvImporter.tracker = progressTracker;

                ContentResolver contentResolver = act2.getContentResolver();

                AppLogger.d("CsvImportManager", "Starting CSV import: " + uri);

                try {
                    inputStream = contentResolver.openInputStream(uri);

                    // Every early `return` in this try still runs the finally block, which skips
                    // the close while `reader` is null.
                    if (inputStream == null) {
                        AppLogger.w("CsvImportManager", "Cannot open file - inputStream is null");
                        if (csvImporter.tracker != null) {
                            csvImporter.tracker.showError("Cannot open file");
                        }
                        return;
                    }

                    // Criar o BufferedReader aqui dentro do try
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    // Ler o cabeçalho usando BufferedReader
                    String headerLine = reader.readLine();

                    // `readLine` returns null only when the stream has no lines at all.
                    if (headerLine == null) {
                        AppLogger.w("CsvImportManager", "Empty CSV file - no header");
                        if (csvImporter.tracker != null) {
                            csvImporter.tracker.showError("Empty CSV file");
                        }
                        return;
                    }

                    AppLogger.d("CsvImportManager", "CSV header: " + headerLine);

                    String[] headers = CsvImportManager.parseCsvLine(headerLine);

                    if (headers.length == 0) {
                        AppLogger.w("CsvImportManager", "Invalid CSV header - no columns");
                        if (csvImporter.tracker != null) {
                            csvImporter.tracker.showError("Invalid CSV header");
                        }
                        return;
                    }

                    AppLogger.d("CsvImportManager", "Headers found: " + headers.length + " columns");

                    // Null means the header matched none of the three known column sets, which are
                    // logged below to help diagnose the mismatch.
                    String tableType = CsvImportManager.detectTableType(headers);

                    if (tableType == null) {
                        AppLogger.w("CsvImportManager", "Unknown CSV format - cannot match to DEVICES, HEART_RATE_SAMPLES, or HRV_SAMPLES");
                        AppLogger.d("CsvImportManager", "Expected DEVICE columns: " + CsvImportManager.DEVICE_HEADERS);
                        AppLogger.d("CsvImportManager", "Expected HEART_RATE columns: " + CsvImportManager.HEART_RATE_HEADERS);
                        AppLogger.d("CsvImportManager", "Expected HRV columns: " + CsvImportManager.HRV_HEADERS);
                        if (csvImporter.tracker != null) {
                            csvImporter.tracker.showError("Unknown CSV format - cannot match to DEVICES, HEART_RATE_SAMPLES, or HRV_SAMPLES");
                        }
                        return;
                    }

                    AppLogger.i("CsvImportManager", "Detected table type: " + tableType);

                    // Passar o BufferedReader para os métodos de importação
                    int rowsImported = 0;

                    // The reader is already past the header, so each import method sees only data
                    // rows and uses `headers` to map columns. A type string outside these cases
                    // would leave the count at 0.
                    switch (tableType) {
                        case "HEART_RATE_SAMPLES":
                            rowsImported = csvImporter.importHeartRateSamples(reader, headers);
                            break;
                        case "HRV_SAMPLES":
                            rowsImported = csvImporter.importHrvSamples(reader, headers);
                            break;
                        case "DEVICES":
                            rowsImported = csvImporter.importDevices(reader, headers);
                            break;
                    }

                    AppLogger.i("CsvImportManager", "Import completed for " + tableType + ". Rows imported: " + rowsImported);

                    // Timestamps are reset and a result is shown only when at least one row was
                    // stored. Zero rows is reported as an error instead.
                    if (rowsImported > 0) {
                        csvImporter.resetTimestamps();
                        BackupImporter tracker = csvImporter.tracker;
                        if (tracker != null) {
                            // The result task runs on the tracker's activity, which is the same
                            // `act2` passed to the tracker's constructor.
                            ImportResultTask resultTask = new ImportResultTask(tracker, (Uri) tracker.uri, rowsImported);
                            ((MainActivity) tracker.activity).runOnUiThread(resultTask);
                        }
                    } else {
                        AppLogger.notice("CsvImportManager", "No valid rows found in file");
                        if (csvImporter.tracker != null) {
                            csvImporter.tracker.showError("No valid rows found in file");
                        }
                    }

                } catch (Exception e) {
                    AppLogger.e("CsvImportManager", "CSV import error", e);
                    if (csvImporter.tracker != null) {
                        csvImporter.tracker.showError("Import failed: " + e.getMessage());
                    }
                } finally {
                    // Fechar o BufferedReader (fecha também o InputStream por baixo)
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        // A failure while closing is only logged, so it cannot replace the outcome
                        // already reported.
                        AppLogger.e("CsvImportManager", "Error closing reader", e);
                    }
                }
        }
    }
}
