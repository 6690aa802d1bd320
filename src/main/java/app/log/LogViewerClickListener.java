/*
 * Handles the log viewer's four buttons, chosen by the id given at construction. Id 0 copies the
 * filtered, formatted log to the clipboard, 1 offers it through a share chooser, and 2 starts a
 * background export with LogExportTask. Any other id clears the shared buffer and has every
 * registered viewer reload. Copy and share format the text on the UI thread inside onClick, so
 * their cost grows with the number of matching entries.
 */
package app.log;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.logging.LogViewerActivity;

public final class LogViewerClickListener implements View.OnClickListener {
    public final int id;
    public final LogViewerActivity activity;

    public LogViewerClickListener(LogViewerActivity logViewerActivity, int id) {
        this.id = id;
        this.activity = logViewerActivity;
    }

    @Override
    public final void onClick(View addTaskId) {
        final int id2 = this.id;
        final LogViewerActivity logViewerActivity = this.activity;
        if (id2 == 0) {
            // Uses the activity's current level and search query, so the clipboard gets exactly
            // what the filter shows, newest first.
            String contents = AppLogger.formatEntries(AppLogger.filterEntries(logViewerActivity.selectedLevel, logViewerActivity.searchQuery));
            ClipboardManager clipboard = (ClipboardManager) logViewerActivity.getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText("App Logs", contents);
            clipboard.setPrimaryClip(clip);
        } else if (id2 == 1) {
            String contents = AppLogger.formatEntries(AppLogger.filterEntries(logViewerActivity.selectedLevel, logViewerActivity.searchQuery));
            // ACTION_SEND with text/plain lets any app that accepts plain text receive the log as
            // the message body, with the share subject as its title.
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.SUBJECT", logViewerActivity.getString(R.string.share_subject));
            shareIntent.putExtra("android.intent.extra.TEXT", contents);
            logViewerActivity.startActivity(Intent.createChooser(shareIntent, logViewerActivity.getString(R.string.share_chooser_title)));
        } else if (id2 == 2) {
            int index = LogViewerActivity.INITIAL_INDEX;
            // The export runs on a new thread to keep file I/O off the UI thread; the task posts
            // its result back through runOnUiThread.
            new Thread(new LogExportTask(logViewerActivity, 2)).start();
        } else {
            int index = LogViewerActivity.INITIAL_INDEX;
            CopyOnWriteArrayList arrayList = AppLogger.entries;
            // Clearing under the same lock that addEntry and filterEntries take keeps it from
            // interleaving with their add-and-trim or scan.
            synchronized (arrayList) {
                arrayList.clear();
            }
            // Each listener is cast to LogViewerActivity and told to reload on its own UI thread,
            // because every open viewer shows the same cleared buffer.
            for (Object logListenerRecord : AppLogger.listeners) {
                final LogViewerActivity logViewerActivity2 = (LogViewerActivity) logListenerRecord;
                logViewerActivity2.runOnUiThread(new LogExportTask(logViewerActivity2, 1));
            }
            logViewerActivity.loadLogs();
        }
    }
}
