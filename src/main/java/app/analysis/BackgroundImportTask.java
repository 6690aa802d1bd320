/*
 * A single Runnable carries one of three jobs, picked by the state value each constructor fixes,
 * and run dispatches on it. State 0 pushes a device selection and a date range into the activity's
 * session controller and then shows a toast. State 1 walks a shared entry's day files, imports the
 * newer ones and may queue a live import; it always ends by clearing the device's in-progress
 * entry and posting the callback to the UI thread. The default state builds zone segments on the
 * calling thread and posts the drawing step to the main looper.
 */
package app.analysis;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.sharing.HistorySharingHelper;
import app.chat.ZoneSegments;
import app.device.DeviceInfo2;
import app.healthconnect.AppUtils;
import app.log.AppLogger;
import app.sharing.SharedRecordingRepository;
import app.trends.ActionTask;
import media.store.MediaEntry;
import media.store.MediaFileRef;
import media.store.MediaTextBuilder;
import media.store.TrackStatus;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import app.concurrent.AppExecutors;
import java.util.concurrent.ExecutorService;
import app.ui.ChartView;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Runnable with three variants: reselects the analysed device after an import, syncs the files
 *  of a shared device, or builds zone segments for a chart and posts them to the main thread. */
public final class BackgroundImportTask implements Runnable {
	/**
	 * Declared as Object because each constructor stores a different type here. run casts the
	 * values back by state, so pairing a state with another constructor's values would throw
	 * ClassCastException.
	 */
	public final Object store;
	public final Object payload;
	public final Object context;
	public final Object callback;
	/**
	 * Holds one of three values, depending on the state. In state 0 it is the day count shown in
	 * the toast, and in the default state it is the downsampling argument. In state 1 it is the
	 * sync generation compared against the repository's activeFolderTransfers counter.
	 */
	public final int sampleCount;
	public final String deviceId;
	/**
	 * 0 and 1 select their own branches. Any other value, including the 2 set by the chart
	 * constructor, takes the default branch.
	 */
	public final int state;

	/**
	 * Either date may be null. run then leaves the stored range untouched and, when there is a
	 * selection, calls setSelection instead.
	 */
	public BackgroundImportTask(AnalysisActivity analysisActivity, DeviceInfo2 currentSelection, LocalDate fromDate, LocalDate toDate, int dayCount, String deviceDate) {
		this.state = 0;
		this.context = analysisActivity;
		this.payload = currentSelection;
		this.store = fromDate;
		this.callback = toDate;
		this.sampleCount = dayCount;
		this.deviceId = deviceDate;
	}

	/**
	 * zoneBounds must hold at least three values, passed in order as the last three arguments of
	 * buildZoneSegments.
	 */
	public BackgroundImportTask(ChartView chartView, List list, int totalDays, int[] zoneBounds, String deviceId, DeviceInfo2 info) {
		this.state = 2;
		this.context = chartView;
		this.store = list;
		this.sampleCount = totalDays;
		this.callback = zoneBounds;
		this.deviceId = deviceId;
		this.payload = info;
	}

	/**
	 * finalMaxAgeSec should equal the counter value the sync started under. Whenever the counter
	 * differs, run stops importing and skips the live step.
	 */
	public BackgroundImportTask(HistorySharingHelper repo, MediaEntry dc, SharedRecordingRepository sharedRecordingRepository, int finalMaxAgeSec, String deviceId2, Runnable review) {
		this.state = 1;
		this.context = repo;
		this.payload = dc;
		this.store = sharedRecordingRepository;
		this.sampleCount = finalMaxAgeSec;
		this.deviceId = deviceId2;
		this.callback = review;
	}

