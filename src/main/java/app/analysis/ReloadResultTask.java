/*
 * Main-thread step that applies a loaded AnalysisResult to its session controller and activity.
 * Mode 0 applies the result quietly. Any other mode first queues a UI task on the activity when
 * the activity is ready, then applies the result the same way. A null result changes no controller
 * state in either mode.
 */
package app.analysis;

import app.task.BackgroundTask;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class ReloadResultTask implements Runnable {
    public final int mode;
    public final AnalysisSessionController controller;
    public final AnalysisResult result;

    public ReloadResultTask(AnalysisSessionController controller, AnalysisResult result, int i) {
        this.mode = i;
        this.controller = controller;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.result != null) {
                    this.controller.session = this.result;
                    // For an incomplete result, the controller's from and to dates are replaced
                    // with the result's. A complete result leaves them as they were.
                    if (!this.result.complete) {
                        this.controller.fromDate = this.result.startDate;
                        this.controller.toDate = this.result.endDate;
                    }
                    this.controller.activity.applyTrackData(this.result);
                    return;
                }
                return;
            default:
                AnalysisSessionController controller = this.controller;
                AnalysisResult result = this.result;
                AnalysisActivity activity = controller.activity;
                if (activity.isReady) {
                    // The UI task is queued only when the activity is ready. The result is applied
                    // either way.
                    activity.runOnUiThread(new BackgroundTask(activity, false, null, 3));
                }
                if (result != null) {
                    controller.session = result;
                    if (!result.complete) {
                        controller.fromDate = result.startDate;
                        controller.toDate = result.endDate;
                    }
                    controller.activity.applyTrackData(result);
                    return;
                }
                return;
        }
    }
}
