package app.chat;

import android.net.Uri;
import android.widget.Toast;

import app.concurrent.AppExecutors;
import app.log.AppLogger;

import org.cydarel.paiesque.chat.ChatActivity;

/**
 * Receives the preparation of a picked or shot attachment (ActionTask 13) on the UI thread:
 * progress goes to the chat's status box; the prepared attachment goes on to the size and quota
 * check (MessageTask 1) and the send dialog; an error hides the box and is shown as a toast.
 * Kind 27 is the chat screen's.
 */
public final class LoadResult implements ProgressListener {
    public final ChatActivity activity;
    public final Uri source;
    public final int kind;

    public LoadResult(ChatActivity activity, Uri source, int kind) {
        this.activity = activity;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void showProgress(int progress, String stage) {
        activity.showPrepStatus(progress, stage);
    }

    @Override
    public void showError(ChatMessage message, String error) {
        activity.showPrepStatus(0, null);
        if (error != null || message == null) {
            AppLogger.warn("ChatActivity", "attachment not prepared: " + source + ": " + error);
            Toast.makeText(activity, error != null ? error : "Could not read this file", Toast.LENGTH_LONG).show();
            return;
        }
        AppExecutors.get().background.execute(new MessageTask(activity, message, 1));
    }
}
