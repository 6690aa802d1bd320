/*
 * Handles the two buttons of a dialog about an interrupted recording, chosen by mode. Mode 0
 * reopens the cache file on the clicking thread, asks the repository to save through
 * whenCacheReady(null) and shows "Recording saved". Other modes hand a RepositoryTask with mode 0
 * to the repository's executor and show "Recording discarded" without waiting for it to run.
 */
package app.background;

import android.content.DialogInterface;
import android.widget.Toast;

import app.device.RecordingRepository;
import app.device.RepositoryTask;
import java.util.concurrent.Executor;

import org.cydarel.paiesque.MainActivity;

public final class RecordingDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final RecordingRepository recording;

    public RecordingDialogListener(MainActivity mainActivity, RecordingRepository activityRecording, int index) {
        this.mode = index;
        this.activity = mainActivity;
        this.recording = activityRecording;
    }

    /**
     * The repository of this start has no cache open: the interrupted recording's cache file is
     * opened and its latest session becomes the session that whenCacheReady saves.
     */
    static void openLeftCache(RecordingRepository recording) {
        android.content.Context context = (android.content.Context) recording.appContext;
        java.io.File file = new java.io.File(context.getCacheDir(), "recording_cache.db");
        app.device.ChatDatabaseHelper helper = new app.device.ChatDatabaseHelper(context, file.getAbsolutePath());
        // Only the newest session_id is read: rows are sorted by timestamp descending with limit
        // 1, and try-with-resources closes the cursor either way.
        try (android.database.Cursor cursor = helper.getReadableDatabase().query("cache_samples", new String[]{"session_id"},
                null, null, null, null, "timestamp DESC", "1")) {
            if (cursor.moveToFirst()) {
                // With a row found, the helper is kept open and handed to the repository along
                // with the file and session.
                recording.cacheDbHelper = helper;
                recording.cacheFile = file;
                recording.sessionId = cursor.getString(0);
            } else {
                // An empty cache leaves the repository fields as they were and closes the helper.
                helper.close();
            }
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                int[] menuItemIds = MainActivity.menuItemIds;
                openLeftCache(this.recording);
                this.recording.whenCacheReady(null);
                Toast.makeText(this.activity, "Recording saved", 0).show();
                break;
            }
            default: {
                int[] menuItemIds = MainActivity.menuItemIds;
                ((Executor) this.recording.executor).execute(new RepositoryTask(this.recording, 0));
                Toast.makeText(this.activity, "Recording discarded", 0).show();
                break;
            }
        }
    }
}