	@Override
	public final void run() {
		switch (this.state) {
			case 0: {
				final AnalysisActivity analysisActivity = (AnalysisActivity) this.context;
				final DeviceInfo2 currentSelection = (DeviceInfo2) this.payload;
				final LocalDate fromDate = (LocalDate) this.store;
				final LocalDate toDate = (LocalDate) this.callback;
				final int totalDays = this.sampleCount;
				final String deviceId = this.deviceId;
				if (currentSelection != null) {
					int initialMode = AnalysisActivity.initialMode;
					DeviceIdentity identity = new DeviceIdentity(currentSelection.deviceId, currentSelection.getDisplayName(), false, null, null);
					AnalysisSessionController tracker = analysisActivity.trackController;
					// With a full range, the controller fields are set directly and the device
					// settings task is queued without waiting. The session then reloads unless
					// suppressReload is set. pendingSource is cleared on both range paths.
					if (fromDate != null && toDate != null) {
						tracker.pendingSource = null;
						tracker.selection = identity;
						tracker.fromDate = fromDate;
						tracker.toDate = toDate;
						ExecutorService backgroundExecutor = AppExecutors.getInstance().executor;
						backgroundExecutor.execute(new DeviceSettingsTask(tracker, identity, 1));
						if (!tracker.suppressReload) {
							tracker.reloadSession();
						}
					} else {
						tracker.setSelection(identity);
					}
				} else {
					AnalysisSessionController tracker = analysisActivity.trackController;
					if (fromDate != null && toDate != null) {
						tracker.pendingSource = null;
						tracker.fromDate = fromDate;
						tracker.toDate = toDate;
						tracker.reloadSession();
					}
				}
				// Toast needs a Looper thread, so state 0 has to run on the main thread.
				Toast.makeText(analysisActivity, "Imported " + totalDays + " samples for " + deviceId, Toast.LENGTH_SHORT).show();
				return;
			}
			case 1: {
				final HistorySharingHelper repo = (HistorySharingHelper) this.context;
				final MediaEntry dc = (MediaEntry) this.payload;
				final SharedRecordingRepository sharedRecordingRepository = (SharedRecordingRepository) this.store;
				final int finalPollIntervalSec = this.sampleCount;
				final String deviceId2 = this.deviceId;
				final Runnable review = (Runnable) this.callback;
				try {
					String metricName;
					TrackStatus trackStatus = dc.trackStatus;
					// The status title wins when it is non-empty; a missing status or an empty
					// title falls back to entryName.
					if (trackStatus != null && (metricName = trackStatus.title) != null && !metricName.isEmpty()) {
						metricName = trackStatus.title;
					} else {
						metricName = dc.entryName;
					}
					// trackTitle stays "Unknown" when there is no status or when its trackId is
					// null or empty.
					String trackTitle = "Unknown";
					if (trackStatus != null && (trackTitle = trackStatus.trackId) == null || trackTitle.isEmpty()) {
						trackTitle = "Unknown";
					}
					if (trackStatus != null) {
						// Queued on the shared executor and not awaited, so it runs in no fixed
						// order relative to the day-file imports below.
						AppExecutors.getInstance().executor.execute(new androidx.emoji2.text.l_2(sharedRecordingRepository, dc, metricName, 23));
					}
					for (Map.Entry<String, MediaFileRef> e : dc.itemsByName.entrySet()) {
						String key = e.getKey();
						// The first eight key characters become year-month-day joined with
						// hyphens. A key shorter than eight characters throws
						// StringIndexOutOfBoundsException, which the catch below logs, ending the
						// loop.
						String date = key.substring(0, 4) + "-" + key.substring(4, 6) + "-" + key.substring(6, 8);
						MediaFileRef fileRef = e.getValue();
						long fileTimestamp2 = fileRef.info.timestamp;
						long lastImportedTs = sharedRecordingRepository.getLastImportedMtime(dc.ownerId, metricName, date);
						// A positive stored time means an earlier import exists, and the file is
						// skipped unless it is strictly newer. For example, a stored 1000 skips a
						// file at 1000 and imports one at 1001. A stored value of zero or less
						// always imports.
						if (lastImportedTs > 0 && fileTimestamp2 <= lastImportedTs) continue;
						// A newer sync has started: stop here and skip the live import
						if (((AtomicInteger) sharedRecordingRepository.activeFolderTransfers).get() != finalPollIntervalSec) return;
						// Runs inline, so files are imported one at a time in the map's iteration
						// order.
						HistorySharingHelper.importDayFile(sharedRecordingRepository, dc, fileRef, trackTitle, metricName, date, fileTimestamp2);
					}
					// The live step needs a status with a positive duration and at least one item
					// by day.
					if (trackStatus != null && trackStatus.duration > 0 && !dc.itemsByDay.isEmpty()) {
						String cacheKey = dc.ownerId + "|" + metricName;
						long maxImported = MediaTextBuilder.latestTime(dc);
						// repo.holder maps owner|metric to the latest time already live-imported.
						// LiveImportTask writes it only after a successful import, so a failed
						// live import is retried on the next sync.
						Long lastSeen = (Long) repo.holder.get(cacheKey);
						// The counter is checked again because a newer sync may have begun after
						// the loop finished.
						if ((lastSeen == null || maxImported > lastSeen) && ((AtomicInteger) sharedRecordingRepository.activeFolderTransfers).get() == finalPollIntervalSec) {
							final String body = MediaTextBuilder.buildText(dc);
							if (body != null) {
								AppExecutors.getInstance().executor.execute(new LiveImportTask(repo, sharedRecordingRepository, dc, trackTitle, body, metricName, cacheKey, maxImported));
							}
						}
					}
				} catch (Exception e2) {
					AppLogger.warn("HistorySharingHelper", "syncDeviceFiles failed for " + dc.entryName, e2);
				} finally {
					// The finally block runs on success, on the early return inside the loop and
					// after an exception. So the deviceId entry in repo.store is always removed
					// under that object's lock, the entry is marked active and the callback is
					// posted. repo.context must be an AnalysisActivity.
					synchronized (repo.store) {
						repo.store.remove(deviceId2);
					}
					sharedRecordingRepository.markActive(dc.ownerId, dc.entryName);
					((AnalysisActivity) repo.context).runOnUiThread(review);
				}
				return;
			}
			default: {
				ChartView chartView = (ChartView) this.context;
				final List list = (List) this.store;
				final int totalDays = this.sampleCount;
				final int[] zoneBounds = (int[]) this.callback;
				final String deviceId = this.deviceId;
                DeviceInfo2 info = (DeviceInfo2) payload;
				// The downsampled list feeds segment building, while ActionTask receives the
				// original list.
				List downsampled = MapHelper.downsample(list, totalDays);
				ZoneSegments zs = AppUtils.buildZoneSegments(downsampled,
						zoneBounds[0], zoneBounds[1], zoneBounds[2]);
				// A main-looper Handler makes ActionTask run on the UI thread, whatever thread ran
				// this branch.
				new Handler(Looper.getMainLooper())
						.post(new ActionTask(chartView, deviceId, zs, info, list));
				return;
			}
		}
	}
}
