/*
 * Writes one database table to a CSV file in Downloads/Paiesque. exportTable queries the table
 * joined with device columns and returns early for an empty result. Only then does it create a
 * MediaStore entry through createDownloadUri, so empty tables leave no file. Each row goes through
 * getCellString and writeCsvRow, with progress sent to progressListener every 20000 rows.
 * closeQuietly releases the cursor and writer on every exit path. The boolean result is true for a
 * written or skipped table and false on any failure.
 */
package app.csvimport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.core.DeviceDao;
import app.log.AppLogger;
import app.trends.PaiesqueDbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.cydarel.paiesque.MainActivity;

/**
 * Exports database tables as CSV files into the Downloads folder.
 */
public final class CsvExportManager {
    public final Context context;
    public final PaiesqueDbManager repository;
    /**
     * Optional; when null, exportTable writes without reporting progress.
     */
    public DeviceDao progressListener;

    /**
     * Arrays.asList returns a fixed-size list: add or remove throws UnsupportedOperationException.
     */
    public static final List<String> EXPORT_TABLES = Arrays.asList(
            "devices",
            "heart_rate_samples",
            "hrv_samples",
            "daily_training_metrics",
            "daily_rhr",
            "daily_hrv",
            "calculation_tracker",
            "app_preferences"
    );

    public CsvExportManager(MainActivity mainActivity, PaiesqueDbManager repository) {
        // The application context is kept rather than the activity itself, so the manager holds no
        // activity reference.
        this.context = mainActivity.getApplicationContext();
        this.repository = repository;
    }

    /**
     * Safe CSV cell string conversion.
     */
    public static String getCellString(Cursor cursor, int index) {
        // SQL NULL becomes an empty cell, the same output as an empty string.
        if (cursor.isNull(index)) return "";

        int type = cursor.getType(index);
        switch (type) {
            // Blob bytes are not exported, only a placeholder; floats use String.valueOf(double),
            // so 72.5 gives "72.5" and 0.0001 gives "1.0E-4".
            case Cursor.FIELD_TYPE_BLOB:
                return "[BLOB]";
            case Cursor.FIELD_TYPE_INTEGER:
                return String.valueOf(cursor.getLong(index));
            case Cursor.FIELD_TYPE_FLOAT:
                return String.valueOf(cursor.getDouble(index));
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            default:
                return "";
        }
    }

    /**
     * Writes a single CSV row to the file stream.
     */
    public static void writeCsvRow(OutputStreamWriter writer, String[] values) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // A separator precedes every field after the first, so a null value still keeps its
            // column as an empty field.
            if (i > 0) sb.append(',');
            String value = values[i];
            if (value != null) {
                // A field containing a comma, quote or newline is quoted and its quotes doubled:
                // He said "hi" becomes "He said ""hi""".
                if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
                    sb.append('"').append(value.replace("\"", "\"\"")).append('"');
                } else {
                    sb.append(value);
                }
            }
        }
        // Rows end with a bare \n.
        sb.append('\n');
        writer.write(sb.toString());
    }

    /**
     * Helper to safely close cursors and streams.
     */
    public static void closeQuietly(Cursor cursor, OutputStreamWriter writer) {
        // Each close is attempted on its own, so a failing cursor close still lets the writer
        // close; closing the OutputStreamWriter also closes the stream under it.
        if (cursor != null) try {
            cursor.close();
        } catch (Exception ignored) {
        }
        if (writer != null) try {
            writer.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Helper to prepare the file URI via MediaStore.
     */
    public final Uri createDownloadUri(String filename) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
        // MediaStore.Downloads and RELATIVE_PATH need Android 10 (API 29) or later; insert returns
        // null when the entry cannot be made, which exportTable checks.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Paiesque");
        return context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Generic table exporter.
     */
    public final boolean exportTable(SQLiteDatabase db, String tableName, String dateSuffix) {
        // The LEFT JOIN keeps rows with no matching device, leaving its four columns empty. The
        // table must have a DEVICE_ID column, or rawQuery throws and the catch returns false.
        String query = "SELECT s.*, d.NAME, d.MANUFACTURER, d.MODEL, d.PACKAGE_NAME FROM " + tableName + " s LEFT JOIN devices d ON s.DEVICE_ID = d._id";
        Cursor cursor = null;
        OutputStreamWriter opWriter = null;

        try {
            cursor = db.rawQuery(query, null);
            // An empty table counts as success, and because the file is created only after this
            // check, no empty CSV appears.
            if (cursor == null || cursor.getCount() == 0) {
                AppLogger.debug("CsvExportManager", "Table " + tableName + " is empty, skipping");
                return true;
            }

            String[] columnNames = cursor.getColumnNames();

            // MediaStore Setup
            String filename = "Paiesque_" + tableName + "_" + dateSuffix + ".csv";
            Uri uri = createDownloadUri(filename);
            // A null URI or stream returns false; the finally block still closes the cursor.
            if (uri == null) return false;

            OutputStream os = context.getContentResolver().openOutputStream(uri);
            if (os == null) return false;
            opWriter = new OutputStreamWriter(os, "UTF-8");

            writeCsvRow(opWriter, columnNames);
            int totalRows = cursor.getCount();
            int count = 0;
            // Progress fires on each multiple of 20000: 45000 rows report at 20000 and 40000, and
            // the final count is not reported.
            int reportInterval = 20000;
            while (cursor.moveToNext()) {
                String[] values = new String[columnNames.length];
                for (int i = 0; i < columnNames.length; i++) {
                    values[i] = getCellString(cursor, i);
                }
                writeCsvRow(opWriter, values);
                count++;
                if (count % reportInterval == 0) {
                    DeviceDao listener = progressListener;
                    if (listener != null) listener.reportProgress(count, totalRows);
                }
            }

            opWriter.flush();
            return true;

        } catch (Exception e) {
            AppLogger.error("CsvExportManager", "Error exporting sample table " + tableName, e);
            return false;
        } finally {
            closeQuietly(cursor, opWriter);
        }
    }

}
