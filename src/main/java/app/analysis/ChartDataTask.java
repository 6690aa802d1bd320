/*
 * Loads chart samples for a LiveModeController and posts the result back to the activity's UI
 * thread. Kind 0 loads local samples; any other kind looks up a shared remote track and loads its
 * samples from the recording start up to now. The loading happens on whatever thread runs this
 * task, and only the hand-off back to the UI goes through runOnUiThread.
 */
package app.analysis;

import app.device.DeviceInfo2;
import app.sharing.DeviceRecord;

import java.util.ArrayList;

public final class ChartDataTask implements Runnable {
	public final int kind;
	public final LiveModeController owner;
	public final DeviceInfo2 session;

	public ChartDataTask(LiveModeController owner, DeviceInfo2 session, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.session = session;
	}

	@Override
	public final void run() {
	switch (kind) {
		case 0: {
				LiveModeController controller = owner;
				DeviceInfo2 current = session;
            // Every stored sample from timestamp 0 onward is loaded here, then passed with the
            // controller and session to a runnable on the UI thread.
            controller.analysisActivity.runOnUiThread(new androidx.emoji2.text.l_2(controller, current, controller.sessionSource.activity.loadSamplesSince(0L), 20));
			break;
			}
		default: {
				LiveModeController controller = owner;
				DeviceInfo2 current = session;
				AnalysisSessionController2 sharing = controller.analysisActivity.sharingController;
				// Both ids stay null when there is no sharing controller or no record for this
				// device, and then the branch below is skipped and nothing is posted.
				String ownerId = null;
				String trackId = null;
				if (sharing != null) {
					// Remote tracks are keyed by the negated device id
					long remoteKey = -current.deviceId;
					DeviceRecord record = (DeviceRecord)sharing.remoteTracks.get(remoteKey);
					if (record != null) {
						ownerId = record.userUuid;
						trackId = record.deviceName;
					}
				}

				// Example: device id 5 is looked up under key -5; a record found there supplies
				// the owner and track ids used below.
				if (ownerId != null && trackId != null) {
					long startSeconds = controller.sessionSource.remoteRepository.getRecordingStartTime(ownerId, trackId);
					// The repository returns seconds, converted here to milliseconds; 0 or a
					// negative value means no usable start. Example: 90 becomes 90000 ms, 0 leaves
					// -1.
					long startMs = -1L;
					if (startSeconds > 0L) {
						startMs = startSeconds * 1000L;
					}

               // With no start time both sample lists are cleared, and ChartLoadTask kind 2 calls
               // updateSamples(null) on the UI thread so the chart shows no data.
               if (startMs < 0L) {
                  controller.samples = null;
                  controller.chartSamples = null;
                  controller.analysisActivity.runOnUiThread(new ChartLoadTask(controller, 2));
					} else {
						long now = System.currentTimeMillis();
						// Samples are fetched from the start time to the current clock;
						// ChartUpdateTask kind 2 then passes the list to updateSamples on the UI
						// thread.
						ArrayList loaded = controller.sessionSource.remoteRepository.getSamplesBetween(ownerId, trackId, startMs, now);
						controller.samples = loaded;
						ChartUpdateTask update = new ChartUpdateTask(controller, loaded, 2);
						controller.analysisActivity.runOnUiThread(update);
					}
				}
      }
   }
   }
}
