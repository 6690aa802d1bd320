/*
 * Runs one of two device follow-ups chosen by mode, carrying an int value. Mode 0 treats value as
 * a deleted sample count: it posts a progress-view update, shows a short toast and restarts PAI
 * calculation. Other modes treat value as the new device id, point the chart at it if it changed,
 * and restart the calculation.
 */
package app.background;

import android.widget.Toast;

import app.camera.UiUpdateTask;
import app.chart2.ChartController;
import app.log.AppLogger;
import app.trends.DataManager;

import org.cydarel.paiesque.MainActivity;

public final class DeviceUpdateRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int value;

    public DeviceUpdateRunnable(MainActivity mainActivity, int value, int index) {
        this.mode = index;
        this.activity = mainActivity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int[] menuItemIds = MainActivity.menuItemIds;
                DataManager dataManager = this.activity.progressView;
                ((MainActivity) dataManager.context).runOnUiThread(new UiUpdateTask(dataManager, false, 3));
                Toast.makeText(this.activity, "Deleted " + this.value + " samples", 0).show();
                this.activity.startPaiCalculation();
                break;
            }
            default: {
                int[] menuItemIds = MainActivity.menuItemIds;
                AppLogger.debug("MainActivity", "New device ID: " + this.value);
                ChartController chart = this.activity.chartView;
                // Reloading is skipped for a null chart or an unchanged id, but the calculation
                // below runs either way; clearing both range ends drops the previous visible
                // window before data is requested.
                if (chart != null && chart.selectedRow != this.value) {
                    chart.selectedRow = this.value;
                    chart.visibleStart = null;
                    chart.visibleEnd = null;
                    chart.requestData();
                }
                this.activity.startPaiCalculation();
                break;
            }
        }
    }
}
