/*
 * Routes a result object to MainActivity according to the mode. Modes 0 and 1 take the Boolean
 * from a backup import or export and show the outcome. Mode 2 opens settings for an AnalysisMode,
 * and any other mode treats the object as a LocalDate to select on the chart.
 */
package app.background;

import android.widget.Toast;

import java.time.LocalDate;
import java.util.function.Consumer;

import app.chart2.AnalysisMode;
import app.chart2.ChartController;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

public final class ResultHandler implements Consumer {
    public final int mode;
    public final MainActivity activity;

    public ResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(Object data) {
        MainActivity activity = this.activity;
        switch (mode) {
            // On success, the devices are reloaded and ActivityActionTask 6 then starts the PAI
            // calculation for the refreshed selection.
            case 0: { // Import
                Boolean success = (Boolean) data;
                if (success.booleanValue()) {
                    // timestamps have been already reset
                    activity.loadDevices(new ActivityActionTask(activity, 6));
                } else {
                    Toast.makeText(activity, R.string.toast_backup_import_failed,
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 1: { // Export
                Boolean success = (Boolean) data;
                Toast.makeText(activity,
                        success.booleanValue() ? R.string.toast_backup_export_success
                        : R.string.toast_backup_export_failed,
                        Toast.LENGTH_LONG).show();
                return;
            }
            case 2: {
                AnalysisMode mode = (AnalysisMode) data;
                activity.openSettingsFor(mode);
                return;
            }
        }
        
        // Only modes other than 0, 1 and 2 reach this point, since those cases return.
        LocalDate date = (LocalDate)data;
        ChartController chart = activity.chartView;
        chart.selectedDate = date;
        // The selected index is recomputed from the new date before the container is invalidated,
        // so the redraw uses the updated selection.
        chart.updateSelectedIndex();
        chart.chartContainer.invalidate();
    }
}
