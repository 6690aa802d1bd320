/*
 * Runs one of three log-viewer jobs, chosen by the id given at construction, on whichever thread
 * runs it. Id 0 filters the buffer with the activity's level and query and posts the result back
 * to the UI thread. Id 1 asks the activity to reload. Any other id writes the filtered, formatted
 * log to a timestamped text file and posts either the file or the IOException back to the UI
 * thread.
 */
package app.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.dispatch.EventDispatcher;

import org.cydarel.paiesque.logging.LogViewerActivity;

public final class LogExportTask implements Runnable {
    public final int i;
    public final LogViewerActivity logViewerActivity;

    public LogExportTask(LogViewerActivity logViewerActivity, int id) {
        this.i = id;
        this.logViewerActivity = logViewerActivity;
    }

    @Override
    public final void run() {
        final LogViewerActivity logViewerActivity;
        logViewerActivity = this.logViewerActivity;
        switch (this.i) {
            case 0:
                // Filtering takes the buffer lock and scans every entry, so running it off the UI
                // thread keeps a large buffer from stalling the screen.
                ArrayList arrayList = AppLogger.filterEntries(logViewerActivity.selectedLevel, logViewerActivity.searchQuery);
                logViewerActivity.runOnUiThread(new EventDispatcher(logViewerActivity, 18, arrayList));
                break;
            case 1:
                int locatePlayerMax = LogViewerActivity.INITIAL_INDEX;
                // Runs on whatever thread calls run; LogViewerClickListener posts this case
                // through runOnUiThread.
                logViewerActivity.loadLogs();
                break;
            default:
                String contents = AppLogger.formatEntries(AppLogger.filterEntries(logViewerActivity.selectedLevel, logViewerActivity.searchQuery));
                try {
                    String string3 = "yyyyMMdd_HHmmss";
                    Locale locale = Locale.getDefault();
                    String timestamp = new SimpleDateFormat(string3, locale).format(new Date());
                    // The name carries local time to the second, as paiesque_logs_ followed by
                    // yyyyMMdd_HHmmss. Two exports in the same second target the same file, and
                    // the second overwrites the first.
                    String fileName = "paiesque_logs_" + timestamp + ".txt";
                    File localFile = logViewerActivity.getExternalFilesDir(null);
                    File outputFile = new File(localFile, fileName);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                        // getBytes uses the platform default charset, and try-with-resources
                        // closes the stream even when the write throws.
                        fileOutputStream.write(contents.getBytes());
                    }
                    logViewerActivity.runOnUiThread(new EventDispatcher(logViewerActivity, 19, outputFile));
                } catch (IOException e) {
                    logViewerActivity.runOnUiThread(new EventDispatcher(logViewerActivity, 16, e));
                    // The failure is also recorded through AppLogger, so it appears in the buffer
                    // the user was trying to export.
                    AppLogger.error("LogViewerActivity", "Failed to save logs to file", e);
                }
        }
    }
}
