package app.analysis;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

import app.sharing.HistorySharingHelper;
import app.sharing.SharedRecordingRepository;

/**
 * Runs on the UI thread when one device of a history sync has finished; the last of them runs
 * onDone. generation is the repository's sync generation when the sync started: a device sync
 * stops early once a newer generation begins.
 */
public final class RemoteSyncCallback implements Runnable {
    public final HistorySharingHelper helper;
    public final SharedRecordingRepository repository;
    public final int generation;
    public final AtomicInteger remaining;
    public final Runnable onDone;

    public RemoteSyncCallback(HistorySharingHelper helper, SharedRecordingRepository repository, int generation,
                              AtomicInteger remaining, Runnable onDone) {
        this.helper = helper;
        this.repository = repository;
        this.generation = generation;
        this.remaining = remaining;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        if (remaining.decrementAndGet() == 0) {
            ((Activity) helper.context).runOnUiThread(onDone);
        }
    }
}
