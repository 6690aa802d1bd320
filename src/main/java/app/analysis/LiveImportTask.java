/*
 * Runs the repository's live import and, only if it returns, stores the timestamp under cacheKey
 * in the service's holder. BackgroundImportTask checks that holder before queuing this task, so a
 * failed import leaves the old value and the next sync tries again. As queued there, dateKey
 * receives the track title, path the built text and label the metric name. Failures are logged
 * with their message and swallowed.
 */
package app.analysis;

import app.sharing.HistorySharingHelper;
import app.log.AppLogger;
import app.sharing.SharedRecordingRepository;
import media.store.MediaEntry;

/** Imports the live data of a shared device and remembers the imported timestamp. */
public final class LiveImportTask implements Runnable {
	public final MediaEntry device;
	public final String dateKey;
	public final String label;
	public final String cacheKey;
	public final long timestamp;
	public final HistorySharingHelper service;
	public final String path;
	public final SharedRecordingRepository repository;

	public LiveImportTask(HistorySharingHelper service, SharedRecordingRepository repository, MediaEntry device, String dateKey, String path, String suffix, String cacheKey, long timestamp) {
		this.service = service;
		this.repository = repository;
		this.device = device;
		this.dateKey = dateKey;
		this.path = path;
		this.label = suffix;
		this.cacheKey = cacheKey;
		this.timestamp = timestamp;
	}

	@Override
	public final void run() {
		HistorySharingHelper service = this.service;
		SharedRecordingRepository repository = this.repository;
		MediaEntry device = this.device;
		String dateKey = this.dateKey;
		String path = this.path;
		String label = this.label;
		String cacheKey = this.cacheKey;
		long timestamp = this.timestamp;
		try {
			repository.importLive(device.ownerId, dateKey, path, label);
			service.holder.put(cacheKey, Long.valueOf(timestamp));
		} catch (Exception e) {
			AppLogger.warn("HistorySharingHelper", new StringBuilder().append("Live import failed for ").append(label).append(": ").append(e.getMessage()).toString());
		}
	}
}
