/*
 * Captures a start and end time at construction so the addRange call can run later, on whichever
 * thread runs this task. The values cannot change afterwards.
 */
package app.analysis;

import org.cydarel.paiesque.analysis.AnalysisActivity;

import app.healthconnect.AppUtils;
import app.healthconnect.ImportMode;

/** Passes the chosen start and end times to {@link AppUtils#addRange} in FILE mode. */
public final class ExportTask implements Runnable {
	public final AnalysisActivity activity;
	public final long startTime;
	public final long endTime;

	public ExportTask(AnalysisActivity activity, long start, long end) {
		this.activity = activity;
		this.startTime = start;
		this.endTime = end;
	}

	@Override
	public final void run() {
		int initialMode = AnalysisActivity.initialMode;
		AnalysisActivity activity = this.activity;
		AppUtils.addRange(activity, ImportMode.FILE, this.startTime, this.endTime);
	}
}
