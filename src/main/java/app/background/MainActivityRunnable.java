/*
 * Runs one of three main-activity follow-ups chosen by mode, each reading forceRefresh
 * differently. Mode 0 may post a no-data notice, then resets the toolbar title, requests chart
 * data, reapplies PAI mode and refreshes an expanded legend. Mode 1 decides whether to start the
 * PAI calculation from the data manager's coordinator status. Other modes read four window lengths
 * from settings and post a TrendTextUpdater to the UI thread.
 */
package app.background;

import app.core.SettingsStore;
import app.log.AppLogger;
import app.trends.CoordinatorState;
import app.trends.CoordinatorSnapshot;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

public final class MainActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean forceRefresh;

    public MainActivityRunnable(MainActivity mainActivity, boolean forceRefreshIn, int index) {
        this.mode = index;
        this.activity = mainActivity;
        this.forceRefresh = forceRefreshIn;
    }

    @Override
    public final void run() {
        boolean forceRefresh = this.forceRefresh;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                int[] menuItemIds = MainActivity.menuItemIds;
                // Nothing is touched once the activity is finishing or destroyed, since the steps
                // here update its views and request data.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The no-heart-rate notice appears only when the device has no data, a device
                    // is selected, and no import or calculation is running.
                    if (!forceRefresh && activity.currentDevice != null && !activity.dataManager.isBusy()) {
                        // The id MERGED_ALL is shown with the all_devices_merged string; other ids
                        // appear unchanged.
                        String deviceName = "MERGED_ALL".equals(activity.currentDevice) ? activity.getString(R.string.all_devices_merged) : activity.currentDevice;
                        activity.progressView.postStatus("No heart rate data for " + deviceName + ". This device may not record heart rate.");
                    }
                    activity.resetToolbarTitle();
                    if (activity.chartView != null) {
                        activity.chartView.requestData();
                    }
                    activity.applyPaiModeAsync();
                    activity.refreshLegendIfExpanded();
                }
                break;
            case 1:
                // getValue gives null while no status was published.
                Object value = activity.dataManager.state.getValue();
                CoordinatorSnapshot status = (CoordinatorSnapshot) value;
                // Without forceRefresh the calculation always starts; with it, only a coordinator
                // status of ERROR starts it, so a null status or any other state skips it.
                if (!forceRefresh || (status != null && status.status == CoordinatorState.ERROR)) {
                    activity.startPaiCalculation();
                } else {
                    AppLogger.debug("MainActivity", "App start with an import in progress: no calculation");
                }
                break;
            default:
                SettingsStore prefs = (SettingsStore) activity.appContainer.settingsManager;
                int loadValue = prefs.getAcwrAcuteWindow();
                int loadBaseline = prefs.getAcwrChronicWindow();
                int trendValue = prefs.getRhrHrvAcuteWindow();
                int trendBaseline = prefs.getRhrHrvChronicWindow();
                // forceRefresh becomes preferPai, which makes the load label read PAI 7d instead
                // of showing the load windows.
                activity.runOnUiThread(new TrendTextUpdater(activity, forceRefresh, loadValue, loadBaseline, trendValue, trendBaseline));
                break;
        }
    }
}
