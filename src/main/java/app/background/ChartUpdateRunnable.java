/*
 * Applies a ChartSettings object in two stages chosen by mode. Modes 0 and 1 save the settings to
 * the activity's dataStore on the calling thread, then post a new runnable with mode 2 or 3 to the
 * UI thread. Mode 2 hands the whole object to applySettings; mode 3 and above rebuild only the
 * chart options and legend flag, then redraw. Both UI modes then rerun PAI mode and refresh an
 * expanded legend, in opposite order.
 */
package app.background;

import app.chart2.ChartController;
import app.chart2.ChartOptions;
import app.share.ChartSettings;
import app.share.ShareJsonBuilder;

import org.cydarel.paiesque.MainActivity;

public final class ChartUpdateRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ChartSettings result;

    public ChartUpdateRunnable(MainActivity mainActivity, ChartSettings chartSettings, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.result = chartSettings;
    }

    @Override
    public final void run() {
        ShareJsonBuilder shareJsonBuilder;
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                shareJsonBuilder = activity.dataStore;
                ChartSettings chartSettings = this.result;
                // Saving comes before the post, so the stored copy is written before the chart
                // changes.
                shareJsonBuilder.saveChartSettings(chartSettings);
                // runOnUiThread runs the task at once if already on the UI thread, otherwise
                // queues it.
                activity.runOnUiThread(new ChartUpdateRunnable(activity, chartSettings, 2));
                break;
            case 1:
                MainActivity activity2 = this.activity;
                shareJsonBuilder = activity2.dataStore;
                ChartSettings chartSettings2 = this.result;
                shareJsonBuilder.saveChartSettings(chartSettings2);
                activity2.runOnUiThread(new ChartUpdateRunnable(activity2, chartSettings2, 3));
                break;
            case 2:
                ChartSettings imported = this.result;
                MainActivity activity3 = this.activity;
                activity3.chartView.applySettings(imported);
                activity3.applyPaiModeAsync();
                activity3.refreshLegendIfExpanded();
                break;
            default:
                MainActivity activity4 = this.activity;
                ChartController chartController = activity4.chartView;
                ChartSettings currentSettings = this.result;
                chartController.chartOptions = ChartOptions.fromSettings(currentSettings);
                chartController.showLegend = currentSettings.showPaiTimeLine;
                chartController.updateChartView(false, false);
                activity4.refreshLegendIfExpanded();
                activity4.applyPaiModeAsync();
                break;
        }
    }
}
