/*
 * When run, imports one CSV for the entry's owner and then records the file with its timestamp, in
 * that order. The record is therefore written only after importCsv returns. Any exception from
 * either call, including a null device, is logged and swallowed. If the import fails, nothing is
 * recorded.
 */
package app.analysis;

import app.log.AppLogger;
import app.sharing.SharedRecordingRepository;
import media.store.MediaEntry;

/** Imports one shared file and records its timestamp. */
public final class ImportTask implements Runnable {
	public final MediaEntry device;
	public final String deviceId;
	public final String dateKey;
	public final String sourceName;
	public final String fileName;
	public final long timestamp;
	public final SharedRecordingRepository repository;

	public ImportTask(SharedRecordingRepository repository, MediaEntry device, String deviceId, String dateKey, String sourceName, String fileName, long timestamp) {
		this.repository = repository;
		this.device = device;
		this.deviceId = deviceId;
		this.dateKey = dateKey;
		this.sourceName = sourceName;
		this.fileName = fileName;
		this.timestamp = timestamp;
	}

	@Override
	public final void run() {
		SharedRecordingRepository repository = this.repository;
		MediaEntry device = this.device;
		String deviceId = this.deviceId;
		String dateKey = this.dateKey;
		String sourceName = this.sourceName;
		String fileName = this.fileName;
		long timestamp = this.timestamp;
		try {
			repository.importCsv(device.ownerId, deviceId, dateKey, sourceName, fileName);
			repository.insertDayFile(device.ownerId, sourceName, fileName, timestamp);
		} catch (Exception e) {
			// Only the exception's message is logged, not its stack trace.
			AppLogger.warn("HistorySharingHelper", new StringBuilder().append("Import failed for ").append(sourceName).append("/").append(fileName).append(": ").append(e.getMessage()).toString());
		}
	}
}
