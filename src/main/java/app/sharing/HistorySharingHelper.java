package app.sharing;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import app.analysis.BackgroundImportTask;
import app.analysis.ImportTask;
import app.analysis.RemoteSyncCallback;
import app.analysis.UiActionTask;
import app.concurrent.AppExecutors;
import app.crypto.SignedEnvelope;
import app.log.AppLogger;
import media.store.MediaEntry;
import media.store.MediaFileRef;

/**
 * History sync of the analysis screen's shared devices. One instance per screen
 * (AnalysisSessionController2 fills it): context is the AnalysisActivity, store the
 * "ownerId|entryName" keys of the devices whose files are being synced right now, holder the
 * newest live-session time imported per "ownerId|device name".
 */
public final class HistorySharingHelper {
    public Context context;
    public HashSet<String> store;
    public ConcurrentHashMap<String, Long> holder;

    /**
     * Reads the group index and syncs the devices (all of them with includeKnown, otherwise the
     * ones not synced yet) on the background executor (UiActionTask action 3); onDone then runs on
     * the UI thread.
     */
    public void runAfterPrepare(boolean includeKnown, Runnable onDone) {
        AppExecutors.getInstance().background.execute(
                new UiActionTask(this, onDone, includeKnown, SharedRecordingRepository.getInstance(context)));
    }

    /**
     * Syncs one shared device's files (BackgroundImportTask state 1) unless that device is already
     * being synced, in which case it only counts as done.
     */
    public void syncDevice(MediaEntry entry, RemoteSyncCallback callback) {
        String key = entry.ownerId + "|" + entry.entryName;
        boolean added;
        synchronized (store) {
            added = store.add(key);
        }
        if (!added) {
            ((Activity) context).runOnUiThread(callback);
            return;
        }
        AppExecutors.getInstance().executor.execute(
                new BackgroundImportTask(this, entry, callback.repository, callback.generation, key, callback));
    }

    /**
     * Downloads one recording day of a shared device, checks it with the group key and imports its
     * CSV for that day (ImportTask), which also records the file time. A file that cannot be
     * downloaded or checked is skipped and tried again on the next sync.
     */
    public static void importDayFile(SharedRecordingRepository repository, MediaEntry entry, MediaFileRef file,
                                     String userName, String deviceName, String isoDate, long fileTime) {
        byte[] content = file.transfer.download(file.directory, file.info.name);
        SignedEnvelope envelope = content == null ? null : SignedEnvelope.verify(file.transfer.groupKey.groupKey, content);
        if (envelope == null) {
            AppLogger.warn("HistorySharingHelper", "day file not readable: " + file.info.name);
            repository.setSyncFailure(entry.ownerId, deviceName, true);
            return;
        }
        repository.setSyncFailure(entry.ownerId, deviceName, false);
        String csv = new String(envelope.payload, StandardCharsets.UTF_8);
        new ImportTask(repository, entry, userName, csv, deviceName, isoDate, fileTime).run();
    }
}
