package app.sync;

import app.analysis.UiActionTask;
import app.concurrent.AppExecutors;
import app.sharing.HistorySharingHelper;
import app.sharing.SharedRecordingRepository;

/**
 * Starts the history sync of shared recordings (UiActionTask action 3): the group index is read
 * and every device file not yet known (or all of them with includeKnown) is downloaded into the
 * shared tables. onDone runs on the UI thread once every device has finished.
 */
public final class ShareSyncClient {
    /** Sync state of the analysis screen: known owner|name keys and per-file import times. */
    public final HistorySharingHelper repository;
    public final SharedRecordingRepository shared;

    public ShareSyncClient(HistorySharingHelper repository, SharedRecordingRepository shared) {
        this.repository = repository;
        this.shared = shared;
    }

    public void refresh(boolean includeKnown, Runnable onDone) {
        AppExecutors.getInstance().background.execute(
                new UiActionTask(repository, onDone, includeKnown, shared));
    }
}
