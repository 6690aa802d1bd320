/*
 * Imports one CSV file from a content URI into the database through CsvImporter. The header line
 * picks the target table via detectFormat, and the matching import method reads the remaining
 * lines from the same reader. Outcomes go through a ContentHelper built from the counts and errors
 * arrays passed in: failures are reported with setFirstString and a positive row count is written
 * into the helper's primary array. call returns true when errors[0] is still null at the end, and
 * the reader is closed in every case.
 */
package app.background;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import app.core.ContentHelper;
import app.csvimport.CsvImporter;
import app.log.AppLogger;
import app.trends.PaiesqueDbManager;

import org.cydarel.paiesque.MainActivity;

public final class CsvImportTask implements Callable {
    public final MainActivity activity;
    public final int[] counts;
    public final String[] errors;
    public final Uri uri;

    public CsvImportTask(Uri uri, MainActivity mainActivity, int[] counts, String[] errors) {
        this.activity = mainActivity;
        this.counts = counts;
        this.errors = errors;
        this.uri = uri;
    }

    @Override
    public final Object call() {
        int[] menuItemIds = MainActivity.menuItemIds;
        MainActivity outer = this.activity;
        // Created before the try, so an exception here, such as a failed cast of dbManager, leaves
        // call without recording an error message.
        CsvImporter importer = new CsvImporter((PaiesqueDbManager) outer.appContainer.dbManager, outer);
        // The helper wraps the same counts and errors arrays this task received, so whoever holds
        // them sees what the importer records.
        importer.activityHost = new ContentHelper(outer, this.counts, this.errors);
        ContentResolver resolver = outer.getContentResolver();
        Uri uri = this.uri;
        AppLogger.debug("CsvImportManager", "Starting CSV import: " + uri);
        // Stays null unless the stream opens; the finally block closes it only when set.
        BufferedReader reader = null;
        try {
            try {
                InputStream stream = resolver.openInputStream(uri);
                // ContentResolver.openInputStream can return null instead of throwing; that case
                // is reported as an error without reading.
                if (stream == null) {
                    AppLogger.error("CsvImportManager", "Cannot open file - inputStream is null");
                    if (importer.activityHost != null) {
                        importer.activityHost.setFirstString("Cannot open file");
                    }
                } else {
                    reader = new BufferedReader(new InputStreamReader(stream));
                    String headerLine = reader.readLine();
                    // A null first line means the file has no content at all.
                    if (headerLine == null) {
                        AppLogger.error("CsvImportManager", "Empty CSV file - no header");
                        if (importer.activityHost != null) {
                            importer.activityHost.setFirstString("Empty CSV file");
                        }
                    } else {
                        AppLogger.debug("CsvImportManager", "CSV header: " + headerLine);
                        String[] columns = CsvImporter.splitCsvLine(headerLine);
                        if (columns.length == 0) {
                            AppLogger.error("CsvImportManager", "Invalid CSV header - no columns");
                            if (importer.activityHost != null) {
                                importer.activityHost.setFirstString("Invalid CSV header");
                            }
                        } else {
                            AppLogger.debug("CsvImportManager", "Headers found: " + columns.length + " columns");
                            // detectFormat returns null when the header matches no known column
                            // set, and then nothing is imported.
                            String table = CsvImporter.detectFormat(columns);
                            if (table == null) {
                                AppLogger.error("CsvImportManager", "Unknown CSV format - cannot match to DEVICES, HEART_RATE_SAMPLES, or HRV_SAMPLES");
                                AppLogger.debug("CsvImportManager", "Expected DEVICE columns: " + String.valueOf(CsvImporter.deviceColumns));
                                AppLogger.debug("CsvImportManager", "Expected HEART_RATE columns: " + String.valueOf(CsvImporter.heartRateColumns));
                                AppLogger.debug("CsvImportManager", "Expected HRV columns: " + String.valueOf(CsvImporter.hrvColumns));
                                if (importer.activityHost != null) {
                                    importer.activityHost.setFirstString("Unknown CSV format - cannot match to DEVICES, HEART_RATE_SAMPLES, or HRV_SAMPLES");
                                }
                            } else {
                                AppLogger.info("CsvImportManager", "Detected table type: " + table);
                                // The reader has already consumed the header, so each import
                                // method sees only data rows; an unexpected table name yields 0,
                                // which is reported below as no valid rows.
                                int imported = switch (table) {
                                    case "DEVICES" -> importer.importDevices(reader, columns);
                                    case "RECORDING_CSV" -> importer.importRecordings(reader, columns);
                                    case "HEART_RATE_SAMPLES" -> importer.importHeartRates(reader, columns);
                                    case "HRV_SAMPLES" -> importer.importHrv(reader, columns);
                                    default -> 0;
                                };
                                AppLogger.info("CsvImportManager", "Import completed for " + table + ". Rows imported: " + imported);
                                // resetTimestamps runs only when at least one row was imported.
                                if (imported > 0) {
                                    importer.resetTimestamps();
                                    if (importer.activityHost != null) {
                                        ((int[]) importer.activityHost.primary)[0] = imported;
                                    }
                                } else {
                                    AppLogger.warn("CsvImportManager", "No valid rows found in file");
                                    if (importer.activityHost != null) {
                                        importer.activityHost.setFirstString("No valid rows found in file");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception error) {
                // Every exception from opening, reading or importing ends here; a null message
                // produces the text "Import failed: null".
                AppLogger.error("CsvImportManager", "CSV import error", error);
                if (importer.activityHost != null) {
                    importer.activityHost.setFirstString("Import failed: " + error.getMessage());
                }
            }
            // Succeeds when no error message was recorded
            return errors[0] == null;
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and stream; a close error
            // is only logged and does not change the returned result.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception closeError) {
                    AppLogger.error("CsvImportManager", "Error closing reader", closeError);
                }
            }
        }
    }
}
