package app.analysis;

import org.cydarel.paiesque.analysis.AnalysisActivity;

import app.device.DeviceInfo2;

/** Looks up a device off the main thread and passes it with the coordinates to {@link AnalysisUpdateTask}. */
public final class LoadDayTask implements Runnable {
	public final AnalysisActivity activity;
	public final long day;
	public final double latitude;
	public final double longitude;

	public LoadDayTask(AnalysisActivity activity, long day, double latitude, double longitude) {
		this.activity = activity;
		this.day = day;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public final void run() {
		AnalysisActivity activity = this.activity;
		// Runs off the main thread; the lookup uses the controller's store.
		DeviceInfo2 track = activity.trackController.store.getDevice(this.day);
		// With no device for that day nothing is posted.
		if (track == null) return;
		// The UI update goes back to the main thread.
		activity.runOnUiThread(new AnalysisUpdateTask(activity, track, this.latitude, this.longitude));
	}
}
