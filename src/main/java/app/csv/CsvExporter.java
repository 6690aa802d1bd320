/*
 * Supports CSV export with two pieces. A static row writer turns a string array into one quoted,
 * comma-separated line. An instance method creates a text/csv entry in the shared Downloads
 * collection and returns the Uri that output is written through. Each exporter keeps the database
 * manager and application context it was built with, but writeCsvRow needs no instance.
 */
package app.csv;

import app.database.DatabaseManager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.cydarel.paiesque.MainActivity;

public final class CsvExporter {

    public final DatabaseManager database;
    public final Context context;
    
    /**
     * Built with Arrays.asList, so the list is fixed-size and keeps the order shown; add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> tableNames = Arrays.asList(
            "devices",
            "heart_rate_samples",
            "hrv_samples",
            "daily_training_metrics",
            "daily_rhr",
            "daily_hrv",
            "calculation_tracker",
            "app_preferences");

    public CsvExporter(MainActivity activity, DatabaseManager database) {
        // Only the application context is kept, so the exporter does not hold on to the activity
        // itself.
        this.context = activity.getApplicationContext();
        this.database = database;
    }


    /**
     * Writes one CSV row; values containing commas, quotes or newlines are quoted, null values stay empty.
     */
    public static void writeCsvRow(OutputStreamWriter w, String[] vals) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            if (i > 0) sb.append(',');
            String v = vals[i];
            // The separator is already appended, so a null value leaves an empty field; for
            // example {"a", null, "b"} gives a,,b.
            if (v == null) continue;
            if (v.contains(",") || v.contains("\"") || v.contains("\n")) {
                // Embedded quotes are doubled inside the surrounding quotes, so say "hi" is
                // written as "say ""hi""".
                sb.append('"').append(v.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(v);
            }
        }
        sb.append('\n');
        w.write(sb.toString());
    }

    /** Create a MediaStore row in Downloads/Paiesque and return its Uri. */
    public final Uri createDownloadUri(String fileName) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
        // RELATIVE_PATH and MediaStore.Downloads need API level 29 or later.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/Paiesque");
        // ContentResolver.insert can return null when the row cannot be created, so callers must
        // check the Uri before opening a stream.
        return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    }
}
