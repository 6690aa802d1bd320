/*
 * Runs one deferred step for a LiveSharingController, chosen by an action code. Codes 0, 4 and 5
 * call refreshSharing(true), 1 refreshes the device list and 2 updates the device spinner. Code 3
 * redraws live mode, 6 does both 1 and 2, and any other code passes sharingKey to
 * refreshLiveShare. LiveSharingController posts codes 0 and 4 on its main-thread handler.
 */
package app.analysis;

import app.ui.ChartView;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class ControllerTask implements Runnable {
    public final int action;
    public final LiveSharingController controller;

    public ControllerTask(LiveSharingController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void run() {
        int action = this.action;
        LiveSharingController controller = this.controller;
        switch (action) {
            case 0:
                controller.refreshSharing(true);
                break;
            case 1:
                // The activity is reached through the controller at run time, so a task posted
                // earlier acts on whatever loaders the activity holds by then.
                AnalysisActivity activity = controller.activity;
                DeviceListController loader = activity.trackLoader;
                if (loader != null) {
                    loader.refresh();
                }
                break;
            case 2:
                AnalysisActivity activity2 = controller.activity;
                ChartView spinner = activity2.deviceSpinnerController;
                if (spinner != null) {
                    spinner.update(activity2.recordingService);
                }
                break;
            case 3:
                AnalysisActivity activity3 = controller.activity;
                LiveModeController liveCtrl = activity3.liveModeController;
                if (liveCtrl != null) {
                    liveCtrl.refreshDisplay();
                }
                break;
            case 4:
                controller.refreshSharing(true);
                break;
            case 5:
                controller.refreshSharing(true);
                break;
            case 6:
                AnalysisActivity activity4 = controller.activity;
                DeviceListController loader2 = activity4.trackLoader;
                if (loader2 != null) {
                    loader2.refresh();
                }
                // Unlike code 2, this step expects deviceSpinnerController to be set.
                activity4.deviceSpinnerController.update(activity4.recordingService);
                break;
            default:
                AnalysisActivity activity5 = controller.activity;
                // sharingKey is read when the task runs, not when it was built, so the latest key
                // is used.
                String key = controller.sharingKey;
                activity5.refreshLiveShare(key);
                break;
        }
    }
}
