package app.chat;

import android.os.Handler;
import android.os.Looper;

import db.p_2;

import s3.d1_2;
import s3.y0_2;

/**
 * Polls transformer progress every 500 ms on the handler and reschedules itself until cancelled[0]
 * is set.
 */
public final class VideoProgressPoller implements Runnable {

    public final boolean[] cancelled;

    public final y0_2 transformer;

    public final p_2 progress;

    public final ProgressListener listener;

    public final Handler handler;

    public VideoProgressPoller(boolean[] cancelledArr, y0_2 transformer, p_2 progress, ProgressListener listener, Handler handler) {
        this.cancelled = cancelledArr;
        this.transformer = transformer;
        this.progress = progress;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void run() {
        p_2 progress = this.progress;
        // The cancel flag is checked before anything else, so setting it ends the polling chain.
        if (this.cancelled[0]) {
            return;
        }
        y0_2 transformer = this.transformer;
        // The transformer may only be read on its own looper thread. Any other thread throws here.
        if (Looper.myLooper() != transformer.i_2) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        int state = transformer.s;
        int progressState = 1;
        // States 1–4 map to 3, states 5 and 6 keep 1, and a missing or flagged exporter gives 0.
        boolean isInState = state == 1 || state == 2 || state == 3 || state == 4;
        if (isInState) {
            progressState = 3;
        } else if (state != 5 && state != 6) {
            d1_2 exporter = transformer.o;
            if (exporter == null) {
                progressState = 0;
            } else if (exporter.x) {
                progressState = 0;
            } else {
                // The value is read under the exporter's lock, and progress.b is updated only in
                // state 2.
                synchronized (exporter.q) {
                    progressState = exporter.v;
                    if (progressState == 2) {
                        progress.b = exporter.w;
                    }
                }
            }
        }
        // Only state 2 reports, with text like "Converting video · 42 %".
        if (progressState == 2) {
            ProgressListener progressListener = this.listener;
            StringBuilder sb = new StringBuilder("Converting video · ");
            sb.append(progress.b);
            sb.append(" %");
            progressListener.showProgress(progress.b, sb.toString());
        }
        this.handler.postDelayed(this, 500L);
    }
}
