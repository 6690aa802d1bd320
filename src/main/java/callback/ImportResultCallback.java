/*
 * Turns a picked document into an import run. onActivityResult moves the work onto the io
 * executor. importFile reads the header line to choose the importer for the table it names, then
 * feeds that importer the rest of the reader. The row count or the exception becomes a localized
 * message, which is posted back to the UI thread for the activity's message view.
 */
package callback;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.concurrent.AppExecutors;
import app.csvimport.CsvImporter;
import app.log.AppLogger;
import app.trends.PaiesqueDbManager;

import org.cydarel.paiesque.ImportActivity;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

/**
 * The file the import screen's picker returns. A CSV file of devices, recordings, heart rates or
 * HRV is imported on the io executor, the same way as the main screen's CSV import; the outcome
 * replaces the screen's message. A cancelled pick (null) does nothing.
 */
public final class ImportResultCallback implements ActivityResultCallback<Uri> {
    public final ImportActivity activity;

    public ImportResultCallback(ImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Uri uri) {
        if (uri == null) {
            return;
        }
        // Database and file work stays off the main thread, so the callback returns at once and
        // the message arrives later.
        AppExecutors.getInstance().ioExecutor.execute(() -> {
            String message;
            try {
                int rows = importFile(uri);
                // Zero rows counts as an error, not as an empty success. That covers a recognized
                // header with no usable lines and a table name the switch does not list.
                message = rows > 0 ? activity.getString(R.string.legacy_import_done, rows)
                        : activity.getString(R.string.import_error, "No valid rows found in file");
            } catch (Exception e) {
                AppLogger.error("ImportActivity", "Import of " + uri + " failed", e);
                message = activity.getString(R.string.import_error, e.getMessage());
            }
            // message is assigned in more than one branch, so the lambda cannot capture it; this
            // effectively final copy can be captured.
            String shown = message;
            // Views may only be touched on the UI thread, hence the post back through the
            // activity.
            activity.runOnUiThread(() -> activity.messageView.setText(shown));
        });
    }

    /** Rows imported from the file; the timestamps are reset when there was at least one. */
    public int importFile(Uri uri) throws Exception {
        PaiesqueDbManager dbManager = (PaiesqueDbManager) ((PaiesqueApplication) activity.getApplication()).dataManager.dbManager;
        CsvImporter importer = new CsvImporter(dbManager, activity);
        InputStream stream = activity.getContentResolver().openInputStream(uri);
        if (stream == null) {
            throw new IOException("Cannot open file");
        }
        // Closing the reader also closes the stream opened above. Decoding uses the platform
        // default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String headerLine = reader.readLine();
            if (headerLine == null) {
                throw new IOException("Empty CSV file");
            }
            // The header alone decides the format. The importer methods read on from the reader's
            // current position, so they see only the data lines.
            String[] columns = CsvImporter.splitCsvLine(headerLine);
            String table = CsvImporter.detectFormat(columns);
            if (table == null) {
                throw new IOException("Unknown CSV format");
            }
            int imported = switch (table) {
                case "DEVICES" -> importer.importDevices(reader, columns);
                case "RECORDING_CSV" -> importer.importRecordings(reader, columns);
                case "HEART_RATE_SAMPLES" -> importer.importHeartRates(reader, columns);
                case "HRV_SAMPLES" -> importer.importHrv(reader, columns);
                default -> 0;
            };
            // Timestamps are reset only when rows arrived; with zero rows the stored timestamps
            // stay as they were.
            if (imported > 0) {
                importer.resetTimestamps();
            }
            return imported;
        }
    }
}
