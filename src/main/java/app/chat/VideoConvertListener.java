package app.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.transformer.Transformer;

import java.io.File;

import app.concurrent.AppExecutors;
import app.healthconnect.AppUtils;
import app.log.AppLogger;
import app.trends.ActionTask;

/**
 * Outcome of a video conversion (ActionTask 14). Either outcome sets done[0], which ends the
 * progress polling. A finished file is attached in the background (ActionTask's default kind),
 * which reports the message or the failure on the main thread; a failed conversion drops the
 * partial file and reports "Could not convert this video".
 */
public final class VideoConvertListener implements Transformer.Listener {
    public final boolean[] done;
    public final Context context;
    public final ChatMessage attachment;
    public final File outputFile;
    public final ProgressListener listener;

    public VideoConvertListener(boolean[] done, Context context, ChatMessage attachment, File outputFile, ProgressListener listener) {
        this.done = done;
        this.context = context;
        this.attachment = attachment;
        this.outputFile = outputFile;
        this.listener = listener;
    }

    @Override
    public void onCompleted(Object composition, Object exportResult) {
        done[0] = true;
        AppExecutors.get().background.execute(new ActionTask(context, attachment, outputFile, listener, 15));
    }

    @Override
    public void onError(Object composition, Object exportResult, Exception exportException) {
        done[0] = true;
        AppLogger.warn("MediaPrep", "video conversion failed: " + (exportException == null ? "" : exportException.getMessage()));
        AppUtils.deleteMediaFiles(context, attachment);
        new Handler(Looper.getMainLooper()).post(new ProgressMessageTask(listener, 3));
    }
}
