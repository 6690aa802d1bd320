/*
 * Runs one of three controller steps chosen by kind: kind 0 refreshes the live session, kind 1
 * loads all samples and posts them for processing, and any other kind clears the chart via
 * updateSamples(null).
 */
package app.analysis;

import java.util.ArrayList;

public final class ChartLoadTask implements Runnable {
	public final int kind;
	public final LiveModeController owner;

	public ChartLoadTask(LiveModeController owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
	switch (kind) {
		case 0:
			owner.refreshLiveSession();
			break;
		case 1: {
				LiveModeController controller = owner;
				// Loading runs on the executing thread; ChartUpdateTask kind 1 then resets and
				// filters the samples on the UI thread.
				ArrayList loaded = controller.sessionSource.activity.loadSamplesSince(0L);
				controller.analysisActivity.runOnUiThread(new ChartUpdateTask(controller, loaded, 1));
				break;
			}
		default:
			owner.updateSamples(null);
		}
	}
}
