/*
 * Polls a media3 Transformer and passes the conversion percentage to a ProgressListener every 500
 * ms, until a shared cancel flag is set. Each run posts itself again on the handler.
 */
package app.chat;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

public final class VideoProgressPoller implements Runnable {

    public final boolean[] cancelled;

    public final Transformer transformer;

    public final ProgressHolder progress;

    public final ProgressListener listener;

    public final Handler handler;

    public VideoProgressPoller(boolean[] cancelledArr, Transformer transformer, ProgressHolder progress, ProgressListener listener, Handler handler) {
        this.cancelled = cancelledArr;
        this.transformer = transformer;
        this.progress = progress;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void run() {
        ProgressHolder progress = this.progress;
        // The one-element array lets the owner set the flag after construction. Once it is true,
        // this run returns without posting again, which ends the chain.
        if (this.cancelled[0]) {
            return;
        }
        // Must run on the transformer's looper thread; getProgress throws otherwise. It fills
        // progress.progress only when it reports PROGRESS_STATE_AVAILABLE (2).
        int progressState = this.transformer.getProgress(progress);
        if (progressState == Transformer.PROGRESS_STATE_AVAILABLE) {
            ProgressListener progressListener = this.listener;
            StringBuilder sb = new StringBuilder("Converting video · ");
            // For example, 42 gives the text Converting video · 42 %.
            sb.append(progress.progress);
            sb.append(" %");
            progressListener.showProgress(progress.progress, sb.toString());
        }
        // The poll is posted again even when progress is unavailable, so polling goes on until
        // cancelled.
        this.handler.postDelayed(this, 500L);
    }
}
