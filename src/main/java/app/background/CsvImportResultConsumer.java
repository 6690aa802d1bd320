/*
 * Handles the Boolean outcome of a CSV import using arrays shared with the import: counts[0] holds
 * the imported row count and errors[0] the failure text. Success shows a long toast with the row
 * count and file name, then reloads devices; failure shows the recorded error.
 */
package app.background;

import android.net.Uri;
import android.widget.Toast;

import java.util.function.Consumer;

import org.cydarel.paiesque.MainActivity;

public final class CsvImportResultConsumer implements Consumer {
    public final MainActivity activity;
    public final Uri uri;
    public final int[] counts;
    public final String[] errors;

    public CsvImportResultConsumer(Uri uri, MainActivity mainActivity, int[] counts, String[] errors) {
        this.activity = mainActivity;
        this.uri = uri;
        this.counts = counts;
        this.errors = errors;
    }

    @Override
    public final void accept(Object obj) {
        boolean success = ((Boolean) obj).booleanValue();
        int[] menuItemIds = MainActivity.menuItemIds;
        MainActivity mainActivity = this.activity;
        if (success) {
            String lastPathSegment = this.uri.getLastPathSegment();
            if (lastPathSegment == null) {
                // getLastPathSegment returns null for a URI without path segments.
                lastPathSegment = "CSV file";
            }
            Toast.makeText(mainActivity, "Imported " + this.counts[0] + " rows from " + lastPathSegment, 1).show();
            mainActivity.loadDevices(new ActivityActionTask(mainActivity, 6));
            return;
        }
        String err = this.errors[0];
        // errors[0] can still be null here, so the text points to the logs instead.
        Toast.makeText(mainActivity, "CSV import failed: " + (err != null ? err : "see logs"), 1).show();
    }
}
